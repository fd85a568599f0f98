package com.ixsano.nehakakkarsongs;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// SKELETON: contract only, to be implemented.
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  public enum ExpandMode { NEVER, AUTOMATIC }
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  public ArrayList<AudioItem> tracks = new ArrayList<>();
  public ArrayList<Integer> shuffledTracks;
  public ArrayList<String> titles = new ArrayList<>();
  public ArrayList<String> trackTypes = new ArrayList<>();
  public String folder;
  public String id;
  public String name;
  public String title;
  public String category;
  public String description;
  public int version;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public RepeatMode repeatDefault = RepeatMode.OFF;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState status = AudioService.PlaybackState.Stopped;

  public Playlist() {}
  Playlist(Storage storage, Context context, byte unused) {}

  public boolean matches(Playlist other) { return false; }
  public int size() { return 0; }
  public AudioItem getItem(int index) { return null; }
  public String getUrl(int index) { return null; }
  public int getIndex() { return -1; }
  public void setIndex(int index) {}
  public boolean isValidIndex(int index) { return false; }
  public boolean isCurrentIndex(int index) { return false; }
  public AudioItem getCurrentItem() { return null; }
  /** Moves to the next track by the shuffle and repeat modes; false when there is none. */
  public boolean next(AdvanceMode mode) { return false; }
  public boolean previous() { return false; }
  public void reshuffle() {}
  public static void sync() {}
  public static boolean isExpandable(Context context) { return false; }

  public static class PlaylistExpander
  {
    public enum Source { NONE, RESOURCES }

    public String id;
    public ExpandMode expandMode;
    public ShuffleMode shuffleDefault;
    public RepeatMode repeatDefault;
    public String className;
    public Source source = Source.NONE;

    public PlaylistExpander(Context context) {}
    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {}
    public Playlist build() { return new Playlist(); }
  }

  public static class Expander
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    public volatile State state = State.PENDING;
    public String title;
    public String category;
    public String description;
    public int version;

    public Expander(String id, String name) {}
    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
    public Playlist build() { return null; }
    public void cancel() {}
    public boolean isCancelled() { return false; }
  }

  public static class Storage
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    public volatile State state = State.PENDING;
    public long savedTime;

    public Storage() {}
    public Storage(Playlist playlist) {}
    public void load(Context context, String fileName) throws IOException {}
    public boolean isCancelled() { return false; }
    public void write(DataOutputStream out) throws IOException {}
  }
}
