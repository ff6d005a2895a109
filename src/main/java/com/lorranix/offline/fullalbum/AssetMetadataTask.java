package com.lorranix.offline.fullalbum;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final OnlineTrackInfoListener listener;

    public AssetMetadataTask(OnlineTrackInfoListener listener) {
        this.listener = listener;
    }

    public AssetMetadataTask(Listener listener) {
        this(of(listener));
    }

    public AssetMetadataTask(TrackInfoCallback callback) {
        this(of(callback));
    }

    @Override
    TrackInfo read(AssetFileDescriptor source) throws IOException {
        // The stream starts at the asset's offset in the package and ends with the asset.
        try (AssetFileDescriptor descriptor = source; InputStream in = descriptor.createInputStream()) {
            return TrackInfo.read(in);
        }
    }

    @Override
    void deliver(TrackInfo info, IOException error) {
        if (error != null) {
            listener.onTrackInfoError();
        } else {
            listener.onTrackInfoReady(info);
        }
    }
}
