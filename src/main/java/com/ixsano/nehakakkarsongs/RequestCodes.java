/*
 * Hands out distinct request codes counting up from 1000; the atomic counter keeps them unique
 * across threads.
 */
package com.ixsano.nehakakkarsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent. */
public final class RequestCodes
{
  private static final AtomicInteger next = new AtomicInteger(1000);

  private RequestCodes()
  {
  }

  public static int next()
  {
    return next.getAndIncrement();
  }
}
