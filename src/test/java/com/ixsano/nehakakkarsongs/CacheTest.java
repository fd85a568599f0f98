/*
 * Tests the download cache end to end. A local HTTP server serves a song and an HTML page, and the
 * screen's row menu starts, cancels, restarts and deletes downloads. The asserts follow the cache
 * service, its notification, the files on external storage and the cache file on disk. The song's
 * second half is held back a byte at a time until a test opens the gate, so progress can be seen
 * mid-download. Static cache state outlives a test in this process, so setUp clears it with
 * newProcess before building a Host.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
  /**
   * 64 KiB of zeros; the finished file must have exactly this length.
   */
  private static final byte[] SONG = new byte[64 * 1024];
  private Host host;
  private HttpServer server;
  // Until it opens, the song's second half comes a byte at a time.
  private final CountDownLatch gate = new CountDownLatch(1);

  @Before
  public void setUp() throws Exception
  {
    Host.license(true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    newProcess();
    this.host = new Host();
    // Port 0 takes any free port, which url reads back.
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A thread pool serves requests in parallel, so one held-back response can't stall the next
    // request.
    this.server.setExecutor(Executors.newCachedThreadPool());
    this.server.createContext("/song.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      OutputStream out = exchange.getResponseBody();
      // Half the song goes out at once, so progress above zero shows quickly.
      int sent = SONG.length / 2;
      out.write(SONG, 0, sent);
      // The loop stops one byte short, so the final write always sends at least one byte. Holding
      // back the whole half at 20 ms a byte would take over ten minutes, so each test opens the
      // gate or ends first.
      for (; (this.gate.getCount() > 0) && (sent < SONG.length - 1); sent++)
      {
        out.write(SONG, sent, 1);
        out.flush();
        try
        {
          Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
        }
      }
      out.write(SONG, sent, SONG.length - sent);
      exchange.close();
    });
    this.server.createContext("/page.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // A length of 0 asks HttpServer for chunked encoding. The body closes empty, so only the
      // content type matters here.
      exchange.sendResponseHeaders(200, 0);
      exchange.close();
    });
    this.server.start();
  }

  @After
  public void tearDown()
  {
    // Opening the gate first lets a handler that is still sending finish its loop.
    this.gate.countDown();
    this.server.stop(0);
  }

  /** What a new process starts without: the static cache registry outlives a test here (the Host drops the receivers). */
  private static void newProcess()
  {
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
  }

  /** Hands the screen a playlist of remote files, as the playlist manager does. */
  private static void hand(Host host, String url) throws Exception
  {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
    expander.id = "Audio480529/playlist_911378_762574_480529";
    expander.setTracks(new String[] { url }, new String[] { "Song" }, null, new String[] { "remote" });
    Audio480529_PlaylistManager.setCurrentPlaylist(expander.build());
    // The screen listens for this broadcast to pick up the current playlist; settle lets it
    // rebuild its rows.
    LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.ixsano.nehakakkarsongs.Audio480529.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.settle();
  }

  /** The row menu's item of the group; null when the menu has none. */
  private static MenuItem item(Audio480529 screen, int group)
  {
    RoboMenu items = new RoboMenu(screen);
    // The proxy forwards only add calls to the RoboMenu, which keeps the items. Every other call
    // returns the proxy itself, so chained setters go nowhere.
    ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
        (proxy, method, args) -> method.getName().equals("add") ? method.invoke(items, args) : proxy);
    // Builds the menu for row 0, the only track that hand provides.
    screen.onTrackMenu(menu, 0);
    for (int i = 0; i < items.size(); i++)
    {
      if (items.getItem(i).getGroupId() == group)
        return items.getItem(i);
    }
    return null;
  }

  /** Picks the row menu's item of the group; false when the menu has none. */
  private static boolean pick(Audio480529 screen, int group)
  {
    MenuItem item = item(screen, group);
    // The item is selected through the screen's own handler, whose return value says whether the
    // screen acted.
    return (item != null) && screen.onContextItemSelected(item);
  }

  /** The download notification's progress; -1 when none shows. */
  private int progress()
  {
    Notification notification = shadowOf(this.host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    // EXTRA_PROGRESS reads 0 when no progress is set, so callers wait for a value above 0.
    return notification == null ? -1 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
  }

  private static Object field(Object owner, String name)
  {
    try
    {
      // getDeclaredField sees only fields of the exact runtime class, not inherited ones.
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  private static boolean synced(Audio480529 screen)
  {
    // Requires FINISHED, so a sync task that is still pending or running doesn't count.
    return ((AsyncTask<?, ?, ?>) field(screen, "cacheSyncTask")).getStatus() == AsyncTask.Status.FINISHED;
  }

  private boolean saved(String file, String url)
  {
    try
    {
      // Reads the file as stored, so this proves the entry was persisted, not just held in memory;
      // a missing or unreadable file counts as not saved.
      return AudioCacheLoader.load(this.host.app, file).isDownloaded(url);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Test
  public void downloadAndPlayShowsProgressKeepsTheFileAndPlaysThenDeleteRemovesIt() throws Exception
  {
    String song = url("/song.mp3");
    Audio480529 screen = this.host.launch(null).get();
    hand(this.host, song);
    AudioCacheService cache = this.host.service(AudioCacheService.class);
    AudioService audio = this.host.service(AudioService.class);
    // Group 11 downloads and plays; with the gate shut, the download stays partway.
    assertTrue(pick(screen, 11));
    assertTrue(this.host.await(() -> progress() > 0));
    assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(song).status);
    this.gate.countDown();
    // With the gate open the rest arrives; only then does playback start and the entry reach disk.
    assertTrue(this.host.await(() -> audio.isPlaying() && saved("audio_cache.dat", song)));
    assertEquals(song, audio.getCurrentItem().url);
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
    File file = new File(cache.getFilePath(song));
    // The full 65536 bytes, not just the first half.
    assertEquals(SONG.length, file.length());
    assertEquals(new File(screen.getExternalFilesDir(null), "audio"), file.getParentFile());
    // The notification is removed once the download finishes.
    assertEquals(-1, progress());
    // The kept copy plays, so the list's sync marks the entry PLAYING, not STREAMING.
    assertEquals(DataSource.toDataSource(file.getPath()), shadowOf((MediaPlayer) field(audio, "player")).getDataSource());
    hand(this.host, song);
    assertTrue(this.host.await(() -> synced(screen)));
    assertEquals(CacheItem.Status.PLAYING, cache.getItem(song).status);
    // A download of a kept copy starts nothing and leaves no notification.
    assertTrue(cache.enqueueDownload(song));
    assertEquals(-1, progress());

    // Group 19 deletes the kept file and clears its downloaded mark.
    assertTrue(pick(screen, 19));
    assertTrue(this.host.await(() -> !file.exists() && !cache.isDownloaded(song)));
  }

  @Test
  public void cancelStopsARunningDownloadAndRestartClearsThePosition() throws Exception
  {
    String song = url("/song.mp3");
    Audio480529 screen = this.host.launch(null).get();
    hand(this.host, song);
    AudioCacheService cache = this.host.service(AudioCacheService.class);
    // Group 12 downloads without playing.
    assertTrue(pick(screen, 12));
    assertTrue(this.host.await(() -> progress() > 0));
    // Group 13 cancels while the gate still holds back the second half.
    assertTrue(pick(screen, 13));
    assertTrue(this.host.await(() -> cache.getItem(song).status == CacheItem.Status.CANCELLED));
    // The partial file is removed, leaving the cache folder empty.
    assertEquals(0, new File(AudioCacheMap.folder).list().length);
    assertEquals(-1, progress());

    cache.setPlaybackPosition(song, 500);
    // Group 18 restarts, which resets the saved position from 500 to 0.
    assertTrue(pick(screen, 18));
    assertEquals(0, cache.getItem(song).playbackPosition);
  }

  @Test
  public void aDownloadOutlivesItsScreenAndEntriesComeBackAfterARestartAndAGoneFileLosesItsDownload() throws Exception
  {
    String song = url("/song.mp3");
    // An older per-screen cache file is merged into the shared one and deleted.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setDownloaded("http://old/a.mp3", true);
    AudioCacheSaver.save(this.host.app, "Audio480529_cache.dat", old);
    ActivityController<Audio480529> first = this.host.launch(null);
    hand(this.host, song);
    assertTrue(pick(first.get(), 12));
    assertTrue(this.host.await(() -> progress() > 0));
    // The screen is destroyed before the download can finish, so the service alone must complete
    // it.
    first.pause().stop().destroy();
    this.gate.countDown();
    // Checks both the finished download in the shared file and the removal of the old file, which
    // shows the merge ran.
    assertTrue(this.host.await(() -> saved("audio_cache.dat", song) && !this.host.app.getFileStreamPath("Audio480529_cache.dat").exists()));
    ActivityController<Audio480529> again = this.host.launch(null);
    hand(this.host, song);
    // The delete item appears only for a downloaded row, so the new screen sees the finished
    // download.
    assertNotNull(item(again.get(), 19));

    again.pause().stop().destroy();
    // Cleared static state and a new Host act as a restarted process, so entries must come back
    // from disk.
    newProcess();
    this.host = new Host();
    Audio480529 screen = this.host.launch(null).get();
    AudioCacheService cache = this.host.service(AudioCacheService.class);
    assertTrue(this.host.await(() -> cache.isDownloaded(song) && cache.isDownloaded("http://old/a.mp3")));
    hand(this.host, song);
    assertTrue(this.host.await(() -> synced(screen)));
    assertTrue(cache.isDownloaded(song));
    // Deletes the file behind the cache's back; the next sync must notice and drop the downloaded
    // mark.
    assertTrue(new File(cache.getFilePath(song)).delete());
    hand(this.host, song);
    assertTrue(this.host.await(() -> !cache.isDownloaded(song)));

    // A download requested for another cache file is recorded in that file.
    this.host.app.startService(new Intent("com.ixsano.nehakakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.host.app, AudioCacheUpdater.class)
        .putExtra("com.ixsano.nehakakkarsongs.extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra("com.ixsano.nehakakkarsongs.extra.KEY", song)
        .putExtra("com.ixsano.nehakakkarsongs.extra.PATH", "/x/b.mp3"));
    assertTrue(this.host.await(() -> saved("other.dat", song)));
  }

  @Test
  public void htmlEndsInErrorAndOfflineStartsNoDownload() throws Exception
  {
    AudioCacheService cache = this.host.service(AudioCacheService.class);
    String page = url("/page.mp3");
    // The request is accepted, and then the HTML content type fails it without leaving a file.
    assertTrue(cache.enqueueDownload(page));
    assertTrue(this.host.await(() -> cache.getItem(page).status == CacheItem.Status.ERROR));
    assertFalse(new File(cache.getFilePath(page)).exists());

    // With no active network, enqueueDownload refuses and no service is started.
    shadowOf(this.host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(cache.enqueueDownload(url("/song.mp3")));
    assertNull(shadowOf(this.host.app).peekNextStartedService());
    assertEquals(-1, progress());
  }
}
