package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class MediaCallbacks
{
  public interface Listener
  {
    void onTrackResolved(ResolvedTrack track);
    void onError(String message, int code);
  }
}
