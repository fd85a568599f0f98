package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class StreamInfoLoadTask extends TrackInfoLoadTask<String>
{
  public interface OnStreamInfoListener { void onStreamInfoLoaded(ResolvedTrack info); }

  public StreamInfoLoadTask(OnStreamInfoListener listener) {}

  @Override protected Object doInBackground(String... params) { return null; }
}
