package com.lorranix.offline.fullalbum;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the tasks that read what the track info dialog shows. The source is read on a worker
 * thread; the result reaches the caller from onPostExecute, so on the main thread, and never once
 * the task has been cancelled.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track file. Any value may be empty.
     */
    public interface Listener {
        void onMetadata(String title, String artist, String album, String year, String description);
    }

    /**
     * Receives the tags of a track file (null when it has none), or an error when it could not be
     * read.
     */
    public interface OnlineTrackInfoListener {
        void onTrackInfoError();

        void onTrackInfoReady(TrackInfo info);
    }

    private IOException error;

    /**
     * Reads the result from the source, on the worker thread.
     */
    abstract Result read(Params source) throws IOException;

    /**
     * Hands the result to the caller, on the main thread. The error is null unless reading failed.
     */
    abstract void deliver(Result result, IOException error);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources) {
        try {
            return read(sources[0]);
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result, error);
    }

    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /**
     * The tag listener of the file tasks for a caller that takes the five tags as strings.
     */
    static OnlineTrackInfoListener of(final Listener listener) {
        return new OnlineTrackInfoListener() {
            @Override
            public void onTrackInfoError() {
                onTrackInfoReady(null);
            }

            @Override
            public void onTrackInfoReady(TrackInfo info) {
                TrackInfo tags = info != null ? info : new TrackInfo();
                listener.onMetadata(tags.title, tags.artist, tags.album, tags.year, tags.description);
            }
        };
    }

    /**
     * The tag listener of the file tasks for a caller that takes null for "no tags" and for errors.
     */
    static OnlineTrackInfoListener of(final TrackInfoCallback callback) {
        return new OnlineTrackInfoListener() {
            @Override
            public void onTrackInfoError() {
                callback.onTrackInfo(null);
            }

            @Override
            public void onTrackInfoReady(TrackInfo info) {
                callback.onTrackInfo(info);
            }
        };
    }
}
