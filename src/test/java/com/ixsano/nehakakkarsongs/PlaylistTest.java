/*
 * Checks the playlist model and its list screen. The first test scrolls the bundled track list on
 * a short screen and shows that a new screen instance opens at the same first fully visible row.
 * The second builds a playlist from arrays and walks index moves under each repeat and shuffle
 * mode, then round-trips an item through a Parcel.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void listShowsBundledTracksAndComesBackToItsPlace() throws Exception
  {
    Host.license(true);
    Host host = new Host();
    ActivityController<Audio480529> first = host.launch(null);
    RecyclerView list = first.get().findViewById(R.id.recycler);
    String[] titles = { "Tone A", "Tone B", "Tone C" };
    for (int i = 0; i < 3; i++)
    {
      list.scrollToPosition(i);
      // settle lets each scroll be laid out before the holder at that position is read.
      host.settle();
      assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
    }
    int place = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    assertTrue(place > 0);
    shadowOf(first.get()).clickMenuItem(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    first.pause().stop().destroy();
    // Launched with a null bundle, so the matching position below cannot come from a saved
    // instance state.
    ActivityController<Audio480529> again = host.launch(null);
    list = again.get().findViewById(R.id.recycler);
    assertEquals(place, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    again.pause().stop().destroy();
  }

  @Test
  public void advanceFollowsRepeatAndShuffle()
  {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.id = "Audio480529/p";
    expander.setTracks(new String[] { "a.wav", "http://h/b.mp3?x=1", "http://h/live" }, new String[] { "A", "B", "C" }, null,
        new String[] { "asset", "remote", "live" });
    Playlist p = expander.build();
    assertEquals(0, p.getIndex());
    // Only the remote type is cacheable; asset and live items are not.
    assertTrue(p.getItem(1).isCacheable() && !p.getItem(0).isCacheable() && !p.getItem(2).isCacheable());
    assertEquals("b.mp3", AudioItem.baseName(p.getUrl(1)));
    assertNull(p.getItem(3));
    p.setIndex(2);
    // At the last index with repeat off, an automatic advance stops and returns false, while a
    // manual one wraps to 0; previous from 0 wraps back to 2.
    assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
    assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getIndex());
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps an automatic advance on the same index but still lets a manual one move on
    // and wrap.
    assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getIndex());
    assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setIndex(2);
    assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(0, p.getIndex());
    // A shuffled round from the current track plays every track once, then stops with repeat off.
    p.repeatMode = Playlist.RepeatMode.OFF;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.setIndex(1);
    // reshuffle builds a new order from the current index 1; each later automatic step must reach
    // an unplayed index, and next returns false once all three have played.
    p.reshuffle();
    Set<Integer> played = new HashSet<>();
    played.add(p.getIndex());
    while (p.next(Playlist.AdvanceMode.AUTOMATIC))
      assertTrue(played.add(p.getIndex()));
    assertEquals(3, played.size());
    Parcel parcel = Parcel.obtain();
    p.getItem(1).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    // The item read back through CREATOR must equal the one written, so writeToParcel and the
    // reader agree on field order.
    assertEquals(p.getItem(1), AudioItem.CREATOR.createFromParcel(parcel));
  }
}
