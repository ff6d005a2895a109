/*
 * Opens the track URL on the worker thread through MetadataTask, parses its tags with
 * TrackInfo.read, and passes the outcome to one OnlineTrackInfoListener on the main thread; the
 * other constructors wrap their callers through of().
 */
package com.lorranix.offline.fullalbum;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track file from the start of the file, without fetching the rest.
 */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
    private final OnlineTrackInfoListener listener;

    public HttpMetadataTask(OnlineTrackInfoListener listener) {
        this.listener = listener;
    }

    public HttpMetadataTask(Listener listener) {
        // On an error this listener still gets onMetadata, with the tags of an empty TrackInfo.
        this(of(listener));
    }

    public HttpMetadataTask(TrackInfoCallback callback) {
        // This callback gets null both for an error and for a file without tags.
        this(of(callback));
    }

    @Override
    TrackInfo read(String uri) throws IOException {
        // Both connect and read time out after 15 seconds; a timeout arrives in deliver as the
        // error.
        HttpURLConnection connection = open(new URL(uri));
        try (InputStream in = connection.getInputStream()) {
            return TrackInfo.read(in);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void deliver(TrackInfo info, IOException error) {
        if (error != null) {
            listener.onTrackInfoError();
        } else {
            listener.onTrackInfoReady(info);
        }
    }
}
