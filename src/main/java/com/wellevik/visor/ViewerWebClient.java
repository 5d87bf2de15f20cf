package com.wellevik.visor;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ViewerWebClient extends WebViewClient {

    interface Listener {
        void onManualRequested(WebView view);
        void onImportedViewerReady(WebView view, Uri rootUri);
        void onRendererGone(WebView view);
        void onLoadFailed(WebView view);
    }

    static final String JUIA_MANUAL_URL =
            "https://maker.example/estructura-juia/manual-montaje.mp4";

    private final String host;
    private final AssetManager assets;
    private final String assetRoot;
    private final File folder;
    private final Listener listener;

    ViewerWebClient(String viewerId, AssetManager assets, String assetRoot,
            File folder, Listener listener) {
        host = viewerId + ".viewer.invalid";
        this.assets = assets;
        this.assetRoot = assetRoot;
        this.folder = folder;
        this.listener = listener;
    }

    String indexUrl(String language) {
        return new Uri.Builder()
                .scheme("https")
                .authority(host)
                .path("index.html")
                .appendQueryParameter("lang", language)
                .build()
                .toString();
    }

    private boolean isLocal(Uri uri) {
        return "https".equals(uri.getScheme()) && host.equals(uri.getEncodedAuthority());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleNavigation(view, request.getUrl(), request.isForMainFrame());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleNavigation(view, Uri.parse(url), true);
    }

    private boolean handleNavigation(WebView view, Uri uri, boolean mainFrame) {
        if (mainFrame && folder == null
                && "viewers/visor-juia".equals(assetRoot)
                && JUIA_MANUAL_URL.equals(uri.toString())) {
            listener.onManualRequested(view);
            return true;
        }
        return !isLocal(uri);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (folder == null || !isLocal(uri) || !"/index.html".equals(uri.getPath())) return;

        Uri root = new Uri.Builder().scheme("https").authority(host).build();
        listener.onImportedViewerReady(view, root);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!isLocal(uri)) return error(403, "Forbidden", new HashMap<String, String>());

        String method = request.getMethod();
        boolean headOnly = "HEAD".equals(method);
        if (!headOnly && !"GET".equals(method)) {
            return error(405, "Method Not Allowed", new HashMap<String, String>());
        }

        List<String> segments = uri.getPathSegments();
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")
                    || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0
                    || segment.indexOf('\u0000') >= 0) {
                return error(403, "Forbidden", new HashMap<String, String>());
            }
        }

        String path = segments.isEmpty()
                ? "index.html" : TextUtils.join("/", segments);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Content-Type-Options", "nosniff");

        String mimeType = mimeType(path);
        String charset = (mimeType.startsWith("text/")
                || mimeType.equals("application/json")
                || mimeType.equals("application/javascript")) ? "UTF-8" : null;

        try {
            long length = fileLength(path);
            String range = null;
            for (Map.Entry<String, String> header
                    : request.getRequestHeaders().entrySet()) {
                if ("Range".equalsIgnoreCase(header.getKey()))
                    range = header.getValue();
            }
            if (length >= 0) headers.put("Accept-Ranges", "bytes");

            if (length >= 0 && range != null && range.startsWith("bytes=")
                    && range.indexOf(',') < 0) {
                long[] bounds = byteInterval(range.substring(6), length);
                if (bounds == null) {
                    headers.put("Content-Range", "bytes */" + length);
                    return error(416, "Range Not Satisfiable", headers);
                }
                long bytes = bounds[1] - bounds[0] + 1;
                headers.put("Content-Range",
                        "bytes " + bounds[0] + "-" + bounds[1] + "/" + length);
                InputStream input = headOnly ? empty() : openSlice(path, bounds[0], bytes);
                return new WebResourceResponse(
                        mimeType, charset, 206, "Partial Content", headers, input);
            }

            InputStream input = headOnly ? empty() : open(path);
            return new WebResourceResponse(
                    mimeType, charset, 200, "OK", headers, input);
        } catch (IOException ignored) {
            return error(404, "Not Found", new HashMap<String, String>());
        }
    }

    // Returns -1 when the length is unknown (e.g. compressed assets that cannot be opened as a descriptor).
    private long fileLength(String path) throws IOException {
        if (folder != null) {
            File file = new File(folder, path);
            if (!file.isFile()) throw new IOException("Missing local resource");
            return file.length();
        }
        try (AssetFileDescriptor descriptor = assets.openFd(assetRoot + "/" + path)) {
            return descriptor.getLength();
        } catch (IOException compressedAsset) {
            InputStream input = open(path);
            if (input != null) input.close();
            return -1;
        }
    }

    private InputStream open(String path) throws IOException {
        if (folder != null) return new FileInputStream(new File(folder, path));
        return assets.open(assetRoot + "/" + path, AssetManager.ACCESS_STREAMING);
    }

    private InputStream openSlice(String path, long offset, long length) throws IOException {
        InputStream input;
        if (folder != null) {
            FileInputStream file = new FileInputStream(new File(folder, path));
            try {
                file.getChannel().position(offset);
            } catch (IOException error) {
                file.close();
                throw error;
            }
            input = file;
        } else {
            AssetFileDescriptor descriptor = assets.openFd(assetRoot + "/" + path);
            try {
                input = descriptor.createInputStream();
            } catch (IOException error) {
                descriptor.close();
                throw error;
            }
            long toSkip = offset;
            while (toSkip > 0) {
                try {
                    long skipped = input.skip(toSkip);
                    if (skipped <= 0)
                        throw new IOException("Could not seek to requested offset");
                    toSkip -= skipped;
                } catch (IOException error) {
                    input.close();
                    throw error;
                }
            }
        }
        return new Slice(input, length);
    }

    private long[] byteInterval(String specifier, long length) {
        int separator = specifier.indexOf('-');
        if (separator < 0 || length == 0) return null;
        try {
            long start;
            long end;
            if (separator == 0) {
                long suffix = Long.parseLong(specifier.substring(1));
                if (suffix <= 0) return null;
                start = Math.max(0, length - suffix);
                end = length - 1;
            } else {
                start = Long.parseLong(specifier.substring(0, separator));
                end = separator == specifier.length() - 1
                        ? length - 1
                        : Math.min(length - 1, Long.parseLong(
                                specifier.substring(separator + 1)));
            }
            return start >= 0 && start <= end ? new long[]{start, end} : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    private String mimeType(String path) {
        int dot = path.lastIndexOf('.');
        String extension = dot < 0
                ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "svg": return "image/svg+xml";
            case "json": case "map": case "gltf": return "application/json";
            case "glb": return "model/gltf-binary";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "wasm": return "application/wasm";
            default:
                String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension);
                return mimeType != null ? mimeType : "application/octet-stream";
        }
    }

    private static InputStream empty() {
        return new ByteArrayInputStream(new byte[0]);
    }

    private WebResourceResponse error(int code, String reason,
            Map<String, String> headers) {
        return new WebResourceResponse(
                "text/plain", "UTF-8", code, reason, headers, empty());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        if (request.isForMainFrame()) listener.onLoadFailed(view);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) listener.onLoadFailed(view);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        listener.onRendererGone(view);
        return true;
    }

    private static final class Slice extends FilterInputStream {
        private long remaining;

        Slice(InputStream input, long length) {
            super(input);
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0) return -1;
            int value = in.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (count == 0) return 0;
            if (remaining == 0) return -1;
            int read = in.read(buffer, offset, (int) Math.min(count, remaining));
            if (read > 0) remaining -= read;
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            long skipped = in.skip(Math.min(count, remaining));
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), remaining);
        }
    }
}
