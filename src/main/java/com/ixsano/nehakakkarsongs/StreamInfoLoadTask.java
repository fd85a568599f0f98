/*
 * Fetches a live stream's one-line status page on a background thread and turns it into a
 * ResolvedTrack for the listener. doInBackground builds the status URL from the stream URL, reads
 * only the first line, strips tags and parses seven fields. Any read or parse failure becomes
 * ResolvedTrack.none(). onPostExecute reports that failure to the optional callbacks and then
 * always passes the result on, so setCallbacks must be called before execute for errors to be
 * heard.
 */
package com.ixsano.nehakakkarsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page: "/7.html" at the stream's host and port, one line of current
 * listeners, status (1 online), peak, max, unique listeners, bitrate and song title (which may hold
 * commas).
 */
public class StreamInfoLoadTask extends TrackInfoLoadTask<String>
{
  public interface OnStreamInfoListener { void onStreamInfoLoaded(ResolvedTrack info); }

  private final OnStreamInfoListener listener;
  private MediaCallbacks.Listener callbacks;
  /**
   * Kept by doInBackground so onPostExecute can name the failing stream in onError.
   */
  private String url;

  public StreamInfoLoadTask(OnStreamInfoListener listener)
  {
    // No metadata listener is needed: the base class's onPostExecute, its only user, is overridden
    // here.
    super(null);
    this.listener = listener;
  }

  /** Told onError(url, -1) when the status page can't be read. */
  public void setCallbacks(MediaCallbacks.Listener callbacks)
  {
    this.callbacks = callbacks;
  }

  @Override
  protected Object doInBackground(String... params)
  {
    this.url = params[0];
    try
    {
      URL stream = new URL(this.url);
      // Keeps the stream's protocol, host and port and replaces only the path; a URL with no port
      // gives -1, which URL takes as the protocol's default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      // The server sends its status page only to browsers, other clients get the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      String line;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
      {
        line = reader.readLine();
      }
      finally
      {
        connection.disconnect();
      }
      // The line may come wrapped in HTML tags.
      String[] fields = line.replaceAll("<[^>]*>", "").split(",", 7);
      ResolvedTrack track = new ResolvedTrack();
      track.currentListeners = Integer.parseInt(fields[0].trim());
      track.online = Integer.parseInt(fields[1].trim());
      track.peakListeners = Integer.parseInt(fields[2].trim());
      track.maxListeners = Integer.parseInt(fields[3].trim());
      track.totalListeners = Integer.parseInt(fields[4].trim());
      track.bitrate = Integer.parseInt(fields[5].trim());
      track.title = fields[6].trim();
      return track;
    }
    catch (IOException | RuntimeException e)
    {
      return ResolvedTrack.none();
    }
  }

  @Override
  protected void onPostExecute(Object result)
  {
    // Compares by identity with what none() returns, so only the failure path triggers onError.
    if ((result == ResolvedTrack.none()) && (this.callbacks != null))
      this.callbacks.onError(this.url, -1);
    this.listener.onStreamInfoLoaded((ResolvedTrack) result);
  }
}
