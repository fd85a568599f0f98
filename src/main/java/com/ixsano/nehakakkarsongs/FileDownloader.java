package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: contract only, to be implemented.
public class FileDownloader extends IntentService
{
  public FileDownloader() { super("FileDownloader"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
