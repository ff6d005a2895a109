package com.lorranix.offline.fullalbum;

final class Audio548721$18 implements Runnable {
    final /* synthetic */ Audio548721 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio548721$18(Audio548721 audio548721, AudioItem audioItem) {
        this.this$0 = audio548721;
        this.val$item = audioItem;
    }

    /**
     * Same result as a lookup that found nothing: title and description come from the item and
     * every other field is empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio548721.access$5300(this.this$0);
        Audio548721.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio548721.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
