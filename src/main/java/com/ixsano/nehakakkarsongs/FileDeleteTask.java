package com.ixsano.nehakakkarsongs;

import android.os.AsyncTask;

// SKELETON: contract only, to be implemented.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface FileDeleteCallback { void onDeletionComplete(boolean success); }

  public FileDeleteTask(FileDeleteCallback callback) {}

  @Override protected Boolean doInBackground(String... paths) { return false; }
}
