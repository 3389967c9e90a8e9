/*
 * Receives the loaded TrackInfo and shows the track info dialog for the captured AudioItem. It
 * works on the activity's shared track info fields in a fixed order: remove the loading dialog,
 * reset, assign the fields, prepare the view, set showingTrackInfo, refresh, then show the dialog.
 * The title always comes from the item, and artist, album and year come from p_info when it is
 * present.
 */
package com.torletor.bestgymmusic;

    final class Audio283178_TrackInfoLoadedCallback implements TrackInfoCallback {
    	final Audio283178 activity;
    	
    	// Track info needed for closures
    	final AudioItem item;
    	
    	Audio283178_TrackInfoLoadedCallback(Audio283178 audio, AudioItem p_item) {
    		activity = audio;
    		item = p_item;
    	}

		@Override
		public void onTrackInfo(TrackInfo p_info) {
			// Remove the old track info dialog
			activity.removeDialog(Audio283178.DIALOG_GETTING_TRACK_INFO);
	    	
	    	// Reset various remaining track info
	    	activity.resetTrackInfo();
	    	
	    	// Populate the audio item title in case it's better than the track's metadata
	 		activity.trackInfoTitle = item.title;

	 		// Populate track info fields
	 		if(p_info != null) {
	 			// Values are copied as given, so a non-null p_info whose members are null passes
	 			// those nulls on.
	 			activity.trackInfoArtist = p_info.artist;
	 			activity.trackInfoAlbum = p_info.album;
	 			activity.trackInfoYear = p_info.year;
	 		}
	 		else {
	 			// A null p_info still shows the dialog, but with empty artist, album and year
	 			// instead of null strings.
	 			activity.trackInfoArtist = "";
	 			activity.trackInfoAlbum = "";
	 			activity.trackInfoYear = "";
	 		}
	 			
	 		// Populate the podcast/shoutcast fields
	 		activity.trackInfoShoutcast = "";
	 		// The description always comes from the item, never from p_info.
	 		activity.trackInfoDescription = item.description;
	 		
	 		// Every field is set before the view is prepared, so the dialog opens with this item's
	 		// values.
	 		activity.prepareTrackInfoView();
	 		activity.showingTrackInfo = true;
	 		// Unlike the runnable that skips the lookup, this refresh runs after the fields are
	 		// set.
	 		activity.refreshTrackInfoView();
	 		activity.showDialog(Audio283178.DIALOG_TRACK_INFO);
		}
    };
