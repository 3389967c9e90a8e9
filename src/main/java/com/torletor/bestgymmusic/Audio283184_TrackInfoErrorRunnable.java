/*
 * Runnable that ends a failed track info lookup on the activity: it drops the in-progress dialog
 * and reports the failure with a toast, touching none of the track info fields.
 */
package com.torletor.bestgymmusic;

import android.widget.Toast;

    final class Audio283184_TrackInfoErrorRunnable implements Runnable {
    	final Audio283184 activity;
    	
    	Audio283184_TrackInfoErrorRunnable(Audio283184 audio) {
    		activity = audio;
    	}
    	
    	@Override
    	public void run() {
    		// Removes dialog 3 first, then shows the failure in a long toast.
    		activity.removeDialog(Audio283184.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
	};
