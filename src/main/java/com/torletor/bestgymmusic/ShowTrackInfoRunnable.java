package com.torletor.bestgymmusic;

/**
 * Shows the track dialog from the item alone: only the title and description are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Audio283151 Audio283151;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio283151 Audio283151, AudioItem audioItem) {
    this.Audio283151 = Audio283151;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.Audio283151.removeDialog(3);
    this.Audio283151.clearTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are set. TrackInfoLoadedCallback calls it
    // after.
    this.Audio283151.prepareTrackInfoDialog();
    this.Audio283151.trackInfoTitle = this.item.title;
    this.Audio283151.trackInfoArtist = "";
    this.Audio283151.trackInfoAlbum = "";
    this.Audio283151.trackInfoYear = "";
    this.Audio283151.trackInfoShoutcast = "";
    this.Audio283151.trackInfoDescription = this.item.description;
    this.Audio283151.updateTrackInfoViews();
    this.Audio283151.showingTrackInfo = true;
    this.Audio283151.showDialog(2);
  }
}
