/*
 * Keeps one CacheItem per track url in a concurrent map, creating items lazily in every setter and
 * handing out CacheItem.empty() when an unknown url is read. Status and kept-flag changes go to
 * statusListener, and the deletion of a file no longer kept goes to deleteListener. write and read
 * are the two halves of the cache file format, and mergeFrom folds a loaded map into this one. All
 * maps share the static folder when building file paths.
 */
package com.ixsano.nehakakkarsongs;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache items by track url. Files live in one folder; a map is saved as one cache file. */
public class AudioCacheMap
{
  public interface DeleteListener
  {
    void onFileDeleted(String url, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  private static final int VERSION = 1;
  // The folder of downloaded files, set by AudioCacheService.onCreate.
  static String folder = "";

  public DeleteListener deleteListener;
  public AudioCacheApi.StatusListener statusListener;
  // Concurrent, so a saver thread can write the map while the service changes it.
  private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }

  private CacheItem find(String url)
  {
    // A null url is never looked up, since ConcurrentHashMap rejects null keys.
    return url != null ? this.items.get(url) : null;
  }

  // The item of url, added when missing. A null url gets a throwaway item.
  private CacheItem item(String url)
  {
    CacheItem item = find(url);
    if (item == null)
    {
      item = new CacheItem();
      if (url != null)
        this.items.put(url, item);
    }
    return item;
  }

  public boolean hasItem(String url)
  {
    return find(url) != null;
  }

  public CacheItem getItem(String url)
  {
    CacheItem item = find(url);
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.Status getStatus(String url)
  {
    return getItem(url).status;
  }

  public void setStatus(String url, CacheItem.Status status)
  {
    CacheItem item = item(url);
    // Setting the same status again reports nothing, so listeners only hear real changes.
    if (item.status != status)
    {
      item.status = status;
      if (this.statusListener != null)
        this.statusListener.onStatusChanged(url, status);
    }
  }

  /**
   * Sets the kept (downloaded) flag; a change is reported like a status change, so it gets saved.
   * A file that is no longer kept is deleted.
   */
  public void setDownloaded(String url, boolean downloaded)
  {
    CacheItem item = item(url);
    // No change, no work: the file is not deleted twice and listeners hear nothing.
    if (item.keep == downloaded)
      return;
    item.keep = downloaded;
    String path = getFilePath(url);
    // The file is deleted only when unkeeping and a path exists; setting keep to true never
    // touches storage.
    if (!downloaded && (path.length() > 0) && new File(path).exists())
    {
      boolean deleted = new File(path).delete();
      if (this.deleteListener != null)
        this.deleteListener.onFileDeleted(url, path, deleted);
    }
    // The report carries the unchanged status, since only keep changed.
    if (this.statusListener != null)
      this.statusListener.onStatusChanged(url, item.status);
  }

  public boolean isDownloaded(String url)
  {
    CacheItem item = find(url);
    return (item != null) && item.keep;
  }

  /** The path of the item's file in the cache folder, or "" when it has no file name. */
  public String getFilePath(String url)
  {
    CacheItem item = find(url);
    if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0))
      return "";
    // With folder "a/b" and file name "x.mp3" the path is "a/b/x.mp3".
    return new File(getFolder(), item.fileName).getPath();
  }

  public String getFolder()
  {
    return folder;
  }

  /** The same name for the same url: its hash, then its last path segment, e.g. "1a2b3c_song.mp3". */
  public String generateFilename(String url)
  {
    String segment = Uri.parse(url).getLastPathSegment();
    // Characters other than letters, digits, underscore, dot and dash become "_", so "a b.mp3"
    // gives "a_b.mp3"; a url with no path segment gives the hash alone.
    return Integer.toHexString(url.hashCode()) + (segment != null ? "_" + segment.replaceAll("[^\\w.-]", "_") : "");
  }

  public void setFilename(String url, String fileName)
  {
    item(url).fileName = fileName;
  }

  public void updateProgress(String url, int progress)
  {
    item(url).progress = progress;
  }

  public void setPlaybackPosition(String url, int position)
  {
    item(url).playbackPosition = position;
  }

  /** Takes the other map's items, which are newer, except that an item not kept never replaces a kept one. */
  public void mergeFrom(AudioCacheMap other)
  {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
    {
      CacheItem mine = this.items.get(entry.getKey());
      if ((mine == null) || entry.getValue().keep || !mine.keep)
        this.items.put(entry.getKey(), entry.getValue());
    }
  }

  /** Cache file format: version, count, then per item url, status name, keep, file name, progress, position. */
  void write(DataOutputStream out) throws IOException
  {
    // A snapshot list, so the count written always matches the items that follow, even if the map
    // changes meanwhile.
    ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(this.items.entrySet());
    out.writeInt(VERSION);
    out.writeInt(entries.size());
    for (Map.Entry<String, CacheItem> entry : entries)
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.status.name());
      out.writeBoolean(item.keep);
      // A null name is written as "", so read gives back "" rather than null; getFilePath treats
      // both as no file.
      out.writeUTF(item.fileName != null ? item.fileName : "");
      out.writeInt(item.progress);
      out.writeInt(item.playbackPosition);
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException
  {
    // Any other version is rejected before anything is read into a map.
    if (in.readInt() != VERSION)
      throw new IOException("Unknown cache file version");
    // Loaded maps start with no delete or status listener.
    AudioCacheMap map = new AudioCacheMap(null);
    for (int count = in.readInt(); count > 0; count--)
    {
      CacheItem item = new CacheItem();
      String url = in.readUTF();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.keep = in.readBoolean();
      item.fileName = in.readUTF();
      item.progress = in.readInt();
      item.playbackPosition = in.readInt();
      // A url repeated in the file keeps its last item.
      map.items.put(url, item);
    }
    return map;
  }
}
