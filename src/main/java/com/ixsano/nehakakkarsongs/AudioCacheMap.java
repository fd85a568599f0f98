package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class AudioCacheMap
{
  public interface DeleteListener { void onFileDeleted(String url, String path, boolean success); }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public DeleteListener deleteListener;
  public AudioCacheApi.StatusListener statusListener;

  public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

  public boolean hasItem(String url) { return false; }
  public CacheItem getItem(String url) { return CacheItem.empty(); }
  public CacheItem.Status getStatus(String url) { return CacheItem.Status.NONE; }
  public void setStatus(String url, CacheItem.Status status) {}
  public void setDownloaded(String url, boolean downloaded) {}
  public boolean isDownloaded(String url) { return false; }
  public String getFilePath(String url) { return ""; }
  public String getFolder() { return ""; }
  public String generateFilename(String url) { return ""; }
  public void setFilename(String url, String fileName) {}
  public void updateProgress(String url, int progress) {}
  public void setPlaybackPosition(String url, int position) {}
  public void mergeFrom(AudioCacheMap other) {}
}
