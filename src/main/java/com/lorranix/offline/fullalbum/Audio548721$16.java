package com.lorranix.offline.fullalbum;

final class Audio548721$16 implements StreamMetadataTask.ResolverCallback {
    final /* synthetic */ Audio548721 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio548721$16(Audio548721 audio548721, AudioItem audioItem) {
        this.this$0 = audio548721;
        this.val$item = audioItem;
    }

    @Override // com.lorranix.offline.fullalbum.StreamMetadataTask.ResolverCallback
    public final void onResolved(ResolvedItem resolvedItem) {
        Audio548721.access$3300(this.this$0, this.val$item, resolvedItem);
    }

    /**
     * Only codes -3 and -1 keep the failure text in lastBadHtml. Other codes are dropped.
     */
    @Override // com.lorranix.offline.fullalbum.StreamMetadataTask.ResolverCallback
    public final void onFailed(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
