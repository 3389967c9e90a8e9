/*
 * Callback that takes a track info lookup result for one AudioItem and displays it in the
 * activity. onTrackInfo resets the shared track info fields and takes title and description from
 * the item. Artist, album and year come from the result, or are blanked when it is null. It then
 * prepares the view, sets showingTrackInfo, refreshes, and shows dialog 2.
 */
package com.torletor.bestgymmusic;

final class Audio283216_TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio283216 activity;
    final AudioItem item;

    Audio283216_TrackInfoLoadedCallback(Audio283216 audio283216, AudioItem audioItem)
    {
        activity = audio283216;
        item = audioItem;
    }

     @Override
     public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so no values from an earlier
        // track remain.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoView();
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        // Refreshing after every field is set means the view reflects this result, not the reset
        // state.
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
