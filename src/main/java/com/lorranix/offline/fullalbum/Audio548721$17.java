package com.lorranix.offline.fullalbum;

final class Audio548721$17 implements TrackInfoCallback {
    final /* synthetic */ Audio548721 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio548721$17(Audio548721 audio548721, AudioItem audioItem) {
        this.this$0 = audio548721;
        this.val$item = audioItem;
    }

    @Override // com.lorranix.offline.fullalbum.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens with the collected fields.
        this.this$0.removeDialog(3);
        Audio548721.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio548721.access$5100(this.this$0);
        // Set before dialog 2 is shown, so the shown state is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        Audio548721.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
