/*
 * Handles ringtone requests one at a time on an IntentService worker. It reads the track, the
 * asset folder and the sound type from the intent, inserts a media store entry, copies the audio
 * into it and makes it the system default. Bundled assets are read from folder/url in the app's
 * assets, and other tracks from their URL. Any exception turns the reply into an ERROR broadcast
 * carrying the exception text, so the caller hears back through a local broadcast either way.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of its sound type, adds it to the media store and makes it
 * the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
  public SetRingtoneService() { super("SetRingtoneService"); }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_FOLDER");
    int type = intent.getIntExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result = new Intent("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_SET");
    try
    {
      // Any type other than ringtone or notification, such as TYPE_ALARM, goes to the alarms
      // folder.
      String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES : (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
      // The file name is the last path segment of the track's URL; for example, a/b/song.mp3 gives
      // song.mp3.
      File file = new File(Environment.getExternalStoragePublicDirectory(dirName), Uri.parse(item.url).getLastPathSegment());
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // The MIME type is guessed from the file extension and is null for an extension the guesser
      // does not know.
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      // From Android 10 the media store refuses a DATA path: it places the file by folder and name.
      boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
      if (scoped)
      {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
      }
      else
      {
        // Before Android 10 the file is written directly at that path, so its folder is created
        // first.
        file.getParentFile().mkdirs();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      }
      // The source stream is opened before the media store insert, so a missing asset or an
      // unreachable URL fails before any entry is created.
      try (InputStream in = item.isLocalAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream())
      {
        // Before Android 10 the content URI is chosen from the file path; from Android 10 it is
        // the shared external audio collection.
        Uri uri = getContentResolver().insert(scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        // A null uri would clear the default instead of setting it.
        if (uri == null)
          throw new IOException("Media store refused " + file);
        // With scoped storage the bytes go through the media store URI. On older versions they go
        // into the file whose path the entry records.
        try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file))
        {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        }
        // Runs only after the copy has succeeded, so a failed copy leaves the current default
        // unchanged.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      }
    }
    catch (Exception e)
    {
      result = new Intent("com.ixsano.nehakakkarsongs.SetRingtoneService.ERROR");
      result.putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.MESSAGE", e.toString());
    }
    // Both outcomes get CATEGORY_DEFAULT, so a receiver registered with that category matches
    // either one.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
