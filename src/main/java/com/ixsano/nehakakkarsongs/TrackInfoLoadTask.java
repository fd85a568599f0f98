/*
 * Base of the background tag loaders. Subclasses supply setSource, and a subclass's doInBackground
 * can return the array from readTags, which onPostExecute unpacks for the listener. Each readTags
 * call creates and releases its own retriever, so nothing is shared between tasks.
 */
package com.ixsano.nehakakkarsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Loads a track's info off the main thread; the screen keeps it in infoTask and cancels it with cancel(true). */
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, Object>
{
  public interface OnMetadataListener { void onMetadataLoaded(String title, String artist, String album, String year); }

  private final OnMetadataListener listener;

  TrackInfoLoadTask(OnMetadataListener listener)
  {
    this.listener = listener;
  }

  /** Points the retriever at the track. */
  void setSource(MediaMetadataRetriever retriever, P source) throws IOException
  {
  }

  /** Title, artist, album and year of the source; all null when it can't be read. */
  final String[] readTags(P source)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      setSource(retriever, source);
      return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }
    catch (IOException | RuntimeException e)
    {
      // Four nulls keep onPostExecute's indexes valid, so a failed read reaches the listener as
      // all tags missing.
      return new String[4];
    }
    finally
    {
      try
      {
        // Runs on both the success and failure paths, so the retriever is always released. A
        // failing release is ignored because the tags have already been taken.
        retriever.release();
      }
      catch (IOException e)
      {
      }
    }
  }

  // Not called after cancel(true), so a cancelled request reports nothing.
  @Override
  protected void onPostExecute(Object result)
  {
    // Expects the four-element array from readTags; a subclass returning anything else, as
    // StreamInfoLoadTask does, must override this.
    String[] tags = (String[]) result;
    this.listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
  }
}
