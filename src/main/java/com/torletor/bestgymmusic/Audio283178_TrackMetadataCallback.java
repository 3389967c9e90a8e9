/*
 * Listens to a MetadataTask started for one AudioItem. A successful fetch hands the item and its
 * metadata to showTrackInfoDialog on the activity. A failed fetch only records the returned HTML
 * for two error codes.
 */
package com.torletor.bestgymmusic;

    // Receives the result of fetching a track's metadata
    final class Audio283178_TrackMetadataCallback implements MetadataTask.Listener {
    	final Audio283178 activity;
    	
    	// Track info needed for closures
    	final AudioItem item;
    	
    	Audio283178_TrackMetadataCallback(Audio283178 audio, AudioItem p_item) {
    		activity = audio;
    		item = p_item;
    	}

		@Override
		public void onMetadataFetched(TrackMetadata p_metadata) {
			// p_metadata is passed on unchecked, so handling a null value is left to
			// showTrackInfoDialog.
			activity.showTrackInfoDialog(item, p_metadata);
		}

		@Override
		public void onFetchError(String p_html, int p_error_code) {
			
			// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code
			// is dropped, and no message or dialog is shown.
			switch(p_error_code) {
				case MetadataTask.ERROR_BAD_RESPONSE:
				case MetadataTask.ERROR_NOT_STATUS_PAGE: 
					// Each stored response overwrites the previous lastBadHtml.
					activity.lastBadHtml = p_html; 
					break;
				default:
					break;
			}
		}
    };
