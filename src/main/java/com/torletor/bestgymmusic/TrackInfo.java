/*
 * An immutable holder of three tag strings; read fills it from a MediaMetadataRetriever whose data
 * source is already set, as RemoteInfoTask does.
 */
package com.torletor.bestgymmusic;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: artist, album and year.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of a retriever whose data source is set.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the track lacks, so any field may be null; the
		// year is kept as the raw string.
		return new TrackInfo(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
