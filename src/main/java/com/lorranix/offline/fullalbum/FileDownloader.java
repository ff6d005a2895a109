package com.lorranix.offline.fullalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a URL to a path over HTTP, one request at a time. An intent without an action is a
 * download request; CANCEL stops a queued or running one at once. Every request that starts ends
 * in one DOWNLOADED, CANCELLED or ERROR broadcast, which echoes the request's extras. A request
 * without a source or target is dropped without a word.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.lorranix.offline.fullalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lorranix.offline.fullalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorranix.offline.fullalbum.extra.";

    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    // Queued and running downloads by source URI
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private volatile int lastStartId;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Download download = fromUri != null ? downloads.get(fromUri) : null;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel older than the request it names is left alone
            if (download != null && download.timestamp <= intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)) {
                download.cancelled = true;
                // Still queued: it ends here; a running one stops at its next read
                if (executor.remove(download)) {
                    download.finish(BROADCAST + "CANCELLED", null);
                }
            }
        } else if (intent.getAction() == null && download == null
                && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
            download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        // A start that came after lastStartId was read keeps the service alive
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final long timestamp;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            File target = new File(toPath);
            // Written beside the target and renamed when complete, so a file at toPath is whole
            File part = new File(toPath + ".part");
            String action = BROADCAST + "CANCELLED";
            String errorMessage = null;
            try {
                // An existing file is kept unless OVERWRITE asks for a new copy
                if (!cancelled && (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists())) {
                    send(new Intent(BROADCAST + "DOWNLOADING"));
                    fetch(part);
                    if (!cancelled && !part.renameTo(target)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                }
                if (!cancelled) {
                    action = BROADCAST + "DOWNLOADED";
                }
            } catch (IOException | RuntimeException e) {
                // A URI that is not http(s) fails here too, so the request still gets its answer
                action = BROADCAST + "ERROR";
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                part.delete();
            }
            finish(action, errorMessage);
        }

        private void fetch(File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                }
                // A server that answers with a page instead of the file gives a refused type
                String type = connection.getContentType();
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }
                long total = connection.getContentLength();
                long done = 0;
                long sent = 0;
                byte[] buffer = new byte[16384];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second
                        if (System.currentTimeMillis() - sent >= 500) {
                            sent = System.currentTimeMillis();
                            Intent progress = new Intent(BROADCAST + "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        void finish(String action, String errorMessage) {
            downloads.remove(fromUri);
            Intent result = new Intent(action);
            if (errorMessage != null) {
                result.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
            }
            send(result);
            stopIfIdle();
        }

        // Echoes the request's extras, among them FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME
        private void send(Intent result) {
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(request);
            broadcaster.sendBroadcast(result);
        }
    }
}
