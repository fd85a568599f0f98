package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class TrackInfo
{
  public String title;
  public String artist;
  public String album;
}
