package com.ixsano.nehakakkarsongs;

// SKELETON: contract only, to be implemented.
public class ResolvedTrack
{
  private static final ResolvedTrack NONE = new ResolvedTrack();

  public int online;
  public int currentListeners;
  public int totalListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;

  public String getTitle() { return ""; }
  public static ResolvedTrack none() { return NONE; }
}
