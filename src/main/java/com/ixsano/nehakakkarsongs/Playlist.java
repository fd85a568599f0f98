/*
 * Models a playable track list and the ways it is built, moved through and saved. A Playlist keeps
 * three parallel lists that add() extends together. Its index is clamped to -1 when out of range,
 * and next() and previous() follow an optional shuffle permutation. PlaylistExpander builds a
 * playlist directly from string arrays and skips "playlist" entries. Expander instead downloads
 * each .m3u entry on a worker thread, and its build() hands over the result only after FINISHED.
 * Storage writes a playlist as one JSON object and reads it back, and the Storage constructor here
 * rebuilds the fields from that JSON.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The tracks of one screen with the current index and the repeat and shuffle modes. Track types:
 * "asset", "remote", "live" and "playlist" (a remote .m3u that the Expander replaces by its tracks).
 */
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
  public enum ExpandMode { NEVER, AUTOMATIC }
  /** MANUAL: the next button; AUTOMATIC: a track ended. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  /**
   * Every path here adds to tracks, titles and trackTypes together, so entry i of each list
   * describes the same track. Storage.write tolerates a shorter trackTypes by omitting the type.
   */
  public ArrayList<AudioItem> tracks = new ArrayList<>();
  /** A permutation of the track indexes: the play order in SHUFFLE mode. */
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
  /**
   * repeatMode governs next(). A PlaylistExpander starts it at repeatDefault.
   */
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState status = AudioService.PlaybackState.Stopped;
  /**
   * -1 means there is no current track. setIndex, next and previous only ever store -1 or a valid
   * position.
   */
  private int index = -1;

  public Playlist() {}

  /**
   * Rebuilds a playlist from the JSON that Storage.load read. Missing keys fall back to the field
   * defaults, but an unknown enum name makes valueOf throw IllegalArgumentException.
   */
  Playlist(Storage storage, Context context)
  {
    JSONObject json = storage.json;
    this.id = json.optString("id", null);
    this.name = json.optString("name", null);
    this.title = json.optString("title", null);
    this.category = json.optString("category", null);
    this.description = json.optString("description", null);
    this.version = json.optInt("version");
    // folder is derived from the id rather than read from the JSON.
    this.folder = folderOf(this.id);
    this.expandMode = ExpandMode.valueOf(json.optString("expandMode", this.expandMode.name()));
    this.repeatDefault = RepeatMode.valueOf(json.optString("repeatDefault", this.repeatDefault.name()));
    this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", this.repeatMode.name()));
    this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", this.shuffleMode.name()));
    JSONArray items = json.optJSONArray("tracks");
    for (int i = 0; (items != null) && (i < items.length()); i++)
    {
      JSONObject item = items.optJSONObject(i);
      AudioItem track = new AudioItem(item.optString("url", null), item.optString("title", null), item.optString("description", null),
          AudioItem.Source.valueOf(item.optString("source", "ASSET")));
      track.artist = item.optString("artist", null);
      track.album = item.optString("album", null);
      track.year = item.optString("year", null);
      this.tracks.add(track);
      this.titles.add(track.title);
      this.trackTypes.add(item.optString("type", "asset"));
    }
    // A saved shuffle order is kept only while its length still matches the track count. Otherwise
    // order() makes a new one on first use.
    JSONArray order = json.optJSONArray("shuffledTracks");
    if ((order != null) && (order.length() == size()))
    {
      this.shuffledTracks = new ArrayList<>();
      for (int i = 0; i < order.length(); i++)
        this.shuffledTracks.add(order.optInt(i));
    }
    // A missing index defaults to the first track, or to -1 for an empty list. A saved index past
    // the end becomes -1 through setIndex.
    setIndex(json.optInt("index", size() > 0 ? 0 : -1));
  }

  /**
   * Returns the part of the id before its first slash; for example, "pop/hits" gives "pop". A null
   * id, or one without a slash, gives an empty folder.
   */
  static String folderOf(String id)
  {
    return (id != null) && (id.indexOf('/') >= 0) ? id.substring(0, id.indexOf('/')) : "";
  }

  /** Adds one track; "live" and "remote" name a url, anything else a bundled file. */
  void add(String url, String title, String description, String type)
  {
    // Any other type, "playlist" included, becomes an ASSET source, which is why both builders
    // filter out "playlist" entries before calling this.
    AudioItem.Source source = "live".equals(type) ? AudioItem.Source.LIVE : "remote".equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
    this.tracks.add(new AudioItem(url, title, description, source));
    this.titles.add(title);
    this.trackTypes.add(type);
  }

  /** The same playlist: the ids are equal. */
  public boolean matches(Playlist other)
  {
    // Two playlists without ids match each other, because ObjectUtils.equal treats two nulls as
    // equal.
    return (other != null) && ObjectUtils.equal(this.id, other.id);
  }

  public int size() { return this.tracks.size(); }

  public AudioItem getItem(int index) { return isValidIndex(index) ? this.tracks.get(index) : null; }

  public String getUrl(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.url : null;
  }

  public int getIndex() { return this.index; }

  /**
   * An out-of-range value, such as 5 on a three-track list, stores -1 instead of throwing.
   */
  public void setIndex(int index) { this.index = isValidIndex(index) ? index : -1; }

  public boolean isValidIndex(int index) { return (index >= 0) && (index < size()); }

  public boolean isCurrentIndex(int index) { return isValidIndex(index) && (index == this.index); }

  public AudioItem getCurrentItem() { return getItem(this.index); }

  // The play order: shuffledTracks in SHUFFLE mode (made anew when it no longer fits), else 0..n-1.
  private ArrayList<Integer> order()
  {
    if (this.shuffleMode != ShuffleMode.SHUFFLE)
      return null;
    // The permutation is rebuilt when it is missing or when tracks were added or removed since it
    // was made, so its length matches the list.
    if ((this.shuffledTracks == null) || (this.shuffledTracks.size() != size()))
      reshuffle();
    return this.shuffledTracks;
  }

  /**
   * Moves to the next track by the shuffle and repeat modes; false when there is none. A track that
   * ended (AUTOMATIC) is replayed with ONE_TRACK, wraps to the first with ALL_TRACKS and stops at
   * the end with OFF; the next button (MANUAL) always moves on and wraps.
   */
  public boolean next(AdvanceMode mode)
  {
    if (size() == 0)
      return false;
    // On an automatic advance with ONE_TRACK, the index stays the same and the method reports
    // success, so the same track plays again. With no current track it falls through to normal
    // movement.
    if ((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(this.index))
      return true;
    ArrayList<Integer> order = order();
    // Finds the current position in the play order and advances it by one. A missing current index
    // gives -1 + 1 = 0, the start of the order. For example, with shuffled [2,0,1] and index 0,
    // position 1 + 1 = 2 gives next index 1.
    int position = (order != null ? order.indexOf(this.index) : this.index) + 1;
    if (position >= size())
    {
      // Only an automatic advance with repeat OFF stops at the end, and the index then stays on
      // the last track.
      if ((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode == RepeatMode.OFF))
        return false;
      position = 0;
    }
    this.index = order != null ? order.get(position) : position;
    return true;
  }

  /** Moves to the previous track in the play order, wrapping from the first to the last. */
  public boolean previous()
  {
    if (size() == 0)
      return false;
    ArrayList<Integer> order = order();
    // With no current track, position -1 takes the else branch and wraps to the last entry, just
    // as position 0 does. For example, in sequential order index 0 of 4 goes to 3.
    int position = order != null ? order.indexOf(this.index) : this.index;
    position = position > 0 ? position - 1 : size() - 1;
    this.index = order != null ? order.get(position) : position;
    return true;
  }

  /** A new random order with the current track first, so every track plays once per round from here. */
  public void reshuffle()
  {
    ArrayList<Integer> order = new ArrayList<>();
    for (int i = 0; i < size(); i++)
      order.add(i);
    Collections.shuffle(order);
    if (isValidIndex(this.index))
    {
      // remove(Integer) removes by value, not by position; remove(int) would move the wrong track.
      // For example, index 2 in [3,2,0,1] gives [2,3,0,1].
      order.remove(Integer.valueOf(this.index));
      order.add(0, this.index);
    }
    this.shuffledTracks = order;
  }

  /**
   * Kept as a no-op hook: the screen, the service and the manager hand playlists over on the main
   * thread (broadcasts and posted runnables), so there is nothing to synchronise.
   */
  public static void sync() {}

  /** True when the screen's track types hold a "playlist" entry, which only the manager can expand. */
  public static boolean isExpandable(Context context)
  {
    return Arrays.asList(context.getResources().getStringArray(R.array.Audio480529_track_types)).contains("playlist");
  }

  /** Builds a playlist from the track arrays directly, or an empty one for the manager to expand. */
  public static class PlaylistExpander
  {
    public enum Source { NONE, RESOURCES }

    public String id;
    public ExpandMode expandMode;
    public ShuffleMode shuffleDefault;
    public RepeatMode repeatDefault;
    public String className;
    public Source source = Source.NONE;
    /**
     * The four arrays are held in setTracks order: files, titles, descriptions, types. files sets
     * the track count, and the other arrays may be shorter or null.
     */
    private String[][] arrays;

    public PlaylistExpander(Context context) {}

    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      this.arrays = new String[][] { files, titles, descriptions, types };
    }

    /** "playlist" entries are left to the manager's Expander; the index starts on the first track. */
    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = this.id;
      playlist.folder = folderOf(this.id);
      // name is the id after its first slash. An id without a slash keeps the whole id, since
      // indexOf gives -1 and substring(0) keeps everything.
      playlist.name = this.id != null ? this.id.substring(this.id.indexOf('/') + 1) : null;
      if (this.expandMode != null)
        playlist.expandMode = this.expandMode;
      if (this.repeatDefault != null)
        playlist.repeatDefault = playlist.repeatMode = this.repeatDefault;
      if (this.shuffleDefault != null)
        playlist.shuffleMode = this.shuffleDefault;
      // If setTracks was never called, arrays is null and the playlist comes out empty.
      for (int i = 0; (this.arrays != null) && (i < this.arrays[0].length); i++)
      {
        if (!"playlist".equals(entry(this.arrays[3], i)))
          playlist.add(this.arrays[0][i], entry(this.arrays[1], i), entry(this.arrays[2], i), entry(this.arrays[3], i));
      }
      // The index stays -1 when the arrays were empty or every entry was a "playlist" entry.
      playlist.setIndex(0);
      // Reshuffling after the index is set puts track 0 first in the shuffled order.
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
        playlist.reshuffle();
      return playlist;
    }
  }

  /**
   * Reads one position of a possibly null or short array without throwing, giving an empty string
   * past its end.
   */
  static String entry(String[] values, int i)
  {
    return (values != null) && (i < values.length) ? values[i] : "";
  }

  /** Builds the tracks from the arrays on the manager's thread, fetching each "playlist" entry's .m3u. */
  public static class Expander
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * state and cancelled are volatile because expand runs on one thread while other threads read
     * state and call cancel.
     */
    public volatile State state = State.PENDING;
    public String title;
    public String category;
    public String description;
    public int version;
    private volatile boolean cancelled;
    private final Playlist playlist = new Playlist();

    public Expander(String id, String name)
    {
      this.playlist.id = id;
      this.playlist.name = name;
      this.playlist.folder = folderOf(id);
    }

    /**
     * Walks the entries in order: plain tracks are added directly, and each "playlist" entry is
     * replaced by the tracks of its .m3u. Returns itself so that build() can be chained.
     */
    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      this.state = State.RUNNING;
      try
      {
        // The cancel flag is checked before each entry. A cancel during a fetch lets that fetch
        // stop at its own per-line check.
        for (int i = 0; (i < files.length) && !this.cancelled; i++)
        {
          if ("playlist".equals(entry(types, i)))
            fetch(files[i], entry(descriptions, i));
          else
            this.playlist.add(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
        }
        // A cancel during the loop ends as CANCELLED even if every entry was processed, so build()
        // then returns null.
        this.state = this.cancelled ? State.CANCELLED : State.FINISHED;
      }
      catch (IOException e)
      {
        this.state = State.FAILED;
      }
      return this;
    }

    // Each line of the .m3u that is not empty or a comment becomes a remote track, named by the
    // "#EXTINF:length,title" line before it or else by its file name.
    private void fetch(String url, String description) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try
      {
        // A non-200 status throws, which fails the expansion.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String name = null;
        for (String line; ((line = reader.readLine()) != null) && !this.cancelled; )
        {
          line = line.trim();
          // Only an EXTINF line with a comma after its start sets the name; for example,
          // "#EXTINF:123,My Song" gives "My Song". Any other line starting with # is skipped.
          if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0))
            name = line.substring(line.indexOf(',') + 1).trim();
          else if ((line.length() > 0) && !line.startsWith("#"))
          {
            String track = new URL(new URL(url), line).toString();
            this.playlist.add(track, name != null ? name : AudioItem.baseName(track), description, "remote");
            // A name applies only to the next entry line.
            name = null;
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
    }

    /** The expanded playlist; null unless the expansion finished. */
    public Playlist build()
    {
      if (this.state != State.FINISHED)
        return null;
      this.playlist.title = this.title;
      this.playlist.category = this.category;
      this.playlist.description = this.description;
      this.playlist.version = this.version;
      // The index starts on the first track, or at -1 if nothing was added.
      this.playlist.setIndex(0);
      return this.playlist;
    }

    /** Stops the expansion before its next entry (or .m3u line). */
    public void cancel()
    {
      // state becomes CANCELLED at once, before the loop notices. expand then writes CANCELLED
      // again when it returns.
      this.cancelled = true;
      this.state = State.CANCELLED;
    }

    public boolean isCancelled() { return this.cancelled; }
  }

  /** Writes a playlist as JSON with the time it was saved, and reads it back. */
  public static class Storage
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * load checks state between buffers, so setting state to CANCELLED from another thread stops a
     * read in progress. A cancel set before load starts is overwritten by RUNNING.
     */
    public volatile State state = State.PENDING;
    public long savedTime;
    private Playlist playlist;
    /**
     * Holds the JSON of the last successful load, which the Playlist(Storage, Context) constructor
     * reads. It is null before any load succeeds.
     */
    JSONObject json;

    public Storage() {}

    public Storage(Playlist playlist) { this.playlist = playlist; }

    /** Reads fileName from the app's files; a missing file throws FileNotFoundException. */
    public void load(Context context, String fileName) throws IOException
    {
      this.state = State.RUNNING;
      try (InputStream in = context.openFileInput(fileName))
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; ((n = in.read(buffer)) > 0) && !isCancelled(); )
          bytes.write(buffer, 0, n);
        // A cancelled load returns without parsing, leaving state CANCELLED and json unchanged.
        if (isCancelled())
          return;
        this.json = new JSONObject(bytes.toString("UTF-8"));
        // savedTime is required: a file without it throws JSONException and so fails the load.
        this.savedTime = this.json.getLong("savedTime");
        this.state = State.FINISHED;
      }
      catch (JSONException e)
      {
        this.state = State.FAILED;
        throw new IOException("Bad playlist file " + fileName, e);
      }
      catch (IOException e)
      {
        this.state = State.FAILED;
        throw e;
      }
    }

    public boolean isCancelled() { return this.state == State.CANCELLED; }

    /**
     * Writes the whole playlist as one UTF-8 JSON text, stamping savedTime with the current time
     * first. It does not close out.
     */
    public void write(DataOutputStream out) throws IOException
    {
      Playlist p = this.playlist;
      try
      {
        this.savedTime = System.currentTimeMillis();
        // JSONObject.put with a null value removes the key. Null fields are therefore simply
        // absent, and the loading constructor's defaults apply.
        JSONObject json = new JSONObject().put("savedTime", this.savedTime).put("id", p.id).put("name", p.name).put("title", p.title)
            .put("category", p.category).put("description", p.description).put("version", p.version).put("expandMode", p.expandMode.name())
            .put("repeatDefault", p.repeatDefault.name()).put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
            .put("index", p.getIndex());
        JSONArray items = new JSONArray();
        for (int i = 0; i < p.size(); i++)
        {
          AudioItem item = p.tracks.get(i);
          // When trackTypes is shorter than tracks, the type is null and so omitted, and that
          // track later loads with type "asset".
          items.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist).put("album", item.album)
              .put("year", item.year).put("description", item.description).put("source", item.source.name())
              .put("type", i < p.trackTypes.size() ? p.trackTypes.get(i) : null));
        }
        json.put("tracks", items);
        // The shuffle order is saved as it is; the loader drops it if its length no longer
        // matches.
        if (p.shuffledTracks != null)
          json.put("shuffledTracks", new JSONArray(p.shuffledTracks));
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
    }
  }
}
