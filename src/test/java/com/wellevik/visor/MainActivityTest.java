package com.wellevik.visor;

import static com.wellevik.visor.Screens.click;
import static com.wellevik.visor.Screens.clickCard;
import static com.wellevik.visor.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void libraryShowsTheSixProjects() {
        for (BuiltinCatalog.Project project : BuiltinCatalog.PROJECTS) {
            assertNotNull(find(activity, string(project.title)));
        }
        assertNotNull(find(activity, string(R.string.peralada_desc)));
        assertNotNull(find(activity, activity.getString(R.string.project_view_count, 3)));
        assertNull(find(activity, string(R.string.library_empty)));
    }

    @Test
    public void singleViewProjectLoadsItsIndexPageFromTheAssets() throws Exception {
        clickCard(activity, string(R.string.original_peralada), R.string.card_open);

        String url = "https://visor-castell-de-peralada.viewer.invalid/index.html?lang=en";
        assertEquals(url, shadowOf(Screens.webView(activity)).getLastLoadedUrl());
        WebResourceResponse page = Screens.client(activity).shouldInterceptRequest(
                Screens.webView(activity), Screens.request("GET", url, Collections.emptyMap()));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals(Screens.read(activity.getAssets().open(
                "viewers/visor-castell-de-peralada/index.html")), Screens.body(page));

        click(activity, R.string.back_library);
        assertNull(Screens.webView(activity));
        assertNotNull(find(activity, string(R.string.library_intro)));
    }

    @Test
    public void portlligatShowsItsThreeViewsAndOpensEach() {
        clickCard(activity, string(R.string.original_portlligat), R.string.card_open);
        assertNotNull(find(activity, string(R.string.project_views)));
        BuiltinCatalog.Viewer[] viewers = BuiltinCatalog.PROJECTS[2].viewers;
        assertEquals(3, viewers.length);
        for (BuiltinCatalog.Viewer viewer : viewers) {
            click(activity, viewer.title);
            assertEquals("https://" + viewer.id + ".viewer.invalid/index.html?lang=en",
                    shadowOf(Screens.webView(activity)).getLastLoadedUrl());
            click(activity, R.string.back_project_views);
            assertNull(Screens.webView(activity));
            assertNotNull(find(activity, string(R.string.project_views)));
        }
        click(activity, R.string.back_library);
        assertNotNull(find(activity, string(R.string.library_intro)));
    }

    @Test
    public void everyRFieldResolvesToTheResourceOfItsOwnName() throws Exception {
        Resources resources = activity.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
            }
        }
    }

    @Test
    public void juiaManualLinkStartsTheIntentAndTheSameLinkElsewhereDoesNot() {
        clickCard(activity, string(R.string.original_juia), R.string.card_open);
        WebView view = Screens.webView(activity);
        assertTrue(Screens.client(activity).shouldOverrideUrlLoading(view,
                Screens.request("GET", ViewerWebClient.JUIA_MANUAL_URL, Collections.emptyMap())));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(ViewerWebClient.JUIA_MANUAL_URL), started.getData());

        activity.onBackPressed();
        clickCard(activity, string(R.string.original_peralada), R.string.card_open);
        view = Screens.webView(activity);
        assertTrue(Screens.client(activity).shouldOverrideUrlLoading(view,
                Screens.request("GET", ViewerWebClient.JUIA_MANUAL_URL, Collections.emptyMap())));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoAppToTakeTheirIntentsManualAndPickerToastTheirFailures() {
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, R.string.add);
        assertEquals(string(R.string.picker_failed), ShadowToast.getTextOfLatestToast());

        clickCard(activity, string(R.string.original_juia), R.string.card_open);
        Screens.client(activity).shouldOverrideUrlLoading(Screens.webView(activity),
                ViewerWebClient.JUIA_MANUAL_URL);
        assertEquals(string(R.string.manual_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadOrDeadRendererReturnsWhereTheViewerCameFrom() {
        clickCard(activity, string(R.string.original_peralada), R.string.card_open);
        WebView view = Screens.webView(activity);
        Screens.client(activity).onReceivedHttpError(view, Screens.request("GET",
                "https://visor-castell-de-peralada.viewer.invalid/index.html", Collections.emptyMap()),
                null);
        assertEquals(string(R.string.item_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.webView(activity));
        assertNotNull(find(activity, string(R.string.library_intro)));

        clickCard(activity, string(R.string.original_portlligat), R.string.card_open);
        click(activity, R.string.portlligat_order);
        view = Screens.webView(activity);
        Screens.client(activity).onRenderProcessGone(view, null);
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(view.getParent());
        assertNotNull(find(activity, string(R.string.project_views)));
    }

    @Test
    public void removedBuiltinProjectStaysOutAndAnEmptyLibrarySaysSo() {
        clickCard(activity, string(R.string.original_juia), R.string.remove);
        assertEquals(activity.getString(R.string.remove_named, string(R.string.original_juia)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Screens.confirmDialog();
        assertEquals(string(R.string.builtin_removed), ShadowToast.getTextOfLatestToast());
        assertNull(find(activity, string(R.string.original_juia)));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(find(activity, string(R.string.original_juia)));
        assertNotNull(find(activity, string(R.string.original_peralada)));
        assertNull(find(activity, string(R.string.library_empty)));
        for (BuiltinCatalog.Project project : BuiltinCatalog.PROJECTS) {
            if (find(activity, string(project.title)) == null) continue;
            clickCard(activity, string(project.title), R.string.remove);
            Screens.confirmDialog();
        }
        assertNotNull(find(activity, string(R.string.library_empty)));
    }

    @Test
    public void fullscreenHidesTheBarAndExitFullscreenOrBackBringsItBack() {
        clickCard(activity, string(R.string.original_peralada), R.string.card_open);
        click(activity, R.string.fullscreen);
        assertFalse(activity.getActionBar().isShowing());
        assertNull(find(activity, string(R.string.back_library)));
        click(activity, R.string.exit_fullscreen);
        assertTrue(activity.getActionBar().isShowing());
        assertNotNull(find(activity, string(R.string.back_library)));
        assertNull(find(activity, string(R.string.exit_fullscreen)));

        click(activity, R.string.fullscreen);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getActionBar().isShowing());
        assertNotNull(Screens.webView(activity));
    }

    @Test
    public void helpShowsItsFiveSections() {
        click(activity, R.string.help);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        for (int id : new int[]{R.string.help_view, R.string.help_view_body, R.string.help_import,
                R.string.help_import_body, R.string.help_format, R.string.help_format_body,
                R.string.help_offline, R.string.help_offline_body, R.string.help_locale,
                R.string.help_locale_body}) {
            assertNotNull(find(dialog, string(id)));
        }
        click(dialog, R.string.back);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
