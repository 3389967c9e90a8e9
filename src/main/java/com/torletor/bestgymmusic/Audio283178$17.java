package com.torletor.bestgymmusic;

    final class Audio283178$17 implements TrackInfoCallback {
    	final Audio283178 this$0;
    	
    	// Track info needed for closures
    	final AudioItem val$item;
    	
    	Audio283178$17(Audio283178 audio, AudioItem p_item) {
    		this$0 = audio;
    		val$item = p_item;
    	}

		@Override
		public void onTrackInfo(TrackInfo p_info) {
			// Remove the old track info dialog
			this$0.removeDialog(3);
	    	
	    	// Reset various remaining track info
	    	this$0.resetTrackInfo();
	    	
	    	// Populate the audio item title in case it's better than the track's metadata
	 		this$0.trackInfoTitle = val$item.title;

	 		// Populate track info fields
	 		if(p_info != null) {
	 			this$0.trackInfoArtist = p_info.artist;
	 			this$0.trackInfoAlbum = p_info.album;
	 			this$0.trackInfoYear = p_info.year;
	 		}
	 		else {
	 			// A null p_info still shows the dialog, but with empty artist, album and year
	 			// instead of null strings.
	 			this$0.trackInfoArtist = "";
	 			this$0.trackInfoAlbum = "";
	 			this$0.trackInfoYear = "";
	 		}
	 			
	 		// Populate the podcast/shoutcast fields
	 		this$0.trackInfoShoutcast = "";
	 		// The description always comes from the item, never from p_info.
	 		this$0.trackInfoDescription = val$item.description;
	 		
	 		// Every field is set before the view is prepared, so the dialog opens with this item's
	 		// values.
	 		this$0.prepareTrackInfoView();
	 		this$0.showingTrackInfo = true;
	 		this$0.refreshTrackInfoView();
	 		this$0.showDialog(2);
		}
    };
