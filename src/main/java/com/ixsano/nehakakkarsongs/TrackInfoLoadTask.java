package com.ixsano.nehakakkarsongs;

import android.os.AsyncTask;

// SKELETON: contract only, to be implemented.
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, Object>
{
  public interface OnMetadataListener { void onMetadataLoaded(String title, String artist, String album, String year); }
}
