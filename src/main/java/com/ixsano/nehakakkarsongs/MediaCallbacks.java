/*
 * Groups the listener interface through which a track lookup reports either its result or its
 * failure.
 */
package com.ixsano.nehakakkarsongs;

/** Callbacks of a track lookup; a failure gives the URL and a code (-1: status page unreadable). */
public class MediaCallbacks
{
  public interface Listener
  {
    void onTrackResolved(ResolvedTrack track);
    void onError(String url, int code);
  }
}
