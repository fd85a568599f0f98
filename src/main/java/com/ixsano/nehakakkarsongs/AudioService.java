package com.ixsano.nehakakkarsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: contract only, to be implemented.
public class AudioService extends Service
{
  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  public int queueIndex;

  public static void onPlaylistLoaded(Playlist playlist) {}
  public static void onPlaylistExpanded(Playlist playlist) {}

  public Playlist getPlaylist() { return null; }
  public void setPlaylist(Playlist playlist) {}
  public void setAutoPlay(boolean autoPlay) {}
  public PlaybackState getState() { return PlaybackState.Stopped; }
  public boolean isPlaying() { return false; }
  public boolean isPaused() { return false; }
  public boolean isActive() { return false; }
  public boolean isStreaming() { return false; }
  public boolean hasTrack() { return false; }
  public AudioItem getCurrentItem() { return null; }
  public String getNowPlayingText() { return ""; }
  public int getPosition() { return -1; }
  public int getDuration() { return -1; }
  public void seek(int position) {}
  public void setRepeat(Playlist.RepeatMode mode) {}
  public Playlist.RepeatMode getDefaultRepeat() { return Playlist.RepeatMode.OFF; }
  public Playlist.ShuffleMode getDefaultShuffle() { return Playlist.ShuffleMode.SEQUENTIAL; }
  public String getPlayAction() { return "com.ixsano.nehakakkarsongs.audio.action.PLAY"; }
  public String getPauseAction() { return "com.ixsano.nehakakkarsongs.audio.action.PAUSE"; }
  public String getStopAction() { return "com.ixsano.nehakakkarsongs.audio.action.STOP"; }
  public String getPrevAction() { return "com.ixsano.nehakakkarsongs.audio.action.PREVIOUS"; }
  public String getNextAction() { return "com.ixsano.nehakakkarsongs.audio.action.NEXT"; }

  @Override
  public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
}
