/*
 * An IntentService that writes a registered map to the private file of the same name.
 * onStartCommand enters the foreground before handing the intent to the worker thread, and
 * onHandleIntent leaves it and then broadcasts SAVED, ERROR or CANCELLED with the file name. save
 * and startForeground are also used by AudioCacheUpdater.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Saves the map registered under FILENAME to the app's private file of that name. */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /** A service started with startForegroundService must call startForeground soon: a small notification. */
  static void startForeground(Service service)
  {
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(service.getString(R.string.status_saving_cache)).build());
  }

  static void save(Context context, String filename, AudioCacheMap map) throws IOException
  {
    // MODE_PRIVATE replaces the whole file, so the map is always written in full rather than
    // appended.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
    try
    {
      map.write(out);
    }
    finally
    {
      out.close();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(this);
    // The superclass queues the intent for onHandleIntent on its worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
    // The map is looked up when the save runs, so changes made after the request are written too.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // Nothing registered under the name: nothing to save.
    String result = "CANCELLED";
    if (map != null)
    {
      try
      {
        save(this, filename, map);
        result = "SAVED";
      }
      catch (IOException e)
      {
        result = "ERROR";
      }
    }
    // The notification is removed before the result is announced.
    stopForeground(true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixsano.nehakakkarsongs.AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename));
  }
}
