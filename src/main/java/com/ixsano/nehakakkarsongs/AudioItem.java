package com.ixsano.nehakakkarsongs;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: contract only, to be implemented.
public class AudioItem implements Parcelable
{
  public enum Source
  {
    ASSET, REMOTE, LIVE;

    public boolean isLive() { return this == LIVE; }
  }

  public String url;
  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public Source source = Source.ASSET;

  public AudioItem() {}

  public boolean isCacheable() { return false; }
  public boolean isLocalAsset() { return false; }
  public boolean showsUrl() { return false; }
  public static AudioItem empty() { return new AudioItem(); }
  public static String baseName(String url) { return url; }
  public static boolean same(AudioItem a, AudioItem b) { return false; }

  @Override public int describeContents() { return 0; }
  @Override public void writeToParcel(Parcel out, int flags) {}
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
    @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
  };
}
