/*
 * Reads the user's playback choice from the default shared preferences.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /** The player type the user chose, STREAM by default. */
  public static PlayerType getPlayerType(Context context)
  {
    // A stored name that is not a PlayerType constant makes valueOf throw
    // IllegalArgumentException.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
  }
}
