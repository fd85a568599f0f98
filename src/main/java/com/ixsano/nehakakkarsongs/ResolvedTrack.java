/*
 * Carries a live stream's listener counts, bitrate and title. none() always returns the same
 * shared instance, so callers test for it with ==.
 */
package com.ixsano.nehakakkarsongs;

/** A live stream's status; none() is the "no stream info" marker, compared by identity. */
public class ResolvedTrack
{
  private static final ResolvedTrack NONE = new ResolvedTrack();

  public int online;
  public int currentListeners;
  public int totalListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String title = "";

  public String getTitle() { return this.title; }
  public static ResolvedTrack none() { return NONE; }
}
