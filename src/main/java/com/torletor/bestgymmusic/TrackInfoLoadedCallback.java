package com.torletor.bestgymmusic;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio283151 Audio283151;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio283151 Audio283151, AudioItem audioItem) {
    this.Audio283151 = Audio283151;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the details.
    this.Audio283151.removeDialog(3);
    this.Audio283151.clearTrackInfo();
    this.Audio283151.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      this.Audio283151.trackInfoArtist = trackInfo.artist;
      this.Audio283151.trackInfoAlbum = trackInfo.album;
      this.Audio283151.trackInfoYear = trackInfo.year;
    } else {
      this.Audio283151.trackInfoArtist = "";
      this.Audio283151.trackInfoAlbum = "";
      this.Audio283151.trackInfoYear = "";
    }
    this.Audio283151.trackInfoShoutcast = "";
    this.Audio283151.trackInfoDescription = this.item.description;
    this.Audio283151.updateTrackInfoViews();
    this.Audio283151.showingTrackInfo = true;
    // Here the fields and views are filled before prepareTrackInfoDialog and showDialog(2).
    this.Audio283151.prepareTrackInfoDialog();
    this.Audio283151.showDialog(2);
  }
}
