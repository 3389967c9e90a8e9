/*
 * Every method is keyed by the same uri path string, which ties progress, status, the local file
 * path and the downloaded flag to one entry. createFilePath, getFileName and getFilePath also take
 * that string. setListener takes a single StatusListener.
 */
package com.torletor.bestgymmusic;

/**
 * The audio download cache: the state of each audio url's local copy.
 */
public interface AudioCache {

    void setListener(StatusListener listener);

    void setProgress(String uriPath, int progress);

    void setProgressStatus(String uriPath, int progress, CacheItem.Status status);

    void setStatus(String uriPath, CacheItem.Status status);

    void setFilePath(String uriPath, String filePath);

    void setDownloaded(String uriPath, boolean downloaded);

    boolean isCached(String uriPath);

    boolean contains(String uriPath);

    String createFilePath(String uriPath);

    String getCacheDirectory();

    String getFileName(String uriPath);

    String getFilePath(String uriPath);

    CacheItem.Status getStatus(String uriPath);

    CacheItem getItem(String uriPath);
}
