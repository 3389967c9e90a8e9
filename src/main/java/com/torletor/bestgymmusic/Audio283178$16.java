package com.torletor.bestgymmusic;

    // Receives the result of fetching a track's metadata
    final class Audio283178$16 implements MetadataTask.Listener {
    	final Audio283178 this$0;
    	
    	// Track info needed for closures
    	final AudioItem val$item;
    	
    	Audio283178$16(Audio283178 audio, AudioItem p_item) {
    		this$0 = audio;
    		val$item = p_item;
    	}

		@Override
		public void onMetadataFetched(TrackMetadata p_metadata) {
			this$0.showTrackInfoDialog(val$item, p_metadata);
		}

		@Override
		public void onFetchError(String p_html, int p_error_code) {
			
			// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code
			// is dropped, and no message or dialog is shown.
			switch(p_error_code) {
				case -3:
				case -1: 
					this$0.lastBadHtml = p_html; 
					break;
				default:
					break;
			}
		}
    };
