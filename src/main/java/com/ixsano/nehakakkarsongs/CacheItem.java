package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class CacheItem
{
  public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public Status status = Status.NONE;
  public boolean keep;
  public String fileName;
  public int progress;
  public int playbackPosition;

  public static CacheItem empty() { return new CacheItem(); }
}
