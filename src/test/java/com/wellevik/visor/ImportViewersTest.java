package com.wellevik.visor;

import static com.wellevik.visor.Screens.clickCard;
import static com.wellevik.visor.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import documents.FolderDocumentsProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportViewersTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private MainActivity activity;
    private LocalViewerStore store;

    @Before
    public void start() {
        Robolectric.buildContentProvider(FolderDocumentsProvider.class)
                .create(FolderDocumentsProvider.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        store = new LocalViewerStore(activity);
    }

    static File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void folderHoldingIndexImportsAsOneViewerNamedAfterIt() throws Exception {
        File folder = temporary.newFolder("Casa Nova");
        write(folder, "index.html", "<h1>Casa Nova</h1>");
        Screens.pick(activity, folder);
        assertEquals(activity.getString(R.string.import_success, 1), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, "Casa Nova"));
        assertEquals(1, store.list(Locale.ROOT).size());
    }

    @Test
    public void folderOfViewerFoldersImportsEachAndCountsABrokenOneAsFailed() throws Exception {
        File folder = temporary.newFolder("Projects");
        write(folder, "Nord/index.html", "north");
        write(folder, "Sud/index.html", "south");
        write(folder, "Trencat/index.html", "");
        write(folder, "Notes/readme.txt", "not a viewer");
        Screens.pick(activity, folder);
        assertEquals(activity.getString(R.string.import_partial, 2, 1),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, "Nord"));
        assertNotNull(find(activity, "Sud"));
        assertNull(find(activity, "Trencat"));
        assertNull(find(activity, "Notes"));
    }

    @Test
    public void importToastsNoneOrFailedWhenNothingImports() throws Exception {
        Screens.pick(activity, temporary.newFolder("Empty"));
        assertEquals(activity.getString(R.string.import_none), ShadowToast.getTextOfLatestToast());

        File broken = temporary.newFolder("Broken");
        write(broken, "Only/index.html", "");
        Screens.pick(activity, broken);
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());

        Screens.pick(activity, new File(temporary.getRoot(), "gone"));
        assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importedViewerOpensItsClientServesTheCopyAndItsPageGetsTheLanguage() throws Exception {
        File folder = temporary.newFolder("Mas");
        write(folder, "index.html", "<h1>Mas</h1>");
        write(folder, "model/scene.json", "{\"parts\": 3}");
        Screens.pick(activity, folder);
        String id = store.list(Locale.ROOT).get(0).id;
        Files.delete(new File(folder, "model/scene.json").toPath());

        clickCard(activity, "Mas", R.string.card_open);
        String url = "https://" + id + ".viewer.invalid/";
        assertEquals(url + "index.html?lang=en", shadowOf(Screens.webView(activity)).getLastLoadedUrl());
        WebResourceResponse scene = Screens.client(activity).shouldInterceptRequest(
                Screens.webView(activity),
                Screens.request("GET", url + "model/scene.json", Collections.emptyMap()));
        assertEquals(200, scene.getStatusCode());
        assertEquals("application/json", scene.getMimeType());
        assertEquals("{\"parts\": 3}", Screens.body(scene));
        assertNotNull(find(activity, activity.getString(R.string.back_library)));

        WebMessage[] posted = new WebMessage[1];
        Uri[] origin = new Uri[1];
        WebView page = new WebView(activity) {
            @Override
            public void postWebMessage(WebMessage message, Uri targetOrigin) {
                posted[0] = message;
                origin[0] = targetOrigin;
            }
        };
        Screens.client(activity).onPageFinished(page, url + "index.html?lang=en");
        assertEquals("en", posted[0].getData());
        assertEquals(url, origin[0] + "/");
    }

    @Test
    public void removeTakesTheViewerOffTheListAndTheDisk() throws Exception {
        File folder = temporary.newFolder("Torre");
        write(folder, "index.html", "<h1>Torre</h1>");
        Screens.pick(activity, folder);
        File copy = store.list(Locale.ROOT).get(0).content.getParentFile();

        clickCard(activity, "Torre", R.string.remove);
        assertEquals(activity.getString(R.string.remove_named, "Torre"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Screens.confirmDialog();
        Screens.awaitWork(activity);
        assertEquals(activity.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        assertNull(find(activity, "Torre"));
        assertTrue(!copy.exists() && copy.getParentFile().list().length == 0);
    }

    @Test
    public void importingTheSameFolderAgainReplacesItsCopy() throws Exception {
        File folder = temporary.newFolder("Casa");
        write(folder, "index.html", "first");
        write(folder, "old.js", "old");
        store.importTree(FolderDocumentsProvider.treeUri(folder));
        write(folder, "index.html", "second");
        Files.delete(new File(folder, "old.js").toPath());
        assertEquals(1, store.importTree(FolderDocumentsProvider.treeUri(folder)).imported);

        LocalViewerStore.Viewer viewer = store.list(Locale.ROOT).get(0);
        assertEquals(1, store.list(Locale.ROOT).size());
        assertEquals("second", new String(Files.readAllBytes(
                new File(viewer.content, "index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(!new File(viewer.content, "old.js").exists());
    }

    @Test
    public void leftoversOfAStoppedImportAreRestoredOrCleared() throws Exception {
        File folder = temporary.newFolder("Casa");
        write(folder, "index.html", "page");
        store.importTree(FolderDocumentsProvider.treeUri(folder));
        LocalViewerStore.Viewer viewer = store.list(Locale.ROOT).get(0);
        File installed = viewer.content.getParentFile();
        File root = installed.getParentFile();
        assertTrue(installed.renameTo(new File(root, ".old-" + viewer.id)));

        assertEquals("Casa", store.list(Locale.ROOT).get(0).name);
        assertTrue(installed.isDirectory());

        File stage = write(root, ".stage-x/content/index.html", "partial").getParentFile().getParentFile();
        File trash = write(root, ".trash-y/name", "Removed").getParentFile();
        File other = temporary.newFolder("Other");
        write(other, "index.html", "other");
        store.importTree(FolderDocumentsProvider.treeUri(other));
        assertTrue(!stage.exists() && !trash.exists());
        assertEquals(2, store.list(Locale.ROOT).size());
    }
}
