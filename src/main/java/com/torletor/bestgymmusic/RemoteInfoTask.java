/*
 * Opens a remote URL with MediaMetadataRetriever, reads its artist, album and year through
 * TrackInfo.read, and hands the result to the callback given at construction, or null when reading
 * failed.
 */
package com.torletor.bestgymmusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteInfoTask extends MetadataLoadTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This overload takes a header map, and an empty one is passed. Only the first
			// parameter is read. A missing parameter throws ArrayIndexOutOfBoundsException, which
			// the RuntimeException catch turns into null like any other failure.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release runs after both success and failure so the retriever's native resources
				// are freed; its declared IOException is ignored.
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
