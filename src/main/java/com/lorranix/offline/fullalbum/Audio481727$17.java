package com.lorranix.offline.fullalbum;

final class Audio481727$17 implements TrackInfoCallback {

    final Audio481727 audio;
    final AudioItem item;

    Audio481727$17(Audio481727 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Every trackInfo field is set before showDialog(2), so the dialog is shown with this
        // item's values.
        audio.removeDialog(3);
        audio.track_Init();
        audio.trackInfoTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings instead of leaving earlier
        // values in place.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.albumInfo_Init();
        audio.showingTrackInfo = true;
        audio.resolverFailure_Init();
        audio.showDialog(2);
    }
}
