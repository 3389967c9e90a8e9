/*
 * Runnable that fills the activity's shared track info fields from one AudioItem alone and swaps
 * dialog 3 for dialog 2. The view is refreshed right after resetTrackInfo, before the item's title
 * and description are assigned. prepareTrackInfoView runs only once all fields are set.
 */
package com.torletor.bestgymmusic;

final class Audio283216_ShowTrackInfoRunnable
implements Runnable
{
    final Audio283216 activity;
    final AudioItem item;

    Audio283216_ShowTrackInfoRunnable(Audio283216 audio283216, AudioItem audioItem)
    {
        activity = audio283216;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as with track info, but artist, album and year are always empty here.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
