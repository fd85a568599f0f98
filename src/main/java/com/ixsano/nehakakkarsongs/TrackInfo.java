/*
 * Plain holder of a track's title, artist and album strings.
 */
package com.ixsano.nehakakkarsongs;

/** A track's tags. */
public class TrackInfo
{
  public String title;
  public String artist;
  public String album;
}
