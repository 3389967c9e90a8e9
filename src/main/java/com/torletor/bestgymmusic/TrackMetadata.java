/*
 * A mutable holder of station counters and the current song title, filled field by field, with one
 * shared instance that stands for no data.
 */
package com.torletor.bestgymmusic;

/**
 * A live stream's statistics, as given by its SHOUTCAST status page (7.html).
 */
public class TrackMetadata {

	/**
	 * Every caller of empty() gets this same object, so its public fields must not be written to.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	/**
	 * The "no station data" marker, compared by identity.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song now playing on the station, or "" when it has none.
	 */
	public String getSubtitle() {
		// songTitle starts as "" but is public and can be set to null, hence the check.
		return songTitle != null ? songTitle : "";
	}
}
