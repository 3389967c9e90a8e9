/*
 * Listener tying a MetadataTask fetch to one AudioItem of the activity. A fetched result goes
 * straight to showTrackInfo together with the item. A failed fetch shows nothing and can only
 * store the HTML in lastBadHtml.
 */
package com.torletor.bestgymmusic;

final class Audio283216_TrackMetadataCallback
implements MetadataTask.Listener
{
   final Audio283216 activity;
   final AudioItem item;

   Audio283216_TrackMetadataCallback(Audio283216 audio283216, AudioItem audioItem)
   {
        activity = audio283216;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata)
    {
        // trackMetadata is forwarded as received, with no null check.
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onFetchError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code leaves
        // it unchanged.
        switch(errorCode)
        {
           case MetadataTask.ERROR_BAD_RESPONSE:
           case MetadataTask.ERROR_NOT_STATUS_PAGE:
           {
                activity.lastBadHtml = html;
                break;
           }
           default:
                break;
        }
    }
}
