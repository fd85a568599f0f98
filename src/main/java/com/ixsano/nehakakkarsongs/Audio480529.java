package com.ixsano.nehakakkarsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player buttons and as the adapter's track-click and
 * track-menu listener, so refreshTrackList hands this one instance to PlaylistAdapter in all three
 * roles.
 */
public class Audio480529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.ixsano.nehakakkarsongs.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles the playlist manager's answers: LOADED replaces the playlist and saves it, NOT_LOADED
   * falls back to expanding the resource arrays, EXPANDED replaces the playlist and ends the
   * progress indicator, and an ERROR with ERROR_EXPANDING only ends the progress indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      // shareWithService starts true and is cleared when no service is bound or the service holds
      // a different non-null playlist. It is computed before this.playlist is replaced, so the
      // match is made against the playlist shown until now, and it can only stay true with a bound
      // service, which is why the service calls below need no null check.
      boolean shareWithService = true;
      if (loaded)
      {
        if ((Audio480529.this.audioService == null)
            || ((Audio480529.this.audioService.getPlaylist() != null) && (!Audio480529.this.audioService.getPlaylist().matches(Audio480529.this.playlist))))
          shareWithService = false;
        // The saved modes are read before the loaded playlist replaces the current one and are
        // then written over it, so the user's shuffle and repeat choice survives a reload instead
        // of the modes stored in the file.
        Playlist.RepeatMode repeatMode = Audio480529.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio480529.this.getShuffleMode();
        Playlist loadedPlaylist = Audio480529_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio480529.this.playlist = loadedPlaylist;
          Audio480529.this.playlist.repeatMode = repeatMode;
          Audio480529.this.playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist already hands the playlist to a bound service while carrying over
          // the service's track index; the setPlaylist below repeats the hand-over only when the
          // service was on this playlist or had none.
          Audio480529.this.syncServicePlaylist(Audio480529.this.playlist);
          Audio480529.this.refreshTrackList();
          Audio480529.this.updateModeIcons();
          // Only the load path saves here; the expand request carries SAVE_AFTER_EXPANDING, so the
          // manager writes the file itself in that case.
          Audio480529.this.savePlaylistState();
          if (shareWithService)
          {
            Audio480529.this.audioService.setPlaylist(Audio480529.this.playlist);
            Audio480529.this.audioService.queueIndex = 0;
          }
          Audio480529.this.refreshPlaybackUi();
          // refreshPlaybackUi never starts the blink, so a track of this playlist that is paused
          // gets its blinking time label back here.
          if ((Audio480529.this.audioService != null) && (Audio480529.this.isPlayingPlaylist())
              && (Audio480529.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio480529.this.startBlink();
        }
        return;
      }
      // No saved playlist could be used, so the track list is rebuilt from the resource arrays;
      // that answer comes back as PLAYLIST_EXPANDED.
      if ("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio480529.this.startPlaylistExpand();
        return;
      }
      if ("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same check as for a load, taken before the playlist is swapped.
        if ((Audio480529.this.audioService == null)
            || ((Audio480529.this.audioService.getPlaylist() != null) && (!Audio480529.this.audioService.getPlaylist().matches(Audio480529.this.playlist))))
          shareWithService = false;
        Playlist.RepeatMode repeatMode = Audio480529.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio480529.this.getShuffleMode();
        Playlist expandedPlaylist = Audio480529_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio480529.this.playlist = expandedPlaylist;
          Audio480529.this.playlist.repeatMode = repeatMode;
          Audio480529.this.playlist.shuffleMode = shuffleMode;
          Audio480529.this.syncServicePlaylist(Audio480529.this.playlist);
          Audio480529.this.refreshTrackList();
          Audio480529.this.updateModeIcons();
          if (shareWithService)
          {
            Audio480529.this.audioService.setPlaylist(Audio480529.this.playlist);
            Audio480529.this.audioService.queueIndex = 0;
          }
        }
        // The progress indicator started by startPlaylistExpand is stopped even when no playlist
        // came back, so the refresh action does not stay spinning.
        Audio480529.this.stopProgress();
        return;
      }
      // PLAYLIST_SAVED needs no action. For ERROR the STATUS extra must be a PlaylistStatus name,
      // since valueOf throws on any other text; only ERROR_EXPANDING has an effect, ending the
      // progress indicator, while saving and loading errors leave the screen as it is.
      if ((!"com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio480529.this.stopProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * startCacheSync returns at once until both the audio and the cache service are bound, so a
   * LOADED broadcast that arrives earlier starts nothing; both connection callbacks start the sync
   * themselves once they connect.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Registered for the cache's LOADED: the entries read back are reconciled.
      Audio480529.this.startCacheSync();
    }
  }

  /**
   * Every broadcast is dropped while no service is bound or the service plays a playlist other
   * than this screen's, so another screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio480529.this.isPlayingPlaylist())
        return;
      if ("com.ixsano.nehakakkarsongs.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.STATE");
        intent.getIntExtra("com.ixsano.nehakakkarsongs.extra.PLAYER_TYPE", 0);
        // STATE must hold a PlaybackState name: valueOf throws on null or on any other text. The
        // PLAYER_TYPE extra is read but does not affect the result.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing already shows the pause button and a zeroed position, so the controls switch
          // at once instead of waiting for Playing.
          case Preparing:
            if (Audio480529.this.audioService != null)
              Audio480529.this.setTrackTitle(Audio480529.this.audioService.getNowPlayingText());
            Audio480529.this.updatePlayButtons(true);
            Audio480529.this.stopBlink();
            if (Audio480529.this.seekBar != null)
              Audio480529.this.seekBar.setProgress(0);
            Audio480529.this.setCurrentTime("0:00");
            break;
          case Stopped:
            Audio480529.this.resetProgress();
            Audio480529.this.updatePlayButtons(false);
            Audio480529.this.stopBlink();
            // The title is cleared on stop, except when it already reads the no-track text, which
            // is kept.
            if ((Audio480529.this.statusText != null)
                && (!Audio480529.this.statusText.equals(Audio480529.this.getString(R.string.no_track))))
              Audio480529.this.setTrackTitle("");
            break;
          case Playing:
            // refreshPlaybackUi reads duration and position from the service and restarts the
            // once-a-second progress polling.
            Audio480529.this.refreshPlaybackUi();
            Audio480529.this.updatePlayButtons(true);
            Audio480529.this.stopBlink();
            break;
          case Paused:
            Audio480529.this.updatePlayButtons(false);
            Audio480529.this.startBlink();
            break;
          default:
            break;
        }
        // The whole list is redrawn so each row's look follows the new playback state.
        RecyclerView.Adapter adapter = Audio480529.this.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.ixsano.nehakakkarsongs.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio480529.this.seekBar != null)
        {
          // The position is in the same units as the seek bar maximum, which refreshPlaybackUi
          // sets from getDuration; a missing extra gives 0 and shows 0:00.
          int position = intent.getIntExtra("com.ixsano.nehakakkarsongs.extra.SEEK_POSITION", 0);
          Audio480529.this.seekBar.setProgress(position);
          Audio480529.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.ixsano.nehakakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track string. A non-empty text is blanked while
        // the service is stopped, matching the Stopped case above, unless the title already reads
        // no-track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio480529.this.audioService != null) && (Audio480529.this.audioService.getState() == AudioService.PlaybackState.Stopped)
              && (Audio480529.this.statusText != null)
              && (!Audio480529.this.statusText.equals(Audio480529.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio480529.this.getString(R.string.no_track);
        }
        Audio480529.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED is registered but needs nothing here; an ERROR broadcast shows its message
      // in the title line when one is sent.
      if ((!"com.ixsano.nehakakkarsongs.broadcast.TRACK_CHANGED".equals(action))
          && ("com.ixsano.nehakakkarsongs.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.ERROR_MESSAGE");
        if (message != null)
          Audio480529.this.setTrackTitle(message);
      }
    }
  }

  // Reconciles the cache entries of the playlist with the files on storage and the playback state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's playlist and both
     * service fields through it from the worker thread.
     */
    Audio480529 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        String storageState = Environment.getExternalStorageState();
        // A read-only mount still counts, because the task only checks whether cached files exist.
        boolean mounted = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
        boolean downloadAllowed = NetworkChecker.isAllowed();
        if (this.activity.audioService != null)
        {
          // With another playlist playing, currentItem becomes AudioItem.empty(), so no row of
          // this playlist counts as current and any PLAYING or STREAMING status it holds is set to
          // STOPPED below.
          boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingPlaylist)
            currentItem = this.activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = this.activity.playlist.size();
          // isCancelled is checked before each item, so a newer sync or onStop cuts the loop
          // short.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean isCurrent;
              // An item is the service's current one when AudioItem.baseName of both urls match
              // ignoring case, so urls whose base names differ only in letter case count as one
              // track; an item without a url, or a current item without one, is never current.
              if ((currentItem != null) && (item.url != null) && (currentItem.url != null))
                isCurrent = AudioItem.baseName(item.url).equalsIgnoreCase(AudioItem.baseName(currentItem.url));
              else
                isCurrent = false;
              if (this.activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                // A kept entry whose file is gone, or whose storage is not mounted, loses its keep
                // flag.
                if (cacheItem.keep)
                {
                  if (!(mounted && this.activity.cacheFileExists(cacheItem.fileName)))
                  {
                    this.activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if (mounted && this.activity.cacheFileExists(cacheItem.fileName))
                    this.activity.cacheService.setItemFlag(url, true);
                  else
                    this.activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Queued entries are handed back to the download queue only while NetworkChecker
                // allows downloads, and only for cacheable items that are not live sources.
                if (downloadAllowed && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.source.isLive()))
                    this.activity.cacheService.enqueueDownload(item.url);
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                    && ((!playingPlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current item's status is set from the service whether or not it had a cache
              // entry: STREAMING or PLAYING while playing, PAUSED while paused, and unchanged when
              // stopped.
              if (playingPlaylist && isCurrent)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    this.activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  else
                    this.activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  changed = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // startCacheSync runs the task only with both services set, so this branch is reached
          // when the audio service reference is cleared after the task starts; then only the keep
          // flags and DOWNLOADED entries are reconciled.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (this.activity.cacheService.hasItem(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                if (cacheItem.keep)
                {
                  // continue skips the changed flag for entries that already agree with storage.
                  if (mounted && this.activity.cacheFileExists(cacheItem.fileName))
                    continue;
                  this.activity.cacheService.setItemFlag(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if (mounted && this.activity.cacheFileExists(cacheItem.fileName))
                    this.activity.cacheService.setItemFlag(url, true);
                  else
                    this.activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      // The Boolean tells onPostExecute whether any entry changed, so the list is redrawn only
      // then.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task never redraws, so only the latest sync updates the list.
      if ((!isCancelled()) && (changed) && (this.activity.trackList != null))
      {
        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  private static boolean initialized = true;
  /**
   * Static, so the license result is computed once per process and shared by every instance of
   * this screen.
   */
  private static AndromoActivity.LicenseState licenseState = new AndromoActivity.LicenseState();
  private int backgroundColor;
  /**
   * Last text given to setTrackTitle; it is compared with the no-track string to decide whether
   * service updates may replace the title, and it is saved and restored with the instance state.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set when the cache service connects and cleared in onStop; onStart starts and binds the cache
   * service only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver cacheReceiver;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, kept across recreation and applied after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts of the track info dialog; a null or empty one hides its section in onPrepareDialog. They
   * are saved in onSaveInstanceState so the dialog can be filled again after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. The progress dialog's onPrepareDialog starts the fetch
   * for it, and a restored value makes onCreate treat track info as requested.
   */
  AudioItem pendingItem;
  /**
   * Running metadata or stream info task, cancelled when the progress dialog is cancelled or the
   * screen is destroyed.
   */
  TrackInfoLoadTask infoTask;
  /**
   * A live stream whose url equals this value is not queried again; the info dialog opens with the
   * item's own details instead.
   */
  volatile String lastFailedUrl;
  /**
   * True when the playlist goes through the playlist manager; then onStop saves it and onRestart
   * reloads or re-expands it.
   */
  private boolean expandable;
  private boolean autoPlayFirst;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view serves as progress indicator; null before the menu is
   * built or when the menu has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Set when progress was asked for before the menu existed; onCreateOptionsMenu starts it once
   * the item is there.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes it when this is
   * false.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Position of this class in the activity_000_classes array, -1 until onCreate finds it; used for
   * the fallback share text.
   */
  int activityIndex;
  /**
   * Sound-setting request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, with
   * the track index; both are -1 when nothing waits.
   */
  private int pendingType;
  private int pendingTrackIndex;
  private PlayerType playerType;
  private Toast toast;
  /**
   * onColor tints active controls and offColor the inactive mode icons; both hold the same start
   * value until applyThemeColor derives them from the theme.
   */
  private int onColor;
  private int offColor;
  /**
   * serviceBound is set once the audio service connects; bindRequested covers the time between
   * bindService and the connection, so onStart does not bind twice and onStop unbinds in both
   * cases.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean showShareAction;
  /**
   * Visibility the blink task gives the elapsed-time label on its next tick.
   */
  private boolean blinkOn;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from task
   * callbacks run on the UI thread.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index from the AutoPlayTrack extra, or -1; the first of onServiceConnected and
   * refreshTrackList that can use it plays the track and resets it to -1.
   */
  private int autoPlayTrack;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private ProgressBlinker blinker;
  private Runnable progressUpdater;

  /**
   * Only fields and callbacks are set up here; no view or service is touched until onCreate and
   * onStart.
   */
  public Audio480529()
  {
    this.activityIndex = -1;
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.onColor = -536870913;
    this.offColor = -536870913;
    this.serviceBound = false;
    this.bindRequested = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.showShareAction = true;
    this.blinkOn = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The service is taken from the ServiceBinder's serviceRef, and the steps below check the
        // result for null before using it.
        Audio480529.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Audio480529.this.serviceBound = true;
        Audio480529.this.refreshPlaybackUi();
        if ((Audio480529.this.audioService != null) && (Audio480529.this.isPlayingPlaylist())
            && (Audio480529.this.audioService.getState() == AudioService.PlaybackState.Paused))
          Audio480529.this.startBlink();
        // A non-empty service playlist that matches is adopted, so activity, adapter and service
        // share one Playlist object. An empty or missing one is replaced by this playlist. A
        // non-empty one that does not match is left alone, so another screen's playback keeps
        // running.
        if ((Audio480529.this.playlist != null) && (Audio480529.this.audioService != null))
        {
          Playlist servicePlaylist = Audio480529.this.audioService.getPlaylist();
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if (Audio480529.this.playlist.matches(servicePlaylist))
            {
              Audio480529.this.playlist = servicePlaylist;
              Audio480529.this.audioService.queueIndex = 0;
              Audio480529.this.audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter) Audio480529.this.trackList.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          }
          else
          {
            Audio480529.this.audioService.setPlaylist(Audio480529.this.playlist);
            Audio480529.this.audioService.queueIndex = 0;
            Audio480529.this.audioService.setAutoPlay(false);
          }
          // A requested track from the AutoPlayTrack extra takes priority over playing from the
          // start; each request is cleared once used, so it fires at most once.
          if (Audio480529.this.autoPlayTrack >= 0)
          {
            Audio480529.this.playTrack(Audio480529.this.autoPlayTrack);
            Audio480529.this.autoPlayTrack = -1;
            Audio480529.this.autoPlayFirst = false;
          }
          else if (Audio480529.this.autoPlayFirst)
          {
            Audio480529.this.playTrack(0);
            Audio480529.this.autoPlayFirst = false;
          }
        }
        Audio480529.this.updateModeIcons();
        // Both services may now be bound, so the cache reconciliation can run.
        Audio480529.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // Only the flag is cleared; the audioService reference stays, so callers that test it for
        // null still reach the old object.
        Audio480529.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        Audio480529.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        Audio480529.this.cacheBound = true;
        AudioCacheService service = Audio480529.this.cacheService;
        // Moves the service to the shared cache file audio_cache.dat. A map already loaded under
        // another name is registered and saved under that name first, so its entries are kept; a
        // map loaded without a name is selected with the true flag, and with no map loaded the
        // file is selected plainly.
        if ("audio_cache.dat".length() > 0)
        {
          if (service.cacheMap != null)
          {
            if (!"audio_cache.dat".equals(service.currentFilename))
            {
              if ((service.currentFilename == null) || (service.currentFilename.length() <= 0))
              {
                service.selectCache("audio_cache.dat", true);
              }
              else
              {
                AudioCacheService.registerCacheMap(service.currentFilename, service.cacheMap);
                service.saveFile(service.currentFilename);
                service.selectCache("audio_cache.dat", false);
              }
            }
          }
          else
          {
            service.selectCache("audio_cache.dat", false);
          }
        }
        // A leftover per-screen cache file is merged into the current cache and deleted by
        // AudioCacheLoader, unless the service marks it not found or it is already the current
        // file.
        AudioCacheService playlistCache = Audio480529.this.cacheService;
        if (("Audio480529_cache.dat".length() > 0) && (!AudioCacheService.isNotFound(playlistCache, "Audio480529_cache.dat"))
            && (!"Audio480529_cache.dat".equals(playlistCache.currentFilename)))
        {
          Intent intent = new Intent(playlistCache, AudioCacheLoader.class);
          intent.putExtra("com.ixsano.nehakakkarsongs.extra.FILENAME", "Audio480529_cache.dat");
          intent.putExtra("com.ixsano.nehakakkarsongs.extra.MERGE_AND_DELETE", true);
          playlistCache.startService(intent);
        }
        Audio480529.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Audio480529.this.cacheBound = false;
        // cacheService itself stays set, so cacheFileExists and the menus still consult the old
        // reference.
        Audio480529.this.cacheApi = null;
      }
    };
    // Blinks the elapsed time while playback is paused.
    this.blinker = new ProgressBlinker(new Runnable()
    {
      @Override
      public final void run()
      {
        // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
        if (Audio480529.this.timeCurrentView != null)
        {
          if (Audio480529.this.blinkOn)
            Audio480529.this.timeCurrentView.setVisibility(View.VISIBLE);
          else
            Audio480529.this.timeCurrentView.setVisibility(View.INVISIBLE);
          // blinkOn flips on each tick, so the label alternates between visible and invisible.
          Audio480529.this.blinkOn = !Audio480529.this.blinkOn;
        }
      }
    });
    // Polls the service once a second while it plays: each run posts itself again through the seek
    // bar, so the loop ends by itself once isPlaying is false or the service is gone.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (Audio480529.this.audioService != null)
        {
          if (Audio480529.this.seekBar != null)
          {
            int position = Audio480529.this.audioService.getPosition();
            // -1 means the service has no position; the bar receives -1, which ProgressBar clamps
            // to 0, and the label shows 0:00.
            if (position != -1)
            {
              Audio480529.this.seekBar.setProgress(position);
              Audio480529.this.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
              Audio480529.this.seekBar.setProgress(position);
              Audio480529.this.setCurrentTime("0:00");
            }
            if (Audio480529.this.audioService.isPlaying())
              Audio480529.this.seekBar.postDelayed(Audio480529.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }

  /**
   * Builds the share text for a track. With title, artist and year it gives Title (Artist, 2001);
   * with album and year but no artist, Title (Album, 2001); with year only, Title (2001). When
   * showsUrl is true the url follows after a space. A track without a title falls back to its url,
   * and the result is formatted into the listening_to string.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0))
          text = item.url;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
   * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.LOAD", null, this, Audio480529_PlaylistManager.class);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", "Audio480529_playlist.json");
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track info fields for a stream or for a track whose metadata could not be read. With
   * resolved info the title gets the stream's title after a blank line and the statistics lines
   * are built; otherwise only the item's title and description appear. Artist, album and year are
   * emptied so their dialog sections are hidden.
   */
  private void fillTrackInfo(AudioItem item, ResolvedTrack info)
  {
    String shoutcastText;
    if ((info != null) && (info != ResolvedTrack.none()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
      // online != 0 selects the online text; listener counts, peak, maximum and bitrate each go on
      // their own line, separated by the platform line separator.
      shoutcastText = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called by the info task when it finishes. The task fields are cleared at once, and the dialog
   * work is posted to the handler so it runs on the UI thread, closing the progress dialog before
   * the info dialog opens.
   */
  void onTrackInfoReady(final AudioItem item, final ResolvedTrack info)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio480529.this.removeDialog(3);
          Audio480529.this.fillTrackInfo(item, info);
          Audio480529.this.trackInfoScrollY = 0;
          Audio480529.this.showingTrackInfo = true;
          Audio480529.this.showDialog(2);
          Audio480529.this.isNotLastFailed(item.url);
        }
      });
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    // SHUFFLE keeps whatever drawable is set and only tints it with onColor; SEQUENTIAL and any
    // other value reset the drawable and tint it with offColor.
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.offColor;
          break;
        case SHUFFLE:
          color = this.onColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
   * PLAYLIST_MODE preference, then toasts the message when it is non-empty; the options menu
   * passes null, so it changes the mode without a toast.
   */
  private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.reshuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean copied = false;
        // Reuse the local shuffle order when it fits the service playlist.
        if ((this.playlist != null) && (this.playlist.shuffledTracks != null)
            && ((servicePlaylist.tracks == null) || (servicePlaylist.tracks.size() == 0)
            || (this.playlist.shuffledTracks.size() == servicePlaylist.tracks.size())))
        {
          servicePlaylist.shuffledTracks = new ArrayList<>(this.playlist.shuffledTracks);
          copied = true;
        }
        // The local order is copied when the service has no tracks or as many as the local
        // shuffled list, say 12 and 12; with 12 against 10 the service reshuffles on its own, so
        // the two orders can differ.
        if (!copied)
          servicePlaylist.reshuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode already sees the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
   * drawable and differ only by tint, offColor for OFF and onColor for ALL_TRACKS.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.offColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.onColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = this.onColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service, the local playlist, the icon and the REPEAT_MODE
   * preference, then toasts a non-empty message; the menu passes null for a silent change.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeat(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One listener handles both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayButtons(boolean playing)
  {
    // Pause appears only while playing this screen's playlist. The other is GONE, so exactly one
    // of the two buttons takes the slot.
    boolean showPause = playing && isPlayingPlaylist();
    // Each button is cached after its first lookup, so later calls skip findViewById.
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Reports false while the cache service is unbound, even if the file exists; otherwise checks
   * for the name under AudioCacheMap.folder.
   */
  private boolean cacheFileExists(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && (new File(AudioCacheMap.folder, fileName).exists());
  }

  // Runs CacheSyncTask anew once both services are bound.
  private void startCacheSync()
  {
    if ((this.cacheService == null) || (this.audioService == null))
      return;
    // The previous sync is cancelled with interruption; it stops at its next item and skips its
    // redraw, so only the newest run updates the list.
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  /**
   * A null url counts as failed, so no fetch is started for it.
   */
  private boolean isNotLastFailed(String url)
  {
    return (url != null) && (!url.equals(this.lastFailedUrl));
  }

  private void checkStoragePermission(int type, int trackIndex)
  {
    // The request is stored before any dialog or system prompt, because the dialog callbacks,
    // onRequestPermissionsResult and onActivityResult read it back after this method returns.
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier refusal a rationale is shown in a confirm dialog before the system
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button goes on to the system request. Every other outcome forgets
            // the pending action.
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio480529.this.pendingType = -1;
                Audio480529.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio480529.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio480529.this.pendingType);
                return;
              default:
                Audio480529.this.pendingType = -1;
                Audio480529.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio480529.this.pendingType = -1;
            Audio480529.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The menu type doubles as the permission request code, which onRequestPermissionsResult
      // maps back to a RingtoneManager type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu type 3 (alarm) maps to TYPE_ALARM. setTrackAsSound and getSoundTypeName accept only
    // the ringtone, notification and alarm types.
    switch (type)
    {
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared after a granted run, so a later settings result does not repeat it.
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  // Hands the loaded playlist to the service, keeping the index of the track the service is on.
  private void syncServicePlaylist(Playlist loaded)
  {
    if ((this.audioService != null) && (loaded != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        Playlist current = this.playlist;
        // same stays true when this.playlist is the service's own object or equals it in every
        // listed field; only then are the match test and the index search skipped.
        boolean same = true;
        if (current != servicePlaylist)
        {
          if (current != null)
          {
            if (!ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                || !ObjectUtils.equal(servicePlaylist.repeatDefault, current.repeatDefault) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.titles, current.titles)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.trackTypes, current.trackTypes)
                || !ObjectUtils.equal(servicePlaylist.tracks, current.tracks) || !ObjectUtils.equal(servicePlaylist.shuffledTracks, current.shuffledTracks))
              same = false;
          }
          else
          {
            same = false;
          }
        }
        if (!same)
        {
          // When the service holds a different playlist altogether, the method returns without
          // handing the loaded one over, so the service keeps its place.
          if (!servicePlaylist.matches(loaded))
            return;
          // The service's index is trusted only when it points at the item the service is on.
          // Otherwise that item is searched in the loaded tracks, first with equals, then by url
          // ignoring case; for example a current url a/Song.MP3 finds a track with url a/song.mp3.
          int index = servicePlaylist.getIndex();
          if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            index = -1;
            if (currentItem != null)
            {
              if (loaded.tracks != null)
              {
                int size = loaded.tracks.size();
                for (int i = 0; i < size; i++)
                {
                  if (currentItem.equals(loaded.tracks.get(i)))
                  {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1)
              {
                String url = currentItem.url;
                if ((loaded.tracks != null) && (url != null))
                {
                  int size = loaded.tracks.size();
                  for (int i = 0; i < size; i++)
                  {
                    if (url.equalsIgnoreCase(loaded.tracks.get(i).url))
                    {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // A failed search leaves -1, which is no valid index, so loaded keeps its own index.
          if (loaded.isValidIndex(index))
            loaded.setIndex(index);
        }
        // The playback state is copied so the loaded playlist reports the same status as the
        // service.
        loaded.status = this.audioService.getState();
      }
      // With no service playlist the loaded one is handed over as is, without index syncing.
      this.audioService.setPlaylist(loaded);
      this.audioService.queueIndex = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is reused, so a quick series of messages replaces the text instead of queueing.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyThemeColor(int color)
  {
    // -1 means the color comes from the toolbar theme; when that attribute does not resolve,
    // onColor keeps its earlier value.
    if (color == -1)
    {
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0)
      {
        color = ThemeUtils.getColorFromStyle(ThemeUtils.getThemeStyle(this, themeAttr));
        this.onColor = color;
      }
    }
    else
    {
      this.onColor = color;
    }
    // offColor defaults to onColor and is replaced by the theme's off color when a toolbar theme
    // resolves.
    this.offColor = this.onColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.offColor = ThemeUtils.getOffColorFromStyle(ThemeUtils.getThemeStyle(this, toolbarTheme), this.onColor);
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.onColor);
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(this.onColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
    // The mode icons start tinted off; updateModeIcons later tints the active ones with onColor.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(this.onColor);
  }

  private void requestWriteSettingsPermission(int type, int trackIndex)
  {
    // The request is kept across the trip to the system settings; onActivityResult with code 50
    // picks it up.
    this.pendingType = type;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio480529.this.pendingType = -1;
            Audio480529.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package uri opens this app's own page of the write-settings screen.
            intent.setData(Uri.parse("package:com.ixsano.nehakakkarsongs"));
            Audio480529.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio480529.this.pendingType = -1;
            Audio480529.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio480529.this.pendingType = -1;
        Audio480529.this.pendingTrackIndex = -1;
      }
    });
  }

  private void setTotalTime(String text)
  {
    // Looked up once and cached, like the other control views.
    if (this.timeTotalView == null)
      this.timeTotalView = (TextView) findViewById(R.id.time_total);
    if (this.timeTotalView != null)
      this.timeTotalView.setText(text);
  }

  private void playTrack(int index)
  {
    // The local index is set first, so the service receives the playlist already pointing at the
    // chosen track.
    if (this.playlist != null)
      this.playlist.setIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    // The item comes from the adapter's playlist; without an adapter, a playlist or an item at
    // that index, or without a bound service, nothing is started.
    AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.queueIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ixsano.nehakakkarsongs.extra.TRACK_INDEX", index);
      startService(intent);
      // titleView is dropped so the next setTrackTitle looks the view up again.
      this.titleView = null;
      // While unbound, this binds with BIND_AUTO_CREATE and leaves the UI refresh
      // to onServiceConnected.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setTrackAsSound(int trackIndex, int type)
  {
    // Only a writable mount passes; read-only or missing storage gets the no-storage toast naming
    // the sound type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          // Live sources cannot become sound files, so they are refused before the phone check.
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // A ringtone is refused on devices without a phone radio. Notification and alarm
          // sounds are still allowed.
          if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the asset folder and the RingtoneManager type
          // and does the work, reporting through the RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTime(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  private String getSoundTypeName(int type)
  {
    int resId;
    // Only the ringtone, notification and alarm types are valid. Any other value throws
    // IllegalArgumentException, so callers must map menu type 3 to TYPE_ALARM.
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String text)
  {
    // statusText is stored even when the view is missing, so refreshPlaybackUi and the receivers
    // compare against what was last asked for.
    this.statusText = text;
    if (this.titleView == null)
      this.titleView = (TextView) findViewById(R.id.track_title);
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private void startPlaylistExpand()
  {
    // Builds an expander with the playlist id, automatic expansion and the saved modes and makes
    // it the manager's current playlist before the service starts; the resource array ids go in
    // the intent. SAVE_AFTER_EXPANDING asks the manager to write the JSON file once done, and the
    // answer arrives as PLAYLIST_EXPANDED.
    Intent intent = new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480529_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio480529/playlist_911378_762574_480529";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleDefault = getShuffleMode();
    expander.repeatDefault = getRepeatMode();
    expander.className = getClass().getName();
    Audio480529_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480529_track_files);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480529_track_titles);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480529_track_descriptions);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480529_track_types);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", "Audio480529_playlist.json");
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The progress indicator runs until PlaylistManagerReceiver calls stopProgress for EXPANDED or
    // an expand error.
    startProgress();
  }

  private void refreshTrackList()
  {
    if (this.trackList == null)
      return;
    if (this.trackList.getAdapter() == null)
    {
      // The adapter is created once, with this activity as context, click and menu listener; later
      // calls only swap its playlist.
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    startCacheSync();
    // getPreferences is this activity's private file, written by saveScrollPosition; a missing
    // listIndex scrolls to the top.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A pending AutoPlayTrack index plays only when the service reports isActive, or when it is
      // paused on another playlist; the index is cleared either way, so it is used at most once.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayFirst)
          return;
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }
      this.autoPlayFirst = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // Mode preferences live in a file named for AudioActivity, separate from the per-activity file
    // that holds the scroll position.
    return getSharedPreferences("com.ixsano.nehakakkarsongs.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    // valueOf throws on a stored name that is not a RepeatMode. With preferences present, mode is
    // never null, so the playlist and service fallbacks apply only when no preference file is
    // returned.
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getDefaultRepeat();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    // Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
    // last fallback.
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getDefaultShuffle();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void saveScrollPosition()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible; 0 is stored instead.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            // The player state and current track index are stored next to the scroll position.
            editor.putString("playerState", this.playlist.status.name());
            editor.putInt("currentTrack", this.playlist.getIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void startBlink()
  {
    if (this.blinker != null)
    {
      ProgressBlinker progressBlinker = this.blinker;
      // The running flag keeps a second call from posting the blink task twice.
      if (!progressBlinker.running)
      {
        progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.delay);
        progressBlinker.running = true;
      }
    }
  }

  private boolean isPlayingPlaylist()
  {
    // True only with a bound service whose playlist matches this screen's; most controls and
    // receivers use it to tell this screen's playback from another's.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    // Before API 23 the right is granted at install time, so no check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing manager counts as having a phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startProgress()
  {
    boolean pending;
    // When the menu item does not exist yet, the request is remembered and carried out in
    // onCreateOptionsMenu.
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressPending = pending;
  }

  private void stopProgress()
  {
    if (this.refreshItem != null)
      MenuItemCompat.collapseActionView(this.refreshItem);
    this.progressPending = false;
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void refreshPlaybackUi()
  {
    // The seek bar is looked up on every call, since onStop clears the cached reference.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when there is no view yet, no text, or the
          // no-track text, so a message or blank title set by the receivers stays.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          String time;
          // A position of -1 shows 0:00, and a duration of -1 likewise shows 0:00 as the total.
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Polling starts only while playing; progressUpdater keeps itself going until playback
          // ends.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when the service plays this playlist; the time label
            // follows the drag in any case.
            if (fromUser && (Audio480529.this.audioService != null))
            {
              if (Audio480529.this.isPlayingPlaylist())
                Audio480529.this.audioService.seek(progress);
              Audio480529.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      // Without this screen's playlist in the service, the controls fall back to a disabled bar,
      // zero times, the play button and the no-track title.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // The list is redrawn so its rows match the reset controls.
      RecyclerView.Adapter adapter = this.trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylistState()
  {
    // The manager saves the playlist current in it, so this.playlist is set there before the
    // intent is sent.
    Intent intent = new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.action.SAVE", null, this, Audio480529_PlaylistManager.class);
    intent.putExtra("com.ixsano.nehakakkarsongs.PlaylistManager.extra.FILENAME", "Audio480529_playlist.json");
    Audio480529_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void stopBlink()
  {
    // The label is made visible again so the blink never leaves it hidden; nothing happens until
    // the time view has been looked up.
    if ((this.blinker != null) && (this.timeCurrentView != null))
    {
      ProgressBlinker progressBlinker = this.blinker;
      progressBlinker.handler.removeCallbacks(progressBlinker.task);
      progressBlinker.running = false;
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onTrackClick(int index)
  {
    // Negative indexes are ignored.
    if (index < 0)
      return;
    playTrack(index);
    getEventName();
    getString(R.string.Audio480529_activity_title);
  }

  @Override
  protected final void applyColors(int background, int foreground)
  {
    // -1 leaves the controls' background as it is; the foreground goes to applyThemeColor, where
    // -1 means the theme color.
    if (background != -1)
    {
      this.backgroundColor = background;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.backgroundColor);
    }
    applyThemeColor(foreground);
  }

  @Override
  public final void onTrackMenu(ContextMenu menu, int index)
  {
    // Nothing is added for an invalid index. Each entry's item id carries the track index and its
    // group id the action, which onContextItemSelected reads back.
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
      if (this.ringtoneEnabled && hasPhoneService())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      // Playback of the row: 16 pause and 17 stop while it plays, 15 resume and 17 stop while
      // paused, 14 play otherwise; 18 restart also when a position is stored for it.
      boolean playing = isPlayingPlaylist() && this.playlist.isCurrentIndex(index) && this.audioService.isPlaying();
      boolean paused = isPlayingPlaylist() && this.playlist.isCurrentIndex(index) && this.audioService.isPaused();
      if (playing)
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
      else
        menu.add(paused ? 15 : 14, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
      if (playing || paused)
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
      if (playing || paused || ((item != null) && (this.cacheService != null) && (this.cacheService.getItem(item.url).playbackPosition > 0)))
        menu.add(18, index, 0, R.string.audio_context_menu_restart);
      // Downloads of a cacheable file, by its cache status: 13 cancel while queued or downloading,
      // 19 delete once downloaded, 11 download and play or 12 download otherwise.
      if ((item != null) && item.isCacheable() && (!item.source.isLive()))
      {
        // Without a bound cache service the status counts as NONE, so the download entries appear.
        CacheItem.Status status = this.cacheService != null ? this.cacheService.getItem(item.url).status : CacheItem.Status.NONE;
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
          menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        else if ((this.cacheService != null) && this.cacheService.isDownloaded(item.url))
          menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        else
        {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio480529_activity_title);
  }

  @Override
  protected final boolean isLicensed()
  {
    // The result is computed on the first call and cached in the static state.
    AndromoActivity.LicenseState state = Audio480529.licenseState;
    if (!state.checked)
    {
      state.licensed = !"none".equals("none") || LicenseChecker.check((Activity) this) != null;
      state.checked = true;
    }
    return state.licensed;
  }

  @Override
  protected final void setupContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the return from the write-settings screen. If the right is now granted and a
    // request waits, it goes on to the storage permission step; otherwise the request is dropped.
    // super is called in every case.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingTrackIndex != -1))
          checkStoragePermission(this.pendingType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands this playlist to the service and starts it at the local index, or 0 without a
      // playlist, so the button also switches the service away from another screen's playlist.
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.queueIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.ixsano.nehakakkarsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getIndex() : 0);
          intent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio480529_activity_title);
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // While this playlist plays, the service moves to the previous track; otherwise only the
        // local selection moves and the list redraws, without starting playback.
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        // Same split as previous: the service advances while it plays this playlist, otherwise
        // only the local selection moves.
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between the two modes, with a toast for the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (getRepeatMode())
        {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the track index set in onTrackMenu; -1 marks entries not built there, which
    // go to super.
    int index = menuItem.getItemId();
    if (index == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Track info sets pendingItem before showDialog(3), because onPrepareDialog for the progress
    // dialog starts the fetch for it.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(index);
        if (track != null)
        {
          track.source.isLive();
          this.pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Setting a sound needs the write-settings right first, then the storage permission; each
      // step that must ask the user resumes the next one from its callback.
      case 1:
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermission(1, index);
            return true;
          }
          requestWriteSettingsPermission(1, index);
          return true;
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermission(2, index);
            return true;
          }
          requestWriteSettingsPermission(2, index);
          return true;
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermission(3, index);
            return true;
          }
          requestWriteSettingsPermission(3, index);
          return true;
        }
        break;
      case 4:
        if (this.shareEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(index);
            if (track != null)
            {
              String text = getShareText(track);
              // An empty text falls back to the screen's title in the listening_to string.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLive()))
          {
            // Download and play: the cache service gets a PendingIntent that starts AudioService
            // on this track once the file is ready. It carries the playlist id, the manager's
            // action prefix and a PendingIntent that reloads the saved playlist, so the service
            // can rebuild the playlist when this screen is gone. Each PendingIntent takes its own
            // code from RequestCodes.next, so they are not merged with earlier ones.
            int requestCode = RequestCodes.next();
            Playlist current = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.ixsano.nehakakkarsongs.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYER_TYPE", 0);
            if (current != null)
              playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYLIST_ID", current.id);
            playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio480529_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.TITLE", title);
            Intent loadIntent = Audio480529_PlaylistManager.createLoadIntent(this, "Audio480529_playlist.json");
            playIntent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null)
            {
              if (this.cacheService != null)
              {
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // with the same autoplay data starts the service.
                this.cacheService.download(track.url, false, true, pendingPlay);
              }
              else
              {
                Intent downloadIntent = new Intent("com.ixsano.nehakakkarsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", track.url);
                downloadIntent.putExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getEventName();
              getString(R.string.Audio480529_activity_title);
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isCacheable()) && (!track.source.isLive()))
          {
            if (this.cacheService != null)
            {
              // Plain download: queued without autoplay, directly or through a DOWNLOAD intent.
              this.cacheService.enqueueDownload(track.url);
              return true;
            }
            Intent downloadIntent = new Intent("com.ixsano.nehakakkarsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", track.url);
            downloadIntent.putExtra("com.ixsano.nehakakkarsongs.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem track = this.playlist.getItem(index);
          if (track != null)
          {
            AudioCacheService service = this.cacheService;
            String url = track.url;
            if ((service.cacheMap != null) && (url != null) && (url.length() > 0))
            {
              CacheItem.Status status = service.cacheMap.getStatus(url);
              // The cancel goes to FileDownloader only while the entry is still queued or
              // downloading; the timestamp and the cache file name go along.
              if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
              {
                Intent cancelIntent = new Intent("com.ixsano.nehakakkarsongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", url);
                cancelIntent.putExtra("com.ixsano.nehakakkarsongs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                service.startService(cancelIntent);
                return true;
              }
            }
          }
        }
        break;
      case 14:
      // Play and resume both go through playTrack.
      case 15:
        playTrack(index);
        getEventName();
        getString(R.string.Audio480529_activity_title);
        return true;
      case 16:
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if ((this.audioService != null) && (this.playlist != null)
            && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
        {
          this.audioService.queueIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
            && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
        {
          this.audioService.queueIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      case 18:
        // Restart: on the current track the service seeks to 0 and the stored position is reset;
        // on any other row only the stored position is reset, which needs the cache service.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.queueIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seek(0);
            if (this.cacheService != null)
              this.cacheService.setPlaybackPosition(this.playlist.getUrl(index), 0);
            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setPlaybackPosition(this.playlist.getUrl(index), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(index);
          if (track != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteItem(track.url);
              return true;
            }
            Intent deleteIntent = new Intent("com.ixsano.nehakakkarsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.ixsano.nehakakkarsongs.extra.FROM_URI", track.url);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    // A known group whose preconditions fail still returns true, so the selection is consumed.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.show();
      actionBar.setTitle(R.string.Audio480529_activity_title);
    }
    // The controls are inflated from a ViewStub; NO_ID leaves the inflated root with the id from
    // its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.trackList = (RecyclerView) findViewById(R.id.recycler);
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    // Finds this class in activity_000_classes by full name: an entry Audio480529 matches the
    // package name plus .Audio480529, and no match leaves -1.
    if (this.activityIndex == -1)
    {
      String[] classes = getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String prefix = getPackageName() + ".";
      int found = -1;
      for (int i = 0; i < classes.length; i++)
      {
        if (name.equals(prefix + classes[i]))
        {
          found = i;
          break;
        }
      }
      this.activityIndex = found;
    }
    boolean trackInfoRequested;
    if (savedInstanceState != null)
    {
      // A restored pendingItem counts as a track info request as well.
      trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoRequested;
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        trackInfoRequested = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoRequested = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // When the playlist manager is idle, an expandable playlist is loaded through it and a fixed
    // one is built from the resource arrays at once. When it is busy, its broadcast is awaited
    // instead of starting a second request.
    if (!Audio480529_PlaylistManager.isProcessing(this))
    {
      this.expandable = Playlist.isExpandable(this);
      if (this.expandable)
      {
        this.needRefresh = true;
        // A day at most, and no age limit while track info is showing or requested.
        startPlaylistLoad(!this.showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // The fixed playlist is built from the four resource arrays, with the saved modes as
        // defaults, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio480529/playlist_911378_762574_480529";
        expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
        Resources resources = getResources();
        expander.setTracks(resources.getStringArray(R.array.Audio480529_track_files),
            resources.getStringArray(R.array.Audio480529_track_titles),
            resources.getStringArray(R.array.Audio480529_track_descriptions),
            resources.getStringArray(R.array.Audio480529_track_types));
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleDefault = getShuffleMode();
        expander.repeatDefault = getRepeatMode();
        expander.className = getClass().getName();
        this.playlist = expander.build();
        refreshTrackList();
      }
    }
    else
    {
      if (savedInstanceState == null)
        this.needRefresh = this.expandable = Playlist.isExpandable(this);
      // An expand in progress shows the progress indicator, which stops when PLAYLIST_EXPANDED
      // arrives.
      if (Audio480529_PlaylistManager.isExpanding(this))
        startProgress();
    }
    // The volume keys control playback volume here.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 takes the tint from the toolbar theme.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Managed dialogs: onCreateDialog builds each one once and onPrepareDialog runs on every show;
    // removeDialog(3) discards the progress dialog so the next showDialog(3) builds it anew.
    switch (id)
    {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
        return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            Audio480529.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio480529.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog cancels the fetch, so its listener never opens the
            // info dialog.
            if (Audio480529.this.infoTask != null)
            {
              Audio480529.this.infoTask.cancel(true);
              Audio480529.this.infoTask = null;
              Audio480529.this.pendingItem = null;
              Audio480529.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With showShareAction the share entry is always shown in the action bar with its icon;
    // otherwise it is removed.
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh entry is kept only when needRefresh is set, and a progress request made earlier
    // is started now that the item exists.
    if (this.needRefresh)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        startProgress();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy()
  {
    // The info task is cancelled so it does not post into a destroyed screen; audioService is
    // dropped as well.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the scroll position, then expands the playlist from the resource arrays
        // again.
        saveScrollPosition();
        startPlaylistExpand();
        getEventName();
        getString(R.string.Audio480529_activity_title);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // The share text prefers the service: its now-playing text, unless empty or no-track, plus
        // the url when the item shows it. Without a track there, the local current item is used,
        // and an empty result falls back to the screen title.
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.showsUrl()))
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.url;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getIndex() != -1))
        {
          text = getShareText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false, so super.onOptionsItemSelected also receives these items.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and player state are saved on each pause.
    saveScrollPosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // The sections are filled from the trackInfo fields each time dialog 2 is shown; a missing
      // title shows the no-title text.
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section is shown only when its text is non-empty. GONE hides the heading, the
        // divider and the text together.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the scroll position once the layout has been done.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio480529.this.trackInfoScrollY);
                }
              });
            }
            // With a description shown, the method returns after scheduling the scroll.
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Showing the progress dialog starts the fetch for pendingItem.
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        // Live streams are queried through StreamInfoLoadTask, unless the url equals
        // lastFailedUrl, in which case the dialog opens at once without stream data.
        if (item.source.isLive())
        {
          if (isNotLastFailed(item.url))
          {
            this.pendingItem = item;
            StreamInfoLoadTask streamTask = new StreamInfoLoadTask(new StreamInfoLoadTask.OnStreamInfoListener()
            {
              @Override
              public void onStreamInfoLoaded(ResolvedTrack info)
              {
                Audio480529.this.onTrackInfoReady(item, info);
              }
            });
            this.infoTask = streamTask;
            streamTask.setCallbacks(new Audio480529_StreamInfoCallbacks(this, item));
            streamTask.execute(new String[] { item.url });
            return;
          }
          onTrackInfoReady(item, ResolvedTrack.none());
          return;
        }
        this.pendingItem = item;
        // Listener for file metadata: an empty title falls back to the item's title, null fields
        // become empty strings so their sections are hidden, and the description comes from the
        // item.
        TrackInfoLoadTask.OnMetadataListener listener = new TrackInfoLoadTask.OnMetadataListener()
        {
          @Override
          public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
          {
            Audio480529.this.infoTask = null;
            Audio480529.this.pendingItem = null;
            if (Audio480529.this.handler != null)
            {
              Audio480529.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio480529.this.removeDialog(3);
                  Audio480529.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  Audio480529.this.trackInfoArtist = artist != null ? artist : "";
                  Audio480529.this.trackInfoAlbum = album != null ? album : "";
                  Audio480529.this.trackInfoYear = year != null ? year : "";
                  Audio480529.this.trackInfoShoutcast = "";
                  Audio480529.this.trackInfoDescription = item.description;
                  Audio480529.this.trackInfoScrollY = 0;
                  Audio480529.this.showingTrackInfo = true;
                  Audio480529.this.showDialog(2);
                }
              });
            }
          }
        };
        // Bundled assets are read as a file descriptor from folder/url, or url alone when the
        // folder is empty; openFd throws for a missing asset or one stored compressed.
        if (item.isLocalAsset())
        {
          AssetMetadataLoadTask assetTask = new AssetMetadataLoadTask(listener);
          this.infoTask = assetTask;
          try
          {
            String url = item.url;
            String folder = this.playlist.folder;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // On failure the dialog opens with the item's own title and description.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio480529.this.removeDialog(3);
                  Audio480529.this.fillTrackInfo(item, ResolvedTrack.none());
                  Audio480529.this.trackInfoScrollY = 0;
                  Audio480529.this.showingTrackInfo = true;
                  Audio480529.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is read from its url by RemoteMetadataLoadTask.
        RemoteMetadataLoadTask remoteTask = new RemoteMetadataLoadTask(listener);
        this.infoTask = remoteTask;
        remoteTask.execute(new String[] { item.url });
        return;
      }
      // With no item there is nothing to fetch, so the progress dialog is dismissed.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio480529.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // The submenu items are checked from the saved modes each time the menu is shown.
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // The request code is the menu type from checkStoragePermission. An empty grantResults
        // means the request was cancelled.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every result, including ones passed on to super.
    this.pendingType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.expandable)
    {
      AdManager.resume();
      // On return to the screen an expanded playlist is expanded again, and a saved one is
      // reloaded if older than 24 hours.
      PlaylistStatus status = Audio480529_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys written here are the ones onCreate reads back.
    if (this.pendingItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise
    // none is saved and onCreate falls back to 0.
    if (this.showingTrackInfo && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.expandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binding happens once per start cycle; bindRequested stays set until onStop unbinds.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.ixsano.nehakakkarsongs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixsano.nehakakkarsongs.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      // Started as well as bound, so downloads outlive this screen's unbind in onStop.
      Intent cacheIntent = new Intent("com.ixsano.nehakakkarsongs.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them; each is registered once per start and removed in onStop.
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.broadcast.STATE_CHANGED");
      filter.addAction("com.ixsano.nehakakkarsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixsano.nehakakkarsongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixsano.nehakakkarsongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixsano.nehakakkarsongs.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixsano.nehakakkarsongs.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    // With the service not yet bound this shows the stopped, no-track state; onServiceConnected
    // refreshes again.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving.
    if (this.expandable && (!Audio480529_PlaylistManager.isSaving(this)))
      savePlaylistState();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A bind still connecting, or one that disconnected, is released as well.
    if (this.serviceBound || this.bindRequested)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    // onStart always binds the cache service, so its connection is released whether or not it
    // has connected.
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Views cached in fields are dropped so the next start looks them up again.
    this.titleView = null;
    this.seekBar = null;
    // The progress indicator is collapsed, so a restart begins without it.
    stopProgress();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }
}
