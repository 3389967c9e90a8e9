/*
 * Listener for a MetadataTask fetch tied to one AudioItem. A successful fetch hands the item and
 * its metadata to the activity's showTrackInfo. A failed fetch shows nothing and at most records
 * the returned HTML.
 */
package com.torletor.bestgymmusic;

    // Receives the result of fetching a track's metadata
    final class Audio283184_TrackMetadataCallback implements MetadataTask.Listener {
    	final Audio283184 activity;
    	
    	// Track info needed for closures
    	final AudioItem item;
    	
    	Audio283184_TrackMetadataCallback(Audio283184 audio, AudioItem p_item) {
    		activity = audio;
    		item = p_item;
    	}

		@Override
		public void onMetadataFetched(TrackMetadata p_metadata) {
			// p_metadata is forwarded without a null check.
			activity.showTrackInfo(item, p_metadata);
		}

		@Override
		public void onFetchError(String p_html, int p_error_code) {
			
			// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
			// dropped silently.
			switch(p_error_code) {
				case MetadataTask.ERROR_BAD_RESPONSE:
				case MetadataTask.ERROR_NOT_STATUS_PAGE: 
					activity.lastBadHtml = p_html; 
					break;
				default:
					break;
			}
		}
    };
