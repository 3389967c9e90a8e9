package com.torletor.bestgymmusic;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask; info is null when they could not
 * be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
