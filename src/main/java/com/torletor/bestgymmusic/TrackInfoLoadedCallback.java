/*
 * Fills the activity's track info fields from a fetched TrackInfo, or with empty strings when it
 * is null. It then refreshes the views, marks the info as showing and shows the track info dialog
 * in place of the progress dialog.
 */
package com.torletor.bestgymmusic;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio283151 activity;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio283151 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(Audio283151.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null, so the
    // views never receive null from this callback.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Here the fields and views are filled before prepareTrackInfoDialog and showDialog(Audio283151.DIALOG_TRACK_INFO).
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(Audio283151.DIALOG_TRACK_INFO);
  }
}
