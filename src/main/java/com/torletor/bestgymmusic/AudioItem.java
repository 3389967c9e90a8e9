/*
 * Holds one playlist track's url, display text, source type and whether it streams live, and
 * carries that data through JSON and Parcels. The stream kind comes from the type when the item is
 * built, and it can be overridden afterwards by a stored "stream" value. Two items count as the
 * same track when their url and title both match. Only an http or https url that is not live can
 * be downloaded.
 */
package com.torletor.bestgymmusic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The type is one of the track types of the screens' resource arrays:
 * "asset" (a file under the playlist's asset folder), "file", "url" or "live".
 */
public class AudioItem implements Parcelable {

	public enum Stream {
		ON_DEMAND, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * A shared placeholder with empty strings. Its empty type gives ON_DEMAND.
	 */
	private static final AudioItem NONE = new AudioItem("", "", "", "");

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String type;
	public Stream stream;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
		// Only the exact lowercase type "live" gives LIVE. Any other type, including null, gives
		// ON_DEMAND.
		this.stream = "live".equals(type) ? Stream.LIVE : Stream.ON_DEMAND;
	}

	public static AudioItem none() {
		return NONE;
	}

	/**
	 * False when either side is null, so a missing current item never matches a playlist item.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && a.matches(b);
	}

	public boolean isAsset() {
		return "asset".equals(type);
	}

	public boolean isRemote() {
		String lower = url != null ? url.toLowerCase() : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isDownloadable() {
		return isRemote() && !stream.isLive();
	}

	/**
	 * Artist, album, type and stream are ignored, so two entries with the same url and title are
	 * treated as one track.
	 */
	public boolean matches(AudioItem other) {
		return other != null && equal(url, other.url) && equal(title, other.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// With org.json, put with a null value removes the key, so null fields are simply absent
		// from the JSON.
		json.put("url", url);
		json.put("title", title);
		json.put("description", description);
		json.put("artist", artist);
		json.put("album", album);
		json.put("year", year);
		json.put("type", type);
		json.put("stream", stream.name());
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
			json.optString("description", null), json.optString("type", null));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		// When the JSON has no "stream" key, the value derived from the type is kept. An unknown
		// name throws IllegalArgumentException.
		item.stream = Stream.valueOf(json.optString("stream", item.stream.name()));
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type);
		out.writeString(stream.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is passed as null here and read later in its parcel position, so stream
			// starts as ON_DEMAND and is then replaced by the stored name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = in.readString();
			item.stream = Stream.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
