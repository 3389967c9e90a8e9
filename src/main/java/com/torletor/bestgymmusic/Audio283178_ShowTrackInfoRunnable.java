/*
 * Replaces the loading dialog with the track info dialog, filling the activity's shared track info
 * fields from the captured AudioItem with no lookup. It copies the title and description from the
 * item and blanks the shoutcast field.
 */
package com.torletor.bestgymmusic;

	/**
	 * Shows the track info dialog from the AudioItem alone, so artist, album and year are always
	 * empty.
	 */
	final class Audio283178_ShowTrackInfoRunnable implements Runnable {
		final Audio283178 activity;
		
		// Track info needed for closures
		final AudioItem item;
		
		Audio283178_ShowTrackInfoRunnable(Audio283178 audio, AudioItem p_item) {
    		activity = audio;
    		item = p_item;
    	}
		
		@Override
		public void run() {
			// Remove the old track info dialog
			activity.removeDialog(Audio283178.DIALOG_GETTING_TRACK_INFO);
	    	
	    	// Reset various remaining track info
	    	activity.resetTrackInfo();
	    	// Here the view is refreshed straight after the reset, before the title and
	    	// description are set, and is not refreshed again.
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
	 		
	 		// Runs only after every field is assigned, so the prepared view gets this item's title
	 		// and description.
	 		activity.prepareTrackInfoView();
	 		// Set before showDialog, so the flag is already true when the dialog opens.
	 		activity.showingTrackInfo = true;
	 		activity.showDialog(Audio283178.DIALOG_TRACK_INFO);
		}
	};
