package com.lorranix.offline.fullalbum;

final class Audio481717$17 implements TrackInfoListener {
    final Audio481717 audio;
    final AudioItem item;

    Audio481717$17(Audio481717 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio481717.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            // Blank strings, so values from a previously shown track do not remain.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoExtra = "";
        this.audio.infoFileName = this.item.fileName;
        Audio481717.access$5100(this.audio);
        // Set before showDialog so the dialog sees loaded info.
        this.audio.infoLoaded = true;
        Audio481717.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
