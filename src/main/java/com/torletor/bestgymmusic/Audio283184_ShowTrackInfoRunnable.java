/*
 * Runnable that swaps the activity's getting-track-info dialog for its track info dialog, filling
 * the activity's shared track info fields from one AudioItem. run() resets the fields and copies
 * the item's title and description, blanking the rest. It then prepares the view, raises
 * showingTrackInfo and shows the dialog, in that order.
 */
package com.torletor.bestgymmusic;

	/**
	 * Shows the track info dialog using only the AudioItem, so artist, album and year always stay
	 * empty.
	 */
	final class Audio283184_ShowTrackInfoRunnable implements Runnable {
		final Audio283184 activity;
		
		// Track info needed for closures
		final AudioItem item;
		
		Audio283184_ShowTrackInfoRunnable(Audio283184 audio, AudioItem p_item) {
    		activity = audio;
    		item = p_item;
    	}
		
		@Override
		public void run() {
			// Remove the old track info dialog
			activity.removeDialog(Audio283184.DIALOG_GETTING_TRACK_INFO);
	    	
	    	// Reset various remaining track info
	    	activity.resetTrackInfo();
	    	// The view is refreshed right after the reset, before the title and description are
	    	// set, and not refreshed again.
	    	activity.refreshTrackInfoView();
	    	
	    	// Populate the audio item title in case it's better than the track's metadata
	 		activity.trackInfoTitle = item.title;

	 		// Populate track info fields
 			activity.trackInfoArtist = "";
 			activity.trackInfoAlbum = "";
 			activity.trackInfoYear = "";
	 			
	 		// Populate the podcast/shoutcast fields
	 		activity.trackInfoShoutcast = "";
	 		activity.trackInfoDescription = item.description;
	 		
	 		// Called only once every field after the reset is assigned, so the view is prepared
	 		// from this item's values.
	 		activity.prepareTrackInfoView();
	 		activity.showingTrackInfo = true;
	 		activity.showDialog(Audio283184.DIALOG_TRACK_INFO);
		}
	};
