/*
 * Checks the licence gate on launch: without a licence the screen shows the not-licensed toast and
 * finishes, and with one it stays open.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void unlicensedScreenSaysSoAndCloses() throws Exception
  {
    Host.license(false);
    // isFinishing is already true when launch returns, so the check runs during start-up.
    Audio480529 screen = new Host().launch(null).get();
    assertTrue(screen.isFinishing());
    assertEquals(screen.getString(R.string.not_licensed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void licensedScreenOpens() throws Exception
  {
    Host.license(true);
    Audio480529 screen = new Host().launch(null).get();
    assertFalse(screen.isFinishing());
    RecyclerView list = screen.findViewById(R.id.recycler);
    // One row for each of the three bundled tracks.
    assertEquals(3, list.getAdapter().getItemCount());
  }
}
