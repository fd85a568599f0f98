/*
 * A started and bound service that owns at most one MediaPlayer at a time. Intents with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions drive it. A PLAY for a playlist it does not hold sends
 * the given load intent and waits for onPlaylistLoaded, which the playlist manager calls from its
 * own thread and which is moved to the main thread through handler. Each track gets a fresh player
 * that prepares asynchronously; the player callbacks start it, advance on completion or fail, and
 * every state change is mirrored into the playlist and broadcast locally.
 */
package com.ixsano.nehakakkarsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Plays the tracks of one playlist with a MediaPlayer and broadcasts its state to the screens. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String PREFIX = "com.ixsano.nehakakkarsongs.";
  // The running instance, for the playlist manager's static hooks.
  private static AudioService instance;

  // The track to play once the playlist named by pendingId arrives; autoPlay says one is waiting.
  public int queueIndex;
  private boolean autoPlay;
  private String pendingId;
  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  // False while the current track plays from a bundled asset or a downloaded copy.
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * Bound to the main looper, so posted playlist updates run on the same thread as onStartCommand
   * and the player callbacks, and fields are not touched from two threads.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /** Called by the playlist manager's thread with a playlist it loaded. */
  public static void onPlaylistLoaded(final Playlist playlist)
  {
    final AudioService service = instance;
    if (service != null)
    {
      service.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Only the playlist asked for in the last PLAY is taken, and only once: autoPlay is
          // cleared before playing.
          if (service.autoPlay && (playlist != null) && ObjectUtils.equal(playlist.id, service.pendingId))
          {
            service.autoPlay = false;
            service.setPlaylist(playlist);
            service.play(service.queueIndex);
          }
        }
      });
    }
  }

  /** Called by the playlist manager's thread with an expanded playlist. */
  public static void onPlaylistExpanded(final Playlist playlist)
  {
    final AudioService service = instance;
    if (service != null)
    {
      service.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // An expanded playlist replaces the held one only when matches says they are the same
          // list; playback is not restarted.
          if ((service.playlist != null) && service.playlist.matches(playlist))
            service.setPlaylist(playlist);
        }
      });
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy()
  {
    release();
    // Cleared only if it still points here, so a newer instance created meanwhile keeps its slot.
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action))
    {
      // Without a TRACK_INDEX extra, the held playlist's current index is used, or 0 when none is
      // held.
      int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", this.playlist != null ? this.playlist.getIndex() : 0);
      String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
      if ((id != null) && ((this.playlist == null) || !id.equals(this.playlist.id)))
      {
        // A playlist the service does not hold is loaded first; onPlaylistLoaded plays the track.
        this.pendingId = id;
        this.queueIndex = index;
        this.autoPlay = true;
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try
        {
          // With no load intent autoPlay stays set, and the track plays when a matching playlist
          // is loaded later.
          if (load != null)
            load.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // A cancelled load intent is not waited on.
          this.autoPlay = false;
        }
      }
      else if ((this.state == PlaybackState.Paused) && (this.playlist != null) && (index == this.playlist.getIndex())
          && AudioItem.same(this.playlist.getItem(index), this.currentItem))
      {
        // Resumes only when paused on the same index with the same item still there; any other
        // PLAY restarts the track from the beginning through play.
        this.player.start();
        setState(PlaybackState.Playing);
      }
      else
      {
        play(index);
      }
    }
    else if (getPauseAction().equals(action))
    {
      if (this.state == PlaybackState.Playing)
      {
        this.player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (getStopAction().equals(action))
    {
      stop();
    }
    else if (getPrevAction().equals(action))
    {
      // play runs only when previous reports a move, and then plays the playlist's new index.
      if ((this.playlist != null) && this.playlist.previous())
        play(this.playlist.getIndex());
    }
    else if (getNextAction().equals(action))
    {
      // MANUAL, unlike the AUTOMATIC passed on completion, lets the playlist tell a user's skip
      // from the end of a track.
      if ((this.playlist != null) && this.playlist.next(Playlist.AdvanceMode.MANUAL))
        play(this.playlist.getIndex());
    }
    // Not sticky: a killed service is not restarted with a null intent, though a null intent is
    // still handled above.
    return START_NOT_STICKY;
  }

  /** Starts the playlist's track at index: a bundled asset from its folder, anything else streamed. */
  private void play(int index)
  {
    // Any previous player is released first, so two players never run at once.
    release();
    AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
    // No playlist, or no item at the index, leaves the service Stopped with nothing loaded.
    if (item == null)
    {
      setState(PlaybackState.Stopped);
      return;
    }
    this.playlist.setIndex(index);
    this.currentItem = item;
    this.player = new MediaPlayer();
    this.player.setOnPreparedListener(this);
    this.player.setOnCompletionListener(this);
    this.player.setOnErrorListener(this);
    this.player.setOnSeekCompleteListener(this);
    // State and track broadcasts go out before the data source is set, so screens show the new
    // title even if opening it fails just after.
    setState(PlaybackState.Preparing);
    broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    try
    {
      if (item.isLocalAsset())
      {
        // Asset urls are file names relative to the playlist's folder in the assets.
        AssetFileDescriptor fd = getAssets().openFd(this.playlist.folder + "/" + item.url);
        this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor can be closed as soon as setDataSource returns.
        fd.close();
        this.streaming = false;
      }
      else
      {
        // A downloaded copy in the shared cache is preferred over the network, and its presence
        // decides isStreaming.
        String copy = keptCopy(item.url);
        this.streaming = copy == null;
        this.player.setDataSource(this.streaming ? item.url : copy);
      }
      // Preparation runs in the background; onPrepared or onError follows on this thread.
      this.player.prepareAsync();
    }
    catch (Exception e)
    {
      // Any failure opening or preparing the source, including a missing asset, ends here.
      fail();
    }
  }

  /** The file of a url downloaded in the shared audio cache, or null when it has none on storage. */
  private static String keptCopy(String url)
  {
    // Only the map registered as "audio_cache.dat" is consulted; with none registered there is no
    // copy.
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    String path = (cache != null) && cache.isDownloaded(url) ? cache.getFilePath(url) : "";
    // A path is returned only if the item is kept, has a file name and the file exists; a deleted
    // file falls back to streaming.
    return (path.length() > 0) && new File(path).exists() ? path : null;
  }

  private void stop()
  {
    release();
    setState(PlaybackState.Stopped);
  }

  private void release()
  {
    if (this.player != null)
    {
      this.player.release();
      this.player = null;
    }
    // Clearing currentItem makes hasTrack false and getNowPlayingText "" until the next play.
    this.currentItem = null;
  }

  // Reports a track that cannot be played, after the stop that blanks the screen's title.
  private void fail()
  {
    // Read before stop, since release clears currentItem and the text would then be "".
    String title = getNowPlayingText();
    stop();
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
  }

  private void setState(PlaybackState state)
  {
    this.state = state;
    if (this.playlist != null)
      this.playlist.status = state;
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // A prepared player always starts at once; there is no prepared-but-waiting state.
    mp.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Repeat and shuffle decide the next track; with none left, playback stops.
    if ((this.playlist != null) && this.playlist.next(Playlist.AdvanceMode.AUTOMATIC))
      play(this.playlist.getIndex());
    else
      stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    fail();
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    // Reports the player's position once the seek is done, not the position asked for.
    broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
  }

  public Playlist getPlaylist() { return this.playlist; }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
  public PlaybackState getState() { return this.state; }
  public boolean isPlaying() { return this.state == PlaybackState.Playing; }
  public boolean isPaused() { return this.state == PlaybackState.Paused; }
  /** True unless a paused track is waiting to be resumed: the service is free to start another. */
  public boolean isActive() { return this.state != PlaybackState.Paused; }
  public boolean isStreaming() { return (this.currentItem != null) && this.streaming; }
  public boolean hasTrack() { return this.currentItem != null; }
  public AudioItem getCurrentItem() { return this.currentItem; }

  public String getNowPlayingText()
  {
    return (this.currentItem != null) && (this.currentItem.title != null) ? this.currentItem.title : "";
  }

  /**
   * Only Playing and Paused have a prepared player; in Preparing or Stopped, position and duration
   * are -1 and seeks are ignored.
   */
  private boolean isPrepared() { return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused); }
  public int getPosition() { return isPrepared() ? this.player.getCurrentPosition() : -1; }
  public int getDuration() { return isPrepared() ? this.player.getDuration() : -1; }

  public void seek(int position)
  {
    if (isPrepared())
      this.player.seekTo(position);
  }

  public void setRepeat(Playlist.RepeatMode mode)
  {
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
  }

  public Playlist.RepeatMode getDefaultRepeat() { return this.playlist != null ? this.playlist.repeatDefault : Playlist.RepeatMode.OFF; }
  public Playlist.ShuffleMode getDefaultShuffle() { return Playlist.ShuffleMode.SEQUENTIAL; }
  public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
  public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
  public String getStopAction() { return PREFIX + "audio.action.STOP"; }
  public String getPrevAction() { return PREFIX + "audio.action.PREVIOUS"; }
  public String getNextAction() { return PREFIX + "audio.action.NEXT"; }
}
