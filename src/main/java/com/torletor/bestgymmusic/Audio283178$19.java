package com.torletor.bestgymmusic;

import android.widget.Toast;

    final class Audio283178$19 implements Runnable {
    	final Audio283178 this$0;
    	
    	Audio283178$19(Audio283178 audio) {
    		this$0 = audio;
    	}
    	
    	@Override
    	public void run() {
    		// Closes dialog 3 first, then reports the failure in a long toast.
    		this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
	};
