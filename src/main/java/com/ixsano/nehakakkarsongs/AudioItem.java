/*
 * A Parcelable value type for one track. Equality and hashCode cover all seven fields together, so
 * two items are the same only if url, text fields and source all match. The source decides how a
 * track is played, shared and cached, and baseName pulls the file name out of a url.
 */
package com.ixsano.nehakakkarsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** One track: a bundled asset (url is its file name in the playlist folder), a remote file or a live stream. */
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
  /**
   * Defaults to ASSET, so empty() gives a bundled item with a null url.
   */
  public Source source = Source.ASSET;

  public AudioItem() {}

  public AudioItem(String url, String title, String description, Source source)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  /** A remote http(s) file, which can be downloaded; never a bundled asset or a live stream. */
  public boolean isCacheable()
  {
    return (this.source == Source.REMOTE) && (this.url != null)
        && (this.url.regionMatches(true, 0, "http://", 0, 7) || this.url.regionMatches(true, 0, "https://", 0, 8));
  }

  public boolean isLocalAsset() { return this.source == Source.ASSET; }

  /** Shared text carries the url of a remote file or stream; a bundled file name means nothing to others. */
  public boolean showsUrl() { return (this.source != Source.ASSET) && (this.url != null) && (this.url.length() > 0); }

  public static AudioItem empty() { return new AudioItem(); }

  /** The last path segment, without query or fragment: "http://h/a/B.mp3?x" gives "B.mp3". */
  public static String baseName(String url)
  {
    if (url == null)
      return "";
    int end = url.length();
    int query = url.indexOf('?');
    if (query >= 0)
      end = query;
    int fragment = url.indexOf('#');
    // Whichever of '?' and '#' comes first ends the name; in "a/b#c?d" it is the '#'.
    if ((fragment >= 0) && (fragment < end))
      end = fragment;
    // Searching back from end - 1 skips slashes inside the query; a url with no slash before end
    // gives all of it, and "?x" gives "".
    return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
  }

  /**
   * Two nulls are the same; a null and an item are not.
   */
  public static boolean same(AudioItem a, AudioItem b) { return (a == b) || ((a != null) && a.equals(b)); }

  private Object[] fields() { return new Object[] { this.url, this.title, this.artist, this.album, this.year, this.description, this.source }; }

  @Override
  public boolean equals(Object other)
  {
    return (other instanceof AudioItem) && Arrays.equals(fields(), ((AudioItem) other).fields());
  }

  @Override
  public int hashCode() { return Arrays.hashCode(fields()); }

  @Override public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The source travels as its name, and the order here must match the indexes createFromParcel
    // reads.
    out.writeStringArray(new String[] { this.url, this.title, this.artist, this.album, this.year, this.description, this.source.name() });
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      String[] values = in.createStringArray();
      // The constructor takes url, title, description and source, so indexes 0, 1, 5 and 6; the
      // rest are set after it.
      AudioItem item = new AudioItem(values[0], values[1], values[5], Source.valueOf(values[6]));
      item.artist = values[2];
      item.album = values[3];
      item.year = values[4];
      return item;
    }

    @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
  };
}
