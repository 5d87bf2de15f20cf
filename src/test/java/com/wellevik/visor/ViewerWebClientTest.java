/*
 * Drives the ViewerWebClient of a real MainActivity under Robolectric: setup opens the Viladamat
 * card, takes its WebView and client, and reads the bundled index.html as the expected text. Each
 * test feeds the client requests built by Screens.request on the viewer's host and checks status
 * codes, headers and bodies for byte ranges, HEAD, refused requests and navigation.
 */
package com.wellevik.visor;

import static com.wellevik.visor.Screens.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerWebClientTest {
    /**
     * The reserved .invalid top-level domain never resolves, so only the client can answer this
     * host.
     */
    private static final String ROOT = "https://visor-viladamat.viewer.invalid/";
    private static final Map<String, String> NONE = Collections.emptyMap();
    private WebView view;
    private ViewerWebClient client;
    private String page;

    @Before
    public void openViladamat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.clickCard(activity, activity.getString(R.string.project_viladamat), R.string.card_open);
        view = Screens.webView(activity);
        client = Screens.client(activity);
        // Range checks treat page.length() as the byte count, which holds only while the asset's
        // characters are single bytes.
        page = Screens.read(activity.getAssets().open("viewers/visor-viladamat/index.html"));
    }

    private WebResourceResponse get(String method, String path, Map<String, String> headers) {
        return client.shouldInterceptRequest(view, Screens.request(method, ROOT + path, headers));
    }

    @Test
    public void byteRangeAnswersPartialContentAndARangePastTheEndIsRefused() throws Exception {
        // Range ends are inclusive: bytes 2-9 is eight bytes, matching substring(2, 10).
        WebResourceResponse part = get("GET", "index.html", Collections.singletonMap("Range", "bytes=2-9"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-9/" + page.length(), part.getResponseHeaders().get("Content-Range"));
        assertEquals(page.substring(2, 10), body(part));

        // The lowercase header name shows the Range lookup ignores case; bytes=-8 means the last
        // eight bytes.
        WebResourceResponse suffix = get("GET", "index.html", Collections.singletonMap("range", "bytes=-8"));
        assertEquals(page.substring(page.length() - 8), body(suffix));

        // A start equal to the length is one past the last index, so it is refused with 416 and
        // the total size.
        WebResourceResponse past = get("GET", "index.html",
                Collections.singletonMap("Range", "bytes=" + page.length() + "-"));
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */" + page.length(), past.getResponseHeaders().get("Content-Range"));
    }

    @Test
    public void headAnswersAnEmptyBody() throws Exception {
        WebResourceResponse head = get("HEAD", "index.html", NONE);
        assertEquals(200, head.getStatusCode());
        assertEquals("", body(head));
        // An empty path serves index.html.
        assertEquals(page, body(get("GET", "", NONE)));
    }

    @Test
    public void refusesOtherHostsParentSegmentsOtherMethodsAndMissingFiles() {
        assertEquals(403, client.shouldInterceptRequest(view, Screens.request("GET",
                "https://visor-juia.viewer.invalid/index.html", NONE)).getStatusCode());
        // The parent segment would reach another viewer's folder, so it is refused with 403 rather
        // than looked up.
        assertEquals(403, get("GET", "../visor-juia/index.html", NONE).getStatusCode());
        assertEquals(405, get("POST", "index.html", NONE).getStatusCode());
        assertEquals(404, get("GET", "missing.js", NONE).getStatusCode());
    }

    @Test
    public void navigationStaysOnTheViewersOwnHost() {
        // False lets the WebView load the URL itself; true keeps it out, for both the String and
        // request overloads.
        assertFalse(client.shouldOverrideUrlLoading(view, ROOT + "index.html?lang=en"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(view, Screens.request("GET",
                "https://visor-juia.viewer.invalid/index.html", NONE)));
    }
}
