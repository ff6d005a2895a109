package com.lorranix.offline.fullalbum;

/**
 * Status of a live stream, from the SHOUTcast 7.html page of its server: listener counts, stream
 * status (0 while the server has no source), bitrate and the song playing.
 */
public class ResolvedItem {
    private static final ResolvedItem EMPTY = new ResolvedItem(new String[] {"0", "0", "0", "0", "0", "0", ""});

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle;

    /**
     * From the page's seven values, in its order: current listeners, stream status, peak, max and
     * unique listeners, bitrate, song title.
     */
    ResolvedItem(String[] values) throws NumberFormatException {
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    /**
     * The one instance that stands for "no status"; callers recognise it by identity.
     */
    public static ResolvedItem empty() {
        return EMPTY;
    }

    /**
     * The song playing, "" when there is none; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
