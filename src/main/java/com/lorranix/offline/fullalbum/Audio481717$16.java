package com.lorranix.offline.fullalbum;

/**
 * Hands read tags to audio for this item.
 */
final class Audio481717$16 implements TrackTagReader.Listener {
    final Audio481717 audio;
    final AudioItem item;

    Audio481717$16(Audio481717 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        Audio481717.access$3300(this.audio, this.item, tags);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Codes -3 and -1 both store the message in tagMessage. Other codes are ignored.
        if (code == -3) {
            this.audio.tagMessage = message;
        } else if (code == -1) {
            this.audio.tagMessage = message;
        }
    }
}
