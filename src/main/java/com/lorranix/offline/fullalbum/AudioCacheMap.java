package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import com.lorranix.offline.fullalbum.AudioCacheApi.AudioCacheStatusListener;
import com.lorranix.offline.fullalbum.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URI of the remote track. All methods are
 * thread-safe: the service's receivers, the cache sync task and the worker services use a map from
 * different threads. Beyond maxSize items the oldest ones are dropped and their files deleted.
 */
public class AudioCacheMap {

    // Placeholder compared by identity. Its size of zero keeps it empty.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    // Told of every change of an item's state, downloaded flag or path
    volatile AudioCacheStatusListener statusListener;
    // Told of the files this map deletes itself
    volatile DeleteListener deleteListener;

    private final int maxSize;
    // In insertion order, so the first item is the oldest
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the app-private file of that name into a new map.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // AtomicFile.openRead drops a half-written file, so reads wait for writes to finish
        synchronized (AudioCacheMap.class) {
            InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
            try {
                map.read(new DataInputStream(new BufferedInputStream(in)));
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state in " + filename, e);
            } finally {
                in.close();
            }
        }
        return map;
    }

    /**
     * Writes this map to the app-private file of that name, replacing it only once complete.
     */
    void save(Context context, String filename) throws IOException {
        // The saver and the updater may write the same file at once (see load)
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
                write(data);
                data.flush();
                file.finishWrite(out);
            } catch (IOException e) {
                file.failWrite(out);
                throw e;
            }
        }
    }

    // Per item: URI, state name, downloaded flag, path, progress
    private synchronized void write(DataOutputStream data) throws IOException {
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.path);
            data.writeInt(item.progress);
        }
    }

    private synchronized void read(DataInputStream data) throws IOException {
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = obtain(data.readUTF());
            item.state = CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.path = data.readUTF();
            item.fileName = new File(item.path).getName();
            item.progress = data.readInt();
        }
    }

    /**
     * @return a copy of the item, or {@link CacheItem#empty()} for an untracked URI
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The file name of the download: a digest of the URI, keeping the URI's file extension.
     */
    public String getCacheKey(String fromUri) {
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        String path = fromUri.replaceFirst("[?#].*", "");
        String extension = path.matches(".*/[^/]*\\.[A-Za-z0-9]{1,5}") ? path.substring(path.lastIndexOf('.')) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, digest).toString(16) + extension;
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(fromUri.hashCode()) + extension;
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setProgressAndState(String fromUri, int progress, CacheState state) {
        CacheItem item = obtain(fromUri);
        item.progress = progress;
        item.state = state;
        changed(fromUri, item);
    }

    public synchronized void setState(String fromUri, CacheState state) {
        CacheItem item = obtain(fromUri);
        item.state = state;
        changed(fromUri, item);
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtain(fromUri);
        item.downloaded = downloaded;
        changed(fromUri, item);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * @param key a tracked URI, or the file name of a cached file
     * @return the item's path; for an untracked key, that file in {@link #getDirectory()}
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        return key != null && key.length() > 0 ? getDirectory() + "/" + key : "";
    }

    /**
     * A new path for the download of this URI; not stored (see {@link #setPath}).
     */
    public String createPath(String fromUri) {
        return getDirectory() + "/" + getCacheKey(fromUri);
    }

    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        item.path = path;
        item.fileName = new File(path).getName();
        changed(fromUri, item);
    }

    /**
     * The app's own folder on external storage, which needs no Context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorranix.offline.fullalbum/files/audio_cache").getAbsolutePath();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Copies every item of the other map into this one, replacing items of the same URI.
     */
    public void copyFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
            trim();
        }
    }

    // The item for this URI, added if it is missing
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    // Drops the oldest items beyond maxSize and deletes their files
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            DeleteListener listener = deleteListener;
            if (entry.getValue().downloaded && file.exists()) {
                boolean success = file.delete();
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private void changed(String fromUri, CacheItem item) {
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, item.state);
        }
    }
}
