/*
 * Answers network questions through static methods that query the system ConnectivityManager via
 * the shared context. That context must be set before either method is called, or the call throws
 * a NullPointerException.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, as the cache sees it. */
public class NetworkChecker
{
  // The application context, set by AudioCacheService.onCreate.
  static Context context;

  /** True while the active network is connected. */
  public static boolean isOnline()
  {
    NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return (info != null) && info.isConnected();
  }

  /** True when downloads may start on their own: online on a network that is not metered. */
  public static boolean isAllowed()
  {
    // isOnline is checked first, so metering is queried only while a network is connected.
    return isOnline() && !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
  }
}
