package com.selratia.rauf_raik;

/**
 * Receives the result of an AssetInfoTask or FileMetadataTask on the UI thread: the tags, or null
 * when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
