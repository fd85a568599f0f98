/*
 * Check ignores its activity argument and returns null.
 */
package com.ixsano.nehakakkarsongs;

import android.app.Activity;

/**
 * Stand-in for the licence server's client, which can't be had here. It always refuses: check
 * returns no licence, so the screen stays behind its licence check.
 */
public final class LicenseChecker
{
  private LicenseChecker()
  {
  }

  /** The licence granted to this copy, or null when there is none. */
  public static Object check(Activity activity)
  {
    return null;
  }
}
