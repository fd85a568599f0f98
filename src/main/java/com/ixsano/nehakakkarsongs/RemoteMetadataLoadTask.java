package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class RemoteMetadataLoadTask extends TrackInfoLoadTask<String>
{
  public RemoteMetadataLoadTask(OnMetadataListener listener) {}

  @Override protected Object doInBackground(String... params) { return null; }
}
