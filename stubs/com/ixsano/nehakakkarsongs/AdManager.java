/*
 * Static ad hooks whose bodies are all empty.
 */
package com.ixsano.nehakakkarsongs;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in for the ad service, which can't be had here: it shows no ad. */
public final class AdManager
{
  private AdManager()
  {
  }

  /** Would fill the layout with a content ad; the stand-in leaves it empty. */
  public static void showContentAd(Activity activity, ViewGroup layout)
  {
  }

  /** Would resume ad loading after the screen returns. */
  public static void resume()
  {
  }
}
