package com.wellevik.visor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import documents.FolderDocumentsProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Finds and clicks what the activity shows, and plays the WebView's part toward its client. */
final class Screens {
    private Screens() {
    }

    /** The first shown view under root of the given class, or whose text is the given one. */
    static View find(View root, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(root)
                : root instanceof TextView && what.equals(((TextView) root).getText().toString())) {
            return root.isShown() ? root : null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(Activity activity, Object what) {
        return find(activity.getWindow().getDecorView(), what);
    }

    static void click(View root, int label) {
        find(root, root.getContext().getString(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int label) {
        click(activity.getWindow().getDecorView(), label);
    }

    /** Clicks a button of the library card with the given title. */
    static void clickCard(Activity activity, String title, int label) {
        click((View) find(activity, title).getParent(), label);
    }

    static WebView webView(Activity activity) {
        return (WebView) find(activity, WebView.class);
    }

    static ViewerWebClient client(Activity activity) {
        return (ViewerWebClient) shadowOf(webView(activity)).getWebViewClient();
    }

    /** Confirms the shown alert dialog with its positive button. */
    static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds folder as the user would: the add button, then the picker's answer, served by
     * FolderDocumentsProvider, which the caller has registered; then waits for the import.
     */
    static void pick(MainActivity activity, File folder) throws Exception {
        click(activity, R.string.add);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri(folder)));
        assertEquals(activity.getString(R.string.importing), ShadowToast.getTextOfLatestToast());
        awaitWork(activity);
    }

    /** Waits for the activity's imports and removals, then runs what they posted back. */
    static void awaitWork(MainActivity activity) throws Exception {
        activity.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static String body(WebResourceResponse response) throws IOException {
        return read(response.getData());
    }

    static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
