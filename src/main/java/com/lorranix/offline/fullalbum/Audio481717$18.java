package com.lorranix.offline.fullalbum;

final class Audio481717$18 implements Runnable {
    final Audio481717 audio;
    final AudioItem item;

    Audio481717$18(Audio481717 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio481717.access$5300(this.audio);
        Audio481717.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoExtra = "";
        this.audio.infoFileName = this.item.fileName;
        Audio481717.access$5100(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
