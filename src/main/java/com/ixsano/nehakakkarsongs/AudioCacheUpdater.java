package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: contract only, to be implemented.
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater() { super("AudioCacheUpdater"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
