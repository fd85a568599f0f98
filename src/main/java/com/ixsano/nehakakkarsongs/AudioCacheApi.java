/*
 * Declares the operations the cache offers by track url; a StatusListener learns of each status
 * change through the url and its new status.
 */
package com.ixsano.nehakakkarsongs;

/** What the cache offers its clients, keyed by the track's url. */
public interface AudioCacheApi
{
  interface StatusListener
  {
    void onStatusChanged(String url, CacheItem.Status status);
  }

  boolean hasItem(String url);
  CacheItem getItem(String url);
  void updateProgress(String url, int progress);
  void setItemStatus(String url, CacheItem.Status status);
  void setItemFlag(String url, boolean flag);
  boolean isDownloaded(String url);
  String getFilePath(String url);
  boolean enqueueDownload(String url);
  boolean deleteItem(String url);
}
