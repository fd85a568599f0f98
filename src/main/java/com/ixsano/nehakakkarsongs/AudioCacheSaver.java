package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: contract only, to be implemented.
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver() { super("AudioCacheSaver"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
