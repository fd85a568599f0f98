package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: contract only, to be implemented.
public class SetRingtoneService extends IntentService
{
  public SetRingtoneService() { super("SetRingtoneService"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
