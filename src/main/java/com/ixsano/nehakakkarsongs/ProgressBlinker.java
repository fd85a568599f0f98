/*
 * Builds a self-repeating main-thread runnable. Once task is posted to handler, each run calls the
 * step and then posts itself again after delay.
 */
package com.ixsano.nehakakkarsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step every delay milliseconds while running; the screen starts and stops it. */
public class ProgressBlinker
{
  final Handler handler = new Handler(Looper.getMainLooper());
  final long delay = 500L;
  boolean running;
  final Runnable task;

  public ProgressBlinker(final Runnable step)
  {
    this.task = new Runnable()
    {
      @Override
      public void run()
      {
        step.run();
        handler.postDelayed(this, delay);
      }
    };
  }
}
