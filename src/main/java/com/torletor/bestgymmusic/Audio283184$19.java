package com.torletor.bestgymmusic;

import android.widget.Toast;

    final class Audio283184$19 implements Runnable {
    	final Audio283184 this$0;
    	
    	Audio283184$19(Audio283184 audio) {
    		this$0 = audio;
    	}
    	
    	@Override
    	public void run() {
    		// Removes dialog 3 first, then shows the failure in a long toast.
    		this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
	};
