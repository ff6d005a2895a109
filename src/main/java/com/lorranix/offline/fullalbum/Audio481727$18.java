package com.lorranix.offline.fullalbum;

final class Audio481727$18 implements Runnable {

    final Audio481727 audio;
    final AudioItem item;

    Audio481727$18(Audio481727 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.track_Init();
        audio.resolverFailure_Init();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.albumInfo_Init();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
