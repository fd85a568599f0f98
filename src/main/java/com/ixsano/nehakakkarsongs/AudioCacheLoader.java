package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: contract only, to be implemented.
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader() { super("AudioCacheLoader"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
