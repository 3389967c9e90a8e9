/*
 * Ends a track info fetch that failed by dropping the loading dialog and telling the user in a
 * toast.
 */
package com.torletor.bestgymmusic;

import android.widget.Toast;

    final class Audio283178_TrackInfoErrorRunnable implements Runnable {
    	final Audio283178 activity;
    	
    	Audio283178_TrackInfoErrorRunnable(Audio283178 audio) {
    		activity = audio;
    	}
    	
    	@Override
    	public void run() {
    		// Closes dialog 3 first, then reports the failure in a long toast.
    		activity.removeDialog(Audio283178.DIALOG_GETTING_TRACK_INFO);
			// The activity is the toast's Context.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
	};
