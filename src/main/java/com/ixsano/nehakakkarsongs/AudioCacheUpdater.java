/*
 * An IntentService that acts only on the SET_DOWNLOADED action. It takes the cache file name, the
 * track key and the downloaded file's path from the intent, marks the item kept and DOWNLOADED in
 * the map from memory or disk, and writes the file back. It stays in the foreground while working
 * and always broadcasts SAVED, ERROR or CANCELLED with all of the request's extras.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Marks a finished download in the cache file it was requested for, when that is not the current one. */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    AudioCacheSaver.startForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.KEY");
    String path = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.PATH");
    String result = "CANCELLED";
    // Any other action goes straight to the CANCELLED broadcast.
    if ("com.ixsano.nehakakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
    {
      try
      {
        // A map of that file still held in memory is newer than the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
          try
          {
            map = AudioCacheLoader.load(this, filename);
          }
          catch (FileNotFoundException e)
          {
            // No file yet means a fresh map holding only this item.
            map = new AudioCacheMap(null);
          }
        }
        // Only the file's name is stored; getFilePath joins it with the shared cache folder.
        map.setFilename(key, new File(path).getName());
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.save(this, filename, map);
        result = "SAVED";
      }
      catch (IOException e)
      {
        result = "ERROR";
      }
    }
    stopForeground(true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixsano.nehakakkarsongs.AudioCacheUpdater.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
