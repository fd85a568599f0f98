/*
 * Drives AudioService directly through onStartCommand, with Host standing in for the device. One
 * test checks that a play request for a playlist the service doesn't hold first fires the
 * request's load intent, then waits for that playlist's id before playing. The other checks that
 * playback failures, both late and immediate, broadcast an error and leave the service stopped.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  /**
   * Matches the PLAYLIST_ID extra of the first test, so only the onPlaylistLoaded call carrying
   * this id starts playback.
   */
  private static final String ID = "Audio480529/playlist_911378_762574_480529";
  private final Host host = new Host();
  private final AudioService service = this.host.service(AudioService.class);

  /**
   * Builds two tracks titled A and B. Index 0 is always the tone_a.wav asset and index 1 takes the
   * given file and type, so the tests play index 1.
   */
  private Playlist playlist(String id, String file, String type)
  {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.host.app);
    expander.id = id;
    expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
    expander.setTracks(new String[] { "tone_a.wav", file }, new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", type });
    return expander.build();
  }

  private void play(int index) throws Exception
  {
    // Sent with startId 1 and no flags, like a first delivery; settle then runs whatever the
    // command posted or started.
    this.service.onStartCommand(new Intent(this.service.getPlayAction()).putExtra("com.ixsano.nehakakkarsongs.extra.TRACK_INDEX", index), 0, 1);
    this.host.settle();
  }

  @Test
  public void playOfAnUnheldPlaylistLoadsItFirst() throws Exception
  {
    Intent load = Audio480529_PlaylistManager.createLoadIntent(this.host.app, "Audio480529_playlist.json");
    Intent intent = new Intent(this.service.getPlayAction()).putExtra("com.ixsano.nehakakkarsongs.extra.TRACK_INDEX", 1)
        .putExtra("com.ixsano.nehakakkarsongs.extra.PLAYLIST_ID", ID)
        .putExtra("com.ixsano.nehakakkarsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.host.app, 0, load, 0));
    this.service.onStartCommand(intent, 0, 1);
    // The service fires the PendingIntent, which Robolectric records as a started service instead
    // of running it.
    assertEquals(load.getAction(), shadowOf(this.host.app).getNextStartedService().getAction());
    AudioService.onPlaylistLoaded(playlist("Other/list", "tone_b.wav", "asset"));
    this.host.settle();
    // A playlist with another id is ignored, so nothing becomes current.
    assertNull(this.service.getCurrentItem());
    AudioService.onPlaylistLoaded(playlist(ID, "tone_b.wav", "asset"));
    this.host.settle();
    assertEquals("B", this.service.getNowPlayingText());
    assertEquals(AudioService.PlaybackState.Playing, this.service.getState());
  }

  @Test
  public void unplayableSourcesReportAnError() throws Exception
  {
    final List<String> errors = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        errors.add(intent.getStringExtra("com.ixsano.nehakakkarsongs.extra.ERROR_MESSAGE"));
      }
    }, filter);
    String url = "http://127.0.0.1/stream";
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
    info.scheduleErrorAtOffset(100, 1, 0);
    // Only the stream URL gets an error 100 ms in (what 1, extra 0); every other source plays a
    // full second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(url)) ? info : new ShadowMediaPlayer.MediaInfo(1000, 0));
    this.service.setPlaylist(playlist(ID, url, "live"));
    play(1);
    assertEquals(AudioService.PlaybackState.Playing, this.service.getState());
    // 200 ms passes the 100 ms error offset, so the error has fired before the asserts below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("Unable to play B", errors.get(0));
    assertEquals(AudioService.PlaybackState.Stopped, this.service.getState());
    this.service.setPlaylist(playlist(ID, "missing.wav", "asset"));
    // missing.wav fails before playing, so the second error arrives without any idling.
    play(1);
    assertEquals(2, errors.size());
    assertEquals(AudioService.PlaybackState.Stopped, this.service.getState());
  }
}
