package com.lorranix.offline.fullalbum;

final class Audio481727$16 implements Resolver.Callback {

    final Audio481727 audio;
    final AudioItem item;

    Audio481727$16(Audio481727 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedItem resolveditem) {
        audio.showTrackInfo(item, resolveditem);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other error codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
