package com.lorranix.offline.fullalbum;

import android.text.Html;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Reads the status of a live stream from the SHOUTcast status page 7.html of the stream's server:
 * one line of seven comma-separated values, the song title last.
 */
public class StreamMetadataTask extends MetadataTask<String, ResolvedItem> {

    /**
     * Receives the status of a live stream, ResolvedItem.empty() when there was none.
     */
    public interface Listener {
        void onStreamMetadata(ResolvedItem item);
    }

    /**
     * Receives the status of a live stream. A failure first reports the stream uri with a code: -1
     * when its server has no status page, -3 when the page is not one (both lasting), -2 when the
     * server could not be reached. onResolved(ResolvedItem.empty()) then follows.
     */
    public interface ResolverCallback {
        void onResolved(ResolvedItem item);

        void onFailed(String uri, int code);
    }

    private final ResolverCallback callback;
    private String uri;

    public StreamMetadataTask(ResolverCallback callback) {
        this.callback = callback;
    }

    public StreamMetadataTask(final Listener listener) {
        this(new ResolverCallback() {
            @Override
            public void onResolved(ResolvedItem item) {
                listener.onStreamMetadata(item);
            }

            @Override
            public void onFailed(String uri, int code) {
            }
        });
    }

    @Override
    ResolvedItem read(String uri) throws IOException {
        this.uri = uri;
        // The page sits at the root of the stream's server, which gives it only to browsers.
        HttpURLConnection connection = open(new URL(new URL(uri), "/7.html"));
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            // The page is short; a server that answers with its stream instead is cut off.
            char[] buffer = new char[4096];
            for (int n; page.length() < 16384 && (n = in.read(buffer)) > 0; ) {
                page.append(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        String[] values = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
        try {
            if (values.length == 7) {
                return new ResolvedItem(values);
            }
        } catch (NumberFormatException e) {
            // Not a status line either.
        }
        throw new ProtocolException("No stream status at " + connection.getURL());
    }

    @Override
    void deliver(ResolvedItem item, IOException error) {
        if (error != null) {
            callback.onFailed(uri, error instanceof ProtocolException ? -3
                    : error instanceof FileNotFoundException || error instanceof MalformedURLException ? -1 : -2);
        }
        callback.onResolved(item != null ? item : ResolvedItem.empty());
    }
}
