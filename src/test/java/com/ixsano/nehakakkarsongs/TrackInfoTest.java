/*
 * Tests the track info dialog opened from a row's context menu. requestInfo builds the menu
 * through a proxy and picks its first entry; info also waits for the dialog, and shown and text
 * read what it displays. Bundled tracks take their tags from metadata registered for the asset's
 * place in the apk. The live track takes its data from a local status page whose reply, delay and
 * request count are set by the fields.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  private Host host;
  private HttpServer server;
  /**
   * Body of the status page; null makes it answer 404 with no body. Volatile because the server
   * thread reads it.
   */
  private volatile String status;
  /**
   * Holds the status page handler; a count of zero lets requests through at once.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * Number of status page requests, counted on the server thread.
   */
  private final AtomicInteger asked = new AtomicInteger();

  @Before
  public void setUp() throws Exception
  {
    Host.license(true);
    this.host = new Host();
    // The device tells bundled files apart by their place in the apk.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
  }

  @After
  public void tearDown()
  {
    // Releases any handler still waiting so stopping the server cannot hang; reset keeps the
    // descriptor transform and metadata out of later tests.
    this.gate.countDown();
    if (this.server != null)
      this.server.stop(0);
    DataSource.reset();
  }

  /** Picks "Track info" from the row's context menu and waits for the info dialog. */
  private Dialog info(Audio480529 screen, int index) throws Exception
  {
    requestInfo(screen, index);
    assertTrue(this.host.await(() -> shown() != null));
    return shown();
  }

  private void requestInfo(Audio480529 screen, int index)
  {
    RoboMenu items = new RoboMenu(screen);
    // Only add calls reach the RoboMenu; every other method returns the proxy itself, so header
    // and chained calls are absorbed.
    ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
        (proxy, method, args) -> method.getName().equals("add") ? method.invoke(items, args) : proxy);
    screen.onTrackMenu(menu, index);
    MenuItem item = items.getItem(0);
    // Group 6 marks the info entry, which must be the first one the screen adds.
    assertEquals(6, item.getGroupId());
    screen.onContextItemSelected(item);
  }

  private static Dialog shown()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The title_text check tells the info dialog apart from other dialogs such as the progress
    // dialog.
    return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null) ? dialog : null;
  }

  /** A section's text, null when it is hidden. */
  private static String text(Dialog dialog, int id)
  {
    TextView view = dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private static void tag(AssetFileDescriptor fd, int key, String value)
  {
    // With the transform from setUp, the key is built from the asset's start offset, so the
    // screen's own read of the same asset finds these tags.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
  }

  @Test
  public void bundledTrackShowsItsTagsAndTheDialogSurvivesRecreate() throws Exception
  {
    AssetFileDescriptor fd = this.host.app.getAssets().openFd("Audio480529/tone_a.wav");
    tag(fd, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
    tag(fd, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    tag(fd, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    ActivityController<Audio480529> controller = this.host.launch(null);
    Dialog dialog = info(controller.get(), 0);
    assertEquals("Sunrise", text(dialog, R.id.title_text));
    assertEquals("The Band", text(dialog, R.id.artist_text));
    // No album tag was added, so that section is hidden; the status section stays hidden for this
    // bundled item.
    assertNull(text(dialog, R.id.album_text));
    assertEquals("2001", text(dialog, R.id.year_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertEquals("A one-second placeholder tone at 440 Hz.", text(dialog, R.id.description_text));

    // After recreate the new instance shows the dialog again with the same tags.
    controller.recreate();
    this.host.settle();
    dialog = shown();
    assertEquals("Sunrise", text(dialog, R.id.title_text));
    assertEquals("2001", text(dialog, R.id.year_text));
    dialog.dismiss();

    // Without tags the track's own title and description are shown.
    dialog = info(controller.get(), 1);
    assertEquals("Tone B", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.artist_text));
    assertNull(text(dialog, R.id.year_text));
    assertEquals("A one-second placeholder tone at 554 Hz.", text(dialog, R.id.description_text));
  }

  @Test
  public void liveStreamShowsItsStatusAndAFailedStatusPageIsNotAskedAgain() throws Exception
  {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The stream URL ends in /stream, yet the info request reaches /7.html on the same host, so
    // the status page path is derived from the stream's.
    this.server.createContext("/7.html", exchange ->
    {
      this.asked.incrementAndGet();
      try
      {
        this.gate.await();
      }
      catch (InterruptedException e)
      {
      }
      byte[] body = this.status == null ? new byte[0] : this.status.getBytes(StandardCharsets.UTF_8);
      // Length -1 sends no body; the status text is sent as UTF-8.
      exchange.sendResponseHeaders(this.status == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    this.server.start();
    String url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
    Audio480529 screen = this.host.launch(null).get();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
    expander.id = "Audio480529/playlist_live";
    expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
    expander.setTracks(new String[] { url }, new String[] { "Radio One" }, new String[] { "All day music" }, new String[] { "live" });
    // The playlist is set directly and announced with the loaded broadcast, after which row 0 is
    // the live item.
    Audio480529_PlaylistManager.setCurrentPlaylist(expander.build());
    LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    this.host.settle();

    // Cancelling the progress dialog while the status page fails shows nothing and records nothing.
    this.gate = new CountDownLatch(1);
    requestInfo(screen, 0);
    TrackInfoLoadTask task = screen.infoTask;
    assertTrue(this.host.await(() -> this.asked.get() == 1));
    // Cancelled while the handler is still held by gate, so the reply arrives only after the
    // cancel.
    ShadowDialog.getLatestDialog().cancel();
    this.host.settle();
    this.gate.countDown();
    assertTrue(this.host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
    this.host.settle();
    assertNull(shown());
    // Although the late reply was a 404, the cancelled task records no failed URL, so a later
    // request still asks the page.
    assertNull(screen.lastFailedUrl);

    // The comma fields give 5 listeners, 1 shown as online, a peak of 9, a maximum of 100, 7 as
    // the "of 7" figure and 128 kbps; everything after the sixth comma is the song, commas
    // included.
    this.status = "<html><body>5,1,9,100,7,128,Song, with a comma</body></html>";
    Dialog dialog = info(screen, 0);
    assertEquals("Radio One\n\nSong, with a comma", text(dialog, R.id.title_text));
    assertEquals("Stream is online\nListeners: 5 of 7\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    assertNull(text(dialog, R.id.artist_text));
    assertEquals("All day music", text(dialog, R.id.description_text));
    dialog.dismiss();

    // A failing status page shows the item's own data, and the stream is not asked again.
    this.status = null;
    // The first failure asks the page and records the URL; the second finds it in lastFailedUrl
    // and skips the request, so the count ends at 3: cancelled, success, one failure.
    for (int i = 0; i < 2; i++)
    {
      dialog = info(screen, 0);
      assertEquals("Radio One", text(dialog, R.id.title_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals("All day music", text(dialog, R.id.description_text));
      dialog.dismiss();
    }
    assertEquals(3, this.asked.get());
    assertEquals(url, screen.lastFailedUrl);
  }
}
