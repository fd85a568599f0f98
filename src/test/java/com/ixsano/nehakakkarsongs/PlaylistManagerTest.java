/*
 * Drives the playlist manager service through intents and checks both its broadcasts and the
 * status it stores. listen registers one receiver that appends every manager broadcast to heard.
 * run starts an intent, waits for a named broadcast newer than the call, and returns the recorded
 * status. load builds the LOAD intent. listen must run first, since it creates host. One test
 * follows refresh, save, load, expand and the failing loads; the other expands remote lists,
 * cancels a slow expansion and cancels a blocked load.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Prefix of the manager's action and broadcast names; X below prefixes the extra keys, and the
   * two prefixes have different forms.
   */
  private static final String P = "com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.";
  private static final String X = "com.ixsano.nehakakkarsongs.PlaylistManager.extra.";
  /**
   * Every broadcast received, in arrival order; run and the pipe check look only past the length
   * it had before their start.
   */
  private final List<Intent> heard = new ArrayList<>();
  private Host host;

  private void listen() throws Exception
  {
    Host.license(true);
    this.host = new Host();
    IntentFilter filter = new IntentFilter();
    for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" "))
      filter.addAction(P + "broadcast." + action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent) { heard.add(intent); }
    }, filter);
  }

  private String run(Intent intent, String action) throws Exception
  {
    // Counting from the size before the start means an identical broadcast from an earlier step
    // cannot end this wait.
    int before = heard.size();
    if (intent != null)
      host.app.startService(intent);
    assertTrue(host.await(() -> heard.stream().skip(before).anyMatch(i -> i.getAction().equals(P + "broadcast." + action))));
    // The status is read only after the awaited broadcast, so it reflects the request just
    // handled, e.g. FRESH for a successful load.
    return Audio480529_PlaylistManager.readStatus(host.app).name();
  }

  private Intent load(String file, long maxAge)
  {
    return new Intent(P + "action.LOAD", null, host.app, Audio480529_PlaylistManager.class).putExtra(X + "FILENAME", file)
        .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  private void write(String name, String text) throws Exception
  {
    try (FileOutputStream out = host.app.openFileOutput(name, 0))
    {
      out.write(text.getBytes());
    }
  }

  @Test
  public void refreshExpandsAndSavesThenLoadsBack() throws Exception
  {
    listen();
    Bundle state = new Bundle();
    state.putBoolean("NeedRefreshAction", true);
    ActivityController<Audio480529> screen = host.launch(state);
    shadowOf(screen.get()).clickMenuItem(R.id.refresh);
    assertNotNull(screen.get().findViewById(R.id.refresh_progress));
    // A null intent starts nothing: the save comes from the refresh click above, and the progress
    // view must be gone once the save is reported.
    assertEquals("SAVED", run(null, "PLAYLIST_SAVED"));
    assertNull(screen.get().findViewById(R.id.refresh_progress));
    screen.pause().stop().destroy();
    // The file the refresh saved is young enough for a 60000 ms limit, so it loads as FRESH with
    // the three bundled titles.
    assertEquals("FRESH", run(load("Audio480529_playlist.json", 60000), "PLAYLIST_LOADED"));
    Playlist loaded = Audio480529_PlaylistManager.getCurrentPlaylist();
    assertEquals("[Tone A, Tone B, Tone C]", loaded.titles.toString());
    assertEquals("Audio480529", loaded.folder);
    // With no screen, the service that holds the playlist still gets the expanded one.
    AudioService audio = host.service(AudioService.class);
    audio.setPlaylist(loaded);
    run(new Intent(P + "action.EXPAND", null, host.app, Audio480529_PlaylistManager.class)
        .putExtra(X + "FILES_RES_ID", R.array.Audio480529_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio480529_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio480529_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio480529_track_types), "PLAYLIST_EXPANDED");
    // settle lets the expand broadcast reach the service; assertSame then demands the very
    // instance the manager holds, not an equal copy.
    host.settle();
    assertSame(Audio480529_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
    // A saved time of 1 puts this file far beyond the 60000 ms limit, so it reports STALE instead
    // of loading.
    write("old.json", "{\"savedTime\":1}");
    assertEquals("STALE", run(load("old.json", 60000), "PLAYLIST_NOT_LOADED"));
    assertEquals("NOT_FOUND", run(load("missing.json", 0), "PLAYLIST_NOT_LOADED"));
    // Truncated JSON fails to parse and yields ERROR_LOADING, just as an absent file yields
    // NOT_FOUND.
    write("bad.json", "{\"tracks\":");
    assertEquals("ERROR_LOADING", run(load("bad.json", 0), "PLAYLIST_NOT_LOADED"));
  }

  @Test
  public void remotePlaylistExpandsAndCancelsStop() throws Exception
  {
    listen();
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Any path ending in .m3u gets status 200 with the same list, and other paths get 404;
    // /slow.m3u first signals asked and then blocks until answer is released.
    server.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().equals("/slow.m3u"))
      {
        asked.countDown();
        try { answer.await(); } catch (InterruptedException e) { }
      }
      // The EXTINF line titles the next entry "One", the relative /one.mp3 is resolved against the
      // server base, the comment and blank lines add nothing, and the untitled absolute entry
      // takes its base name, giving [Tone A, One, two.mp3] with the bundled asset first.
      byte[] body = "#EXTM3U\n#EXTINF:60,One\n/one.mp3\n# note\n\nhttp://127.0.0.1/two.mp3\n".getBytes();
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".m3u") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try
    {
      String[] none = { "", "" };
      Playlist p = new Playlist.Expander("Audio480529/p", "p").expand(new String[] { "tone_a.wav", base + "/list.m3u" },
          new String[] { "Tone A", "List" }, none, new String[] { "asset", "playlist" }).build();
      assertEquals("[Tone A, One, two.mp3]", p.titles.toString());
      assertEquals(base + "/one.mp3", p.getUrl(1));
      // /gone answers 404, and a list whose only entry fails to expand builds to null.
      assertNull(new Playlist.Expander("Audio480529/p", "p").expand(new String[] { base + "/gone" }, none, none,
          new String[] { "playlist" }).build());
      Playlist.Expander slow = new Playlist.Expander("Audio480529/p", "p");
      // expand runs on its own thread so the test can cancel while the HTTP read is held in the
      // handler.
      Thread expanding = new Thread(() -> slow.expand(new String[] { base + "/slow.m3u", "tone_a.wav" }, none, none,
          new String[] { "playlist", "asset" }));
      expanding.start();
      // Waiting for asked guarantees the request is in flight when cancel runs; answer is released
      // only afterwards, and build then gives null although an asset entry remained.
      asked.await();
      slow.cancel();
      answer.countDown();
      expanding.join();
      assertEquals(Playlist.Expander.State.CANCELLED, slow.state);
      assertNull(slow.build());
    }
    finally
    {
      // Released again here so that a failed assertion never leaves the handler blocked when the
      // server stops; an extra countDown has no effect.
      answer.countDown();
      server.stop(0);
    }
    // A load still reading (a pipe) when CANCEL comes reports CANCELLED_LOADING.
    File pipe = new File(host.app.getFilesDir(), "pipe.json");
    // The files directory may not exist yet, and mkfifo needs both it and that tool on the machine
    // running the test.
    pipe.getParentFile().mkdirs();
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    int before = heard.size();
    // Opening a named pipe for reading blocks until a writer opens it, so the LOAD is still
    // reading when CANCEL arrives.
    host.app.startService(load("pipe.json", 0));
    host.app.startService(new Intent(P + "action.CANCEL", null, host.app, Audio480529_PlaylistManager.class));
    // pump lets both start commands be handled before the writer opens the pipe and frees the
    // read.
    host.pump();
    try (FileOutputStream out = new FileOutputStream(pipe))
    {
      out.write("{\"savedTime\":1}".getBytes());
    }
    assertTrue(host.await(() -> heard.size() > before));
    // The first broadcast after the two starts must carry CANCELLED_LOADING in its STATUS extra,
    // even though the data written is valid.
    assertEquals("CANCELLED_LOADING", heard.get(before).getStringExtra(X + "STATUS"));
  }
}
