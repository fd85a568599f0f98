/*
 * doInBackground passes its first descriptor to the inherited readTags, and setSource is the hook
 * that points the retriever at the asset's byte range inside the package file.
 */
package com.ixsano.nehakakkarsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetMetadataLoadTask extends TrackInfoLoadTask<AssetFileDescriptor>
{
  public AssetMetadataLoadTask(OnMetadataListener listener)
  {
    super(listener);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException
  {
    try
    {
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
    finally
    {
      // Closed even when setDataSource throws, so a failed read still releases the descriptor.
      fd.close();
    }
  }

  @Override
  protected Object doInBackground(AssetFileDescriptor... params)
  {
    return readTags(params[0]);
  }
}
