/*
 * Replaces the "getting track info" progress dialog with the track info dialog. It fills the title
 * and description from the AudioItem and sets artist, album, year and shoutcast to empty strings.
 */
package com.torletor.bestgymmusic;

final class ShowTrackInfoRunnable implements Runnable {

  final Audio283151 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio283151 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio283151.DIALOG_GETTING_TRACK_INFO);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields set above reach the views here, before the dialog is shown.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio283151.DIALOG_TRACK_INFO);
  }
}
