/*
 * Runs HTTP downloads as a queued IntentService: each start request is handled in turn on one
 * worker thread, which fetches FROM_URI into TO_PATH and reports through local broadcasts whose
 * extras copy the request. onStartCommand records a CANCEL in cancelTimes on the main thread. The
 * worker then sees it between buffer reads, and at the start of any queued request for that URL
 * whose TIMESTAMP is older or equal. A request not cancelled up front gets a DOWNLOADING
 * broadcast, throttled PROGRESS broadcasts, and then a final outcome broadcast.
 */
package com.ixsano.nehakakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService
{
  private static final String PREFIX = "com.ixsano.nehakakkarsongs.";
  // The time of the last CANCEL by url; requests made up to then are cancelled.
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * A request is cancelled when a CANCEL for the same URL carries a time at or after the request's
   * TIMESTAMP. A request without a TIMESTAMP counts as 0, so any CANCEL for its URL cancels it.
   * For example, a CANCEL at 2000 cancels requests stamped 1500 or 2000 but not one stamped 2500.
   */
  private boolean isCancelled(Intent request)
  {
    Long time = this.cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
    return (time != null) && (time >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L));
  }

  private Intent reply(Intent request, String name)
  {
    // Names the broadcast after the outcome and copies all of the request's extras, so receivers
    // can tell which download it reports.
    return new Intent(PREFIX + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  private void send(Intent intent)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is recorded here, on the main thread, so it reaches the download running on the
    // worker, which checks it between reads. It is still queued, only so the service stops once
    // the queue is done.
    if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
      this.cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request)
  {
    if ((PREFIX + "FileDownloader.action.CANCEL").equals(request.getAction()))
      return;
    // A request cancelled before it starts reports CANCELLED without sending DOWNLOADING and
    // without touching the file.
    if (isCancelled(request))
    {
      send(reply(request, "CANCELLED"));
      return;
    }
    File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
    String outcome = "DOWNLOADED";
    String message = null;
    HttpURLConnection connection = null;
    // Becomes true only once the output file has been opened, so a failure deletes only a file
    // that this request created or truncated.
    boolean written = false;
    send(reply(request, "DOWNLOADING"));
    try
    {
      connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
      String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      // Any status other than 200 is thrown as an IOException. It therefore ends as ERROR, or as
      // CANCELLED if a cancel arrived in the meantime.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException(getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage()));
      String type = connection.getContentType();
      // Only the media type before any parameters is compared, lowercased. For example,
      // "Audio/MPEG; charset=x" becomes "audio/mpeg".
      String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
      ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
      if ((unacceptable != null) && unacceptable.contains(mimeType))
        throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
      // getContentLength gives -1 when the server sends no length, and that -1 is passed on as
      // TOTAL_BYTES.
      long total = connection.getContentLength();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      written = true;
      try
      {
        byte[] buffer = new byte[8192];
        long done = 0L;
        long lastProgress = 0L;
        // The loop stops at end of stream, or as soon as a cancel for this request is seen after a
        // read. The bytes of that last read are then not written.
        for (int n; ((n = in.read(buffer)) >= 0) && !isCancelled(request); )
        {
          out.write(buffer, 0, n);
          done += n;
          // At most four progress updates a second.
          if (System.currentTimeMillis() - lastProgress >= 250L)
          {
            lastProgress = System.currentTimeMillis();
            send(reply(request, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
          }
        }
      }
      finally
      {
        // Closing in finally releases both streams even when a write throws. A loop stopped by a
        // cancel ends normally, so the outcome is decided just below.
        out.close();
        in.close();
      }
      if (isCancelled(request))
        outcome = "CANCELLED";
    }
    catch (IOException e)
    {
      // A failure that happens after a cancel is reported as CANCELLED, and the message is then
      // not sent.
      outcome = isCancelled(request) ? "CANCELLED" : "ERROR";
      message = e.getMessage();
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
    // A partial file is not kept.
    if (written && !"DOWNLOADED".equals(outcome))
      file.delete();
    Intent result = reply(request, outcome);
    // Only ERROR carries ERROR_MESSAGE, and it is null when the exception had no message.
    if ("ERROR".equals(outcome))
      result.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
    send(result);
  }
}
