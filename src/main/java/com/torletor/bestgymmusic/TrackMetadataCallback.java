package com.torletor.bestgymmusic;

final class TrackMetadataCallback implements MetadataTask.Listener {

  final Audio283151 Audio283151;
  final AudioItem item;

  TrackMetadataCallback(Audio283151 Audio283151, AudioItem audioItem) {
    this.Audio283151 = Audio283151;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.Audio283151.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onFetchError(String html, int status) {
    // Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Every other failure is
    // dropped without a message.
    switch (status) {
      case -3:
      case -1:
        this.Audio283151.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
