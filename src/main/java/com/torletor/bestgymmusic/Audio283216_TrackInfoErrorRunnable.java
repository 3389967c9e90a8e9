/*
 * Runnable run when a track info lookup fails: it tells the user with a long toast and leaves
 * every track info field of the activity unchanged.
 */
package com.torletor.bestgymmusic;

import android.widget.Toast;

final class Audio283216_TrackInfoErrorRunnable
implements Runnable
{
   final Audio283216 activity;

   Audio283216_TrackInfoErrorRunnable(Audio283216 audio283216)
   {
      activity = audio283216;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed before the failure message is shown.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
