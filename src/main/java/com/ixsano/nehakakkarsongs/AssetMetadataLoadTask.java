package com.ixsano.nehakakkarsongs;

import android.content.res.AssetFileDescriptor;

// SKELETON: contract only, to be implemented.
public class AssetMetadataLoadTask extends TrackInfoLoadTask<AssetFileDescriptor>
{
  public AssetMetadataLoadTask(OnMetadataListener listener) {}

  @Override protected Object doInBackground(AssetFileDescriptor... params) { return null; }
}
