package com.lorranix.offline.fullalbum;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Tags of a track file, read from its ID3v2 header: title, artist, album, year and comment (the
 * description). A tag the file lacks is an empty string.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    public String getTrackName() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads the ID3v2.3 or v2.4 tag at the start of the stream, and only the tag. Returns null when
     * the file starts with no such tag.
     */
    static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // An extended header comes first. Its v2.3 size leaves out its own 4 bytes.
            pos = version == 3 ? 4 + bigEndian(tag, 0) : syncsafe(tag, 0);
        }
        // Frames: 4-letter id, size (syncsafe from v2.4 on), 2 flag bytes; padding starts with 0.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            if (size <= 0 || size > tag.length - pos) {
                break;
            }
            if (id.equals("TIT2")) {
                info.title = text(tag, pos, 1, size)[0];
            } else if (id.equals("TPE1")) {
                info.artist = text(tag, pos, 1, size)[0];
            } else if (id.equals("TALB")) {
                info.album = text(tag, pos, 1, size)[0];
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                info.year = text(tag, pos, 1, size)[0];
            } else if (id.equals("COMM")) {
                // A 3-letter language, then a short content description and the comment itself.
                String[] comment = text(tag, pos, 4, size);
                info.description = comment.length > 1 ? comment[1] : "";
            }
            pos += size;
        }
        return info;
    }

    /**
     * The null-separated strings of a frame whose first byte names the text encoding: 0
     * ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE, 3 UTF-8.
     */
    private static String[] text(byte[] tag, int frame, int skip, int size) {
        Charset charset = tag[frame] == 1 ? StandardCharsets.UTF_16 : tag[frame] == 2 ? StandardCharsets.UTF_16BE
                : tag[frame] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = size > skip ? new String(tag, frame + skip, size - skip, charset) : "";
        return text.replace("\uFEFF", "").split("\0", -1);
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
