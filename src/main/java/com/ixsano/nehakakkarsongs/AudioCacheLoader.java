/*
 * An IntentService that reads the cache file named in the intent, registers the resulting map with
 * AudioCacheService under that name, and announces LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast. The broadcast echoes the file name and the MERGE_AND_DELETE flag, false when absent,
 * so the receiver knows what to do with the map.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads the app's private cache file FILENAME into a new map and registers it under that name. */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  static AudioCacheMap load(Context context, String filename) throws IOException
  {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try
    {
      return AudioCacheMap.read(in);
    }
    finally
    {
      // Closed in every case, so a version or format error still releases the file.
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.FILENAME");
    String result;
    try
    {
      AudioCacheService.registerCacheMap(filename, load(this, filename));
      result = "LOADED";
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException extends IOException, so it must be caught first to tell a missing
      // file apart from a read error.
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ixsano.nehakakkarsongs.AudioCacheLoader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", filename)
        .putExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", false)));
  }
}
