/*
 * Dismisses the "getting track info" progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.torletor.bestgymmusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio283151 activity;

  TrackInfoErrorRunnable(Audio283151 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio283151.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
