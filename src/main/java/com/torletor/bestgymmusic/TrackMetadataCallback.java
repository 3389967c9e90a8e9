package com.torletor.bestgymmusic;

final class TrackMetadataCallback implements MetadataTask.Listener {

  final Audio283151 activity;
  final AudioItem item;

  TrackMetadataCallback(Audio283151 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onFetchError(String html, int code) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other failure is
    // dropped without a message.
    switch (code) {
      case MetadataTask.ERROR_BAD_RESPONSE:
      case MetadataTask.ERROR_NOT_STATUS_PAGE:
        this.activity.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
