/*
 * A callback interface that receives the result of a track's tag lookup.
 */
package com.ixsano.nehakakkarsongs;

/** Told the tags of a loaded track, or null when there are none. */
public interface LoadCallback
{
  void onLoaded(TrackInfo info);
}
