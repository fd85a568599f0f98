package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public interface LoadCallback
{
  void onLoaded(TrackInfo info);
}
