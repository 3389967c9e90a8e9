/*
 * Callback that receives an audio cache item's URI path and its new CacheItem status.
 */
package com.torletor.bestgymmusic;

/**
 * Told when the status of an item of the audio cache changes.
 */
public interface StatusListener {

    void onStatusChanged(String uriPath, CacheItem.Status status);
}
