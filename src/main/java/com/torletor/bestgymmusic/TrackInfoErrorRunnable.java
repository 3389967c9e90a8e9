package com.torletor.bestgymmusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio283151 Audio283151;

  TrackInfoErrorRunnable(Audio283151 Audio283151) {
    this.Audio283151 = Audio283151;
  }

  @Override
  public final void run() {
    this.Audio283151.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.Audio283151, R.string.unable_to_get_track_info, 1).show();
  }
}
