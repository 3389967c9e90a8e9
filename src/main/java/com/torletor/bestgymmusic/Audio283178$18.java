package com.torletor.bestgymmusic;

	/**
	 * Shows the track info dialog from the AudioItem alone, so artist, album and year are always
	 * empty.
	 */
	final class Audio283178$18 implements Runnable {
		final Audio283178 this$0;
		
		// Track info needed for closures
		final AudioItem val$item;
		
		Audio283178$18(Audio283178 audio, AudioItem p_item) {
    		this$0 = audio;
    		val$item = p_item;
    	}
		
		@Override
		public void run() {
			// Remove the old track info dialog
			this$0.removeDialog(3);
	    	
	    	// Reset various remaining track info
	    	this$0.resetTrackInfo();
	    	// Here the view is refreshed straight after the reset, before the title and
	    	// description are set, and is not refreshed again.
	    	this$0.refreshTrackInfoView();
	    	
	    	// Populate the audio item title in case it's better than the track's metadata
	 		this$0.trackInfoTitle = val$item.title;

	 		// Populate track info fields
 			this$0.trackInfoArtist = "";
 			this$0.trackInfoAlbum = "";
 			this$0.trackInfoYear = "";
	 			
	 		// Populate the podcast/shoutcast fields
	 		this$0.trackInfoShoutcast = "";
	 		this$0.trackInfoDescription = val$item.description;
	 		
	 		this$0.prepareTrackInfoView();
	 		this$0.showingTrackInfo = true;
	 		this$0.showDialog(2);
		}
	};
