/*
 * Runs on an AsyncTask thread. doInBackground derives the status page address from the stream URL,
 * reads a bounded amount of the page and parses its comma list. Any failure goes through fail(),
 * which records an HTML body and an error code in fields and returns TrackMetadata.empty().
 * onPostExecute then reports the recorded error, if any, before delivering the result, so those
 * fields carry data from the background thread to the UI thread.
 */
package com.torletor.bestgymmusic;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST v1 status page (7.html) of a live stream and parses the station's
 * statistics from its body:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
public class MetadataTask extends MetadataLoadTask<String, TrackMetadata> {

	/** The answer is not a status page. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The stream could not be reached or read. */
	private static final int ERROR_IO = -2;
	/** The server answered with an error page. */
	static final int ERROR_BAD_RESPONSE = -3;

	private static final int TIMEOUT_MILLISECS = 15000;
	// A status page is short: stop before reading an audio stream served in its place
	private static final int MAX_PAGE_LENGTH = 16384;

	/**
	 * Receives the result on the UI thread. After onFetchError, onMetadataFetched follows with
	 * TrackMetadata.empty(), so the screen always gets a result.
	 */
	public interface Listener {
		void onMetadataFetched(TrackMetadata m);
		void onFetchError(String html, int code);
	}

	private final Listener listener;
	private String errorHtml;
	/**
	 * errorCode stays 0 after a successful fetch, and onPostExecute treats 0 as no error.
	 */
	private int errorCode;

	/**
	 * The listener must be non-null, because onPostExecute calls it without a check.
	 */
	public MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			// Same protocol, host and port as the stream; a port of -1, meaning none was given in
			// the stream URL, keeps the protocol's default port.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// SHOUTCAST serves the audio stream rather than the page to clients that are not browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// getErrorStream may return null, in which case read gives null and the error
				// carries no page.
				return fail(read(connection.getErrorStream()), ERROR_BAD_RESPONSE);
			}
			String page = read(connection.getInputStream());
			TrackMetadata metadata = parse(page);
			return metadata != null ? metadata : fail(page, ERROR_NOT_STATUS_PAGE);
		} catch (IOException e) {
			// A malformed stream URL also lands here, since MalformedURLException is an
			// IOException.
			return fail(null, ERROR_IO);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (errorCode != 0) {
			listener.onFetchError(errorHtml, errorCode);
		}
		listener.onMetadataFetched(metadata);
	}

	private TrackMetadata fail(String html, int code) {
		errorHtml = html;
		errorCode = code;
		return TrackMetadata.empty();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The cap is checked before each read, so the result can exceed it by up to one
			// buffer: at most 16383 + 4096 = 20479 bytes.
			while (out.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses a status page, or returns null when the page is not one.
	 */
	private static TrackMetadata parse(String page) {
		String body = page;
		String lower = page.toLowerCase();
		// The tags are found case-insensitively; unless both are present in order, the whole page
		// is parsed as the body.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start >= 0 && end > start) {
			body = page.substring(start + "<body>".length(), end);
		}
		// The limit of 7 keeps commas inside the song title: "12,1,40,100,9,128,A, B" gives the
		// title "A, B".
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			// The page's status field is stored in online.
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// fromHtml decodes HTML entities in the title, so "&amp;" becomes "&".
		metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return metadata;
	}
}
