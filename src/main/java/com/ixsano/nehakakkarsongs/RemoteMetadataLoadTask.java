/*
 * Specialises TrackInfoLoadTask for tracks at a URL. setSource gives the retriever the URL with no
 * extra request headers, and the background step passes the task's first parameter to readTags.
 */
package com.ixsano.nehakakkarsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
public class RemoteMetadataLoadTask extends TrackInfoLoadTask<String>
{
  public RemoteMetadataLoadTask(OnMetadataListener listener)
  {
    super(listener);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, String url)
  {
    retriever.setDataSource(url, new HashMap<String, String>());
  }

  @Override
  protected Object doInBackground(String... params)
  {
    return readTags(params[0]);
  }
}
