package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The tracks of one screen, with the current track and the play order. Positions are those of the
 * list as shown; with ShuffleMode.SHUFFLE, next and previous follow the shuffled order instead.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    /** Why the current track moves on: the user skipped, or the track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String title;
    public String folder;
    public String activityClassName;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Descriptive data, only carried along by the managers and the saved file.
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public String category;
    public String metadata;
    public String attributes;
    public String options;
    public String settings;
    public String extras;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // order[i] is the position of the i-th track to play in shuffle mode.
    private int[] order = new int[0];
    private int currentIndex = -1;

    /** The file says which tracks are feeds: a list with a feed is built by its manager. */
    static boolean isExpandable(Context ctx, int trackTypesArrayId, int trackFilesArrayId) {
        for (String type : ctx.getResources().getStringArray(trackTypesArrayId)) {
            if (TrackType.parse(type) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare playlists; there is nothing to prepare. */
    static void beginUpdate() {
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isIdentical(Object o) {
        return o == this;
    }

    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size() || !java.util.Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track comes first in it. */
    void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1), t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        if (currentIndex != -1) {
            int i = sequencePosition(currentIndex);
            order[i] = order[0];
            order[0] = currentIndex;
        }
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int position) {
        return isValidIndex(position) ? items.get(position) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int position) {
        currentIndex = isValidIndex(position) ? position : -1;
    }

    boolean isValidIndex(int position) {
        return position >= 0 && position < items.size();
    }

    boolean isCurrentIndex(int position) {
        return position != -1 && position == currentIndex;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    String getTrackUri(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /** Moves back one track in the play order, from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            int i = currentIndex == -1 ? 0 : sequencePosition(currentIndex) - 1;
            currentIndex = trackAt(i < 0 ? items.size() - 1 : i);
        }
    }

    /**
     * Moves to the next track in the play order. A user skip always finds one (from the last it
     * goes to the first); at the end of a track ONE_TRACK stays on it, and OFF ends after the last.
     *
     * @return false when there is no next track to play
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int i = currentIndex == -1 ? 0 : sequencePosition(currentIndex) + 1;
        if (i >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            i = 0;
        }
        currentIndex = trackAt(i);
        return true;
    }

    private int trackAt(int sequencePosition) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[sequencePosition] : sequencePosition;
    }

    private int sequencePosition(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == position) {
                    return i;
                }
            }
        }
        return position;
    }

    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Playlist and AudioItem keep their data in public String and enum fields, all saved by name. */
    private static JSONObject toJson(Object o) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    Object value = f.get(o);
                    json.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T fromJson(JSONObject json, T o) throws JSONException {
        try {
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && json.has(f.getName())) {
                    String value = json.getString(f.getName());
                    f.set(o, f.getType().isEnum() ? Enum.valueOf((Class<Enum>) f.getType(), value) : value);
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new JSONException(e.toString());
        }
        return o;
    }

    /**
     * Builds a playlist from the four parallel track arrays. Feeds are fetched by build(), which
     * the managers run on their worker thread; cancel() may come from any thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String activityClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        public String category;
        public String metadata;
        public String attributes;
        public String options;
        public String settings;
        public String extras;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context ctx) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder fromResources(Context ctx, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /** Index i of each array describes track i; missing titles, descriptions and types are empty. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", TrackType.parse(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /** @return the playlist, with each feed replaced by its items; null when cancelled */
        Playlist build() {
            running = true;
            pending = false;
            Playlist playlist = new Playlist();
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (Field f : PlaylistBuilder.class.getFields()) {
                    Playlist.class.getField(f.getName()).set(playlist, f.get(this));
                }
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        break;
                    }
                    if (track.trackType == TrackType.FEED) {
                        readFeed(track, items);
                    } else {
                        items.add(track);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                running = false;
            }
            playlist.setItems(items);
            return cancelled ? null : playlist;
        }

        /** Adds the enclosures of an RSS feed as remote tracks; a feed that can't be read is left out. */
        private void readFeed(AudioItem feed, List<AudioItem> items) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feed.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
                for (int i = 0; i < entries.getLength() && !cancelled; i++) {
                    Element entry = (Element) entries.item(i);
                    NodeList enclosures = entry.getElementsByTagName("enclosure");
                    String url = enclosures.getLength() > 0 ? ((Element) enclosures.item(0)).getAttribute("url") : "";
                    if (!url.isEmpty()) {
                        items.add(new AudioItem(url, text(entry, "title"), text(entry, "description"), TrackType.REMOTE));
                    }
                }
            } catch (Exception e) {
                Log.w("PlaylistBuilder", "Feed left out: " + feed.uri, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static String text(Element element, String tag) {
            NodeList nodes = element.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** True until build() begins. */
        boolean isPending() {
            return pending;
        }
    }

    /**
     * Saves a playlist in the app's private files and reads it back. The file has two lines of JSON:
     * a header with the save time, then the playlist. Setting state to CANCELLED stops a read or a
     * write.
     */
    public static class PlaylistLoader {

        public enum LoadState {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        public volatile LoadState state = LoadState.IDLE;
        /** Save time of the file read by open(), in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String body;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's header. A file that is not a playlist file leaves the loader failed.
         *
         * @throws FileNotFoundException when there is no such file
         */
        void open(Context ctx, String fileName) throws IOException {
            setState(LoadState.READING);
            BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName), "UTF-8"));
            try {
                String header = reader.readLine();
                body = reader.readLine();
                timestamp = new JSONObject(header != null ? header : "").getLong("timestamp");
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } finally {
                reader.close();
            }
        }

        /** @return the playlist whose header open() read; null when cancelled or failed */
        Playlist readPlaylist(Context ctx) throws IOException {
            if (state != LoadState.READING) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(body != null ? body : "");
                Playlist result = fromJson(json, new Playlist());
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
                    items.add(fromJson(tracks.getJSONObject(i), AudioItem.empty()));
                }
                result.setItems(items);
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                setState(LoadState.DONE);
                return state == LoadState.CANCELLED ? null : result;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the header (now) and the playlist given to the constructor. */
        void write(Context ctx, String fileName) throws IOException {
            setState(LoadState.WRITING);
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            String text;
            try {
                JSONObject json = toJson(playlist);
                JSONArray tracks = new JSONArray(), order = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    tracks.put(toJson(playlist.items.get(i)));
                    order.put(playlist.order[i]);
                }
                json.put("items", tracks).put("order", order).put("currentIndex", playlist.currentIndex);
                text = new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n" + json + "\n";
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (state == LoadState.CANCELLED) {
                throw new InterruptedIOException("Cancelled");
            }
            OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoadState.DONE);
        }

        /** A cancel, which may come from another thread, is never overwritten. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
