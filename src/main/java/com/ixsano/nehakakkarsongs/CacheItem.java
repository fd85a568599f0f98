/*
 * Holds one track's cache record in public fields that callers read and write directly. empty()
 * returns a fresh record whose status is NONE and whose file is not kept.
 */
package com.ixsano.nehakakkarsongs;

/** The cache state of one track: its status, whether its file is kept (downloaded), and where playback stopped. */
public class CacheItem
{
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public Status status = Status.NONE;
  // True while the downloaded file is kept in the cache folder.
  public boolean keep;
  // The file's name in AudioCacheMap.getFolder().
  public String fileName;
  public int progress;
  public int playbackPosition;

  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
