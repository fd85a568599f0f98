/*
 * Drives the player through the screen's views and menus, as a user would. Every tone lasts
 * Host.TRACK_MILLIS unless a test sets another length. Each action is followed by Host.settle, so
 * the service's commands and main-thread updates have landed before the asserts. Rows 0, 1 and 2
 * play Tone A, B and C, which the asserted titles rely on.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
  private Host host;
  private Audio480529 screen;

  @Before
  public void open() throws Exception
  {
    // Makes the licence check report a licensed copy before the screen opens.
    Host.license(true);
    this.host = new Host();
    this.screen = this.host.launch(null).get();
  }

  private String text(int id) { return ((TextView) this.screen.findViewById(id)).getText().toString(); }
  private int shown(int id) { return this.screen.findViewById(id).getVisibility(); }

  private void tap(int id) throws Exception
  {
    this.screen.findViewById(id).performClick();
    this.host.settle();
  }

  private void play(int row) throws Exception
  {
    ((RecyclerView) this.screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    this.host.settle();
  }

  private void idle(int millis) throws Exception
  {
    // Advances the fake clock, firing the player's completions and the screen's timers that fall
    // due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    this.host.settle();
  }

  @Test
  public void rowAndButtonsDrivePlayback() throws Exception
  {
    play(1);
    assertEquals("Tone B", text(R.id.track_title));
    // The total time of a 1000 ms tone.
    assertEquals("0:01", text(R.id.time_total));
    assertEquals(View.VISIBLE, shown(R.id.pause));
    // 400 ms in, so the resume check below can expect the position to be kept.
    idle(400);
    tap(R.id.pause);
    assertEquals(View.VISIBLE, shown(R.id.play));
    idle(500);
    assertEquals(View.INVISIBLE, shown(R.id.time_current));
    tap(R.id.play);
    AudioService service = this.host.service(AudioService.class);
    // Resuming continues from the 400 ms reached before the pause instead of starting over.
    assertTrue(service.isPlaying() && (service.getPosition() >= 400));
    assertEquals(View.VISIBLE, shown(R.id.time_current));
    tap(R.id.next);
    assertEquals("Tone C", text(R.id.track_title));
    tap(R.id.prev);
    assertEquals("Tone B", text(R.id.track_title));
    tap(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // Stopping resets the shown time to zero.
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, shown(R.id.play));
    tap(R.id.play);
    assertEquals("Tone B", text(R.id.track_title));
    shadowOf(this.screen).clickMenuItem(R.id.stop);
    this.host.settle();
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }

  @Test
  public void timeRunsAndSeekMovesPlayback() throws Exception
  {
    // Five-second tracks, so a seek to 3000 stays inside the track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    play(0);
    idle(1000);
    assertEquals("0:01", text(R.id.time_current));
    SeekBar bar = this.screen.findViewById(R.id.seekbar);
    // fromUser true marks a drag by the user, the case in which the listener seeks.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
    this.host.settle();
    assertEquals(3000, bar.getProgress());
    assertTrue(this.host.service(AudioService.class).getPosition() >= 3000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void repeatAndShuffleDecideTheNextTrackAndPersist() throws Exception
  {
    AudioService service = this.host.service(AudioService.class);
    // The first tap repeats the current track: after its second ends, Tone A is still playing.
    tap(R.id.indicator_repeat);
    play(0);
    idle(1000);
    assertEquals("Tone A", text(R.id.track_title));
    assertTrue(service.isPlaying());
    // The second tap repeats the whole list: after Tone C, playback wraps to Tone A.
    tap(R.id.indicator_repeat);
    play(2);
    idle(1000);
    assertEquals("Tone A", text(R.id.track_title));
    shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_off);
    play(2);
    idle(1000);
    // With repeat off, playback stops when the last row ends.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    tap(R.id.indicator_shuffle);
    // Starts on the first track of the shuffle order, so the run covers the whole order.
    play(service.getPlaylist().shuffledTracks.get(0));
    List<String> played = new ArrayList<>();
    // Runs at most five one-second rounds. With repeat off, play stops after the last shuffled
    // track, so three distinct titles mean each track played once.
    for (int i = 0; service.hasTrack() && (i < 5); i++)
    {
      played.add(service.getNowPlayingText());
      idle(1000);
    }
    assertEquals(3, played.size());
    assertEquals(3, new HashSet<>(played).size());
    shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_all);
    // A new Host and screen read the modes back, so the modes must have been saved.
    Audio480529 again = new Host().launch(null).get();
    Menu menu = shadowOf(again).getOptionsMenu();
    again.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void shareSendsThePlayingTrack() throws Exception
  {
    play(1);
    shadowOf(this.screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(this.screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
    RoboMenuItem row = new RoboMenuItem(2);
    // Group 4 shares the row named by the item id, here 2, which is Tone C, not the track playing.
    row.setGroupId(4);
    this.screen.onContextItemSelected(row);
    assertEquals("Listening to Tone C", shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }
}
