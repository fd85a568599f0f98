/*
 * Tests setting a track as a phone sound. row builds a context menu item whose group picks the
 * sound type (1 ringtone, 2 notification, 3 alarm) and whose id picks the track. canWrite sets the
 * settings-write grant, and copied finds the copied file through the media store row of the type's
 * default sound. The first test walks both permission grants to a set notification sound, the
 * second shows each refusal starting nothing, and the third starts the service directly for a
 * remote alarm download and a failing one.
 */
package com.ixsano.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  /**
   * Storage permission the screen requests once settings writing is granted.
   */
  private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

  private static RoboMenuItem row(int group, int index)
  {
    // The index becomes the item id, which picks the track row; id 0 in the first test gives Tone
    // A.
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    return item;
  }

  // WRITE_SETTINGS is an app op: Settings.System.canWrite reads its mode.
  private static void canWrite(Context context, int mode)
  {
    shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
  }

  private static Uri sound(Context context, int type)
  {
    return RingtoneManager.getActualDefaultRingtoneUri(context, type);
  }

  // The file of the default sound of a type, whose media store row has the title and the type's flag.
  private static File copied(Context context, int type, String title)
  {
    // The type's default URI leads to one media store row, whose DATA column holds the path of the
    // copied file.
    try (Cursor row = context.getContentResolver().query(sound(context, type), null, null, null, null))
    {
      assertTrue(row.moveToFirst());
      assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
      // Type 2 is RingtoneManager.TYPE_NOTIFICATION; every other type used here is checked against
      // the alarm flag.
      assertEquals(1, row.getInt(row.getColumnIndexOrThrow(type == 2 ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM)));
      return new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
    }
  }

  @Test
  public void rowMenuSetsNotificationSoundAfterBothPermissions() throws Exception
  {
    Host.license(true);
    Host host = new Host();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Settings writing starts refused, so picking the row first shows a dialog whose positive
    // button starts another activity instead of setting anything.
    canWrite(host.app, AppOpsManager.MODE_ERRORED);
    Audio480529 screen = host.launch(null).get();
    screen.onContextItemSelected(row(2, 0));
    // The settings screen grants WRITE_SETTINGS, then the system dialog grants storage.
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.settle();
    // The grant is set before the result is delivered, so a check made on return sees writing
    // allowed and the screen goes on to request storage.
    canWrite(host.app, AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
    assertEquals(WRITE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(WRITE);
    // Request code 2 with grant result 0 (PERMISSION_GRANTED) lets the pending set go ahead.
    screen.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { 0 });
    // The copy and media store entry appear asynchronously, so the test polls until a default
    // notification sound exists.
    assertTrue(host.await(() -> sound(screen, RingtoneManager.TYPE_NOTIFICATION) != null));
    File copy = copied(screen, RingtoneManager.TYPE_NOTIFICATION, "Tone A");
    // The file lands in a Notifications folder and has exactly the length of the bundled asset.
    assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
    assertEquals(screen.getAssets().openFd("Audio480529/tone_a.wav").getLength(), copy.length());
  }

  @Test
  public void refusalsStartNothing() throws Exception
  {
    Host.license(true);
    Host host = new Host();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Audio480529 screen = host.launch(null).get();
    // Storage permission refused in the system dialog.
    shadowOf(host.app).denyPermissions(WRITE);
    screen.onContextItemSelected(row(2, 1));
    // -1 is PERMISSION_DENIED; the pending set is dropped, as the later service check confirms.
    screen.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { -1 });
    // No phone radio: no ringtone.
    shadowOf(host.app).grantPermissions(WRITE);
    shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    screen.onContextItemSelected(row(1, 0));
    assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    // No external storage: menu type 3 is named as the alarm sound.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    screen.onContextItemSelected(row(3, 0));
    assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    // None of them started the service.
    assertNull(shadowOf(host.app).peekNextStartedService());
    host.settle();
    assertNull(sound(screen, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void remoteTrackBecomesAlarmAndFailureIsBroadcast() throws Exception
  {
    // No licence call: the service is started directly and no screen is opened.
    Host host = new Host();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] body = new byte[20000];
    // Only /song.mp3 has a handler; /missing.mp3 gets the server's 404, which the download reports
    // as a FileNotFoundException.
    server.createContext("/song.mp3", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    List<String> outcomes = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.ixsano.nehakakkarsongs.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Each outcome is recorded as the action's last segment plus the MESSAGE extra, e.g.
        // "RINGTONE_SET null" when a success carries no message.
        outcomes.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.MESSAGE"));
      }
    }, filter);
    try
    {
      for (String path : new String[] { "/song.mp3", "/missing.mp3" })
      {
        AudioItem item = new AudioItem();
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        item.title = "Song";
        item.source = AudioItem.Source.REMOTE;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
            .putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_ITEM", item)
            .putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.AUDIO_FOLDER", "Audio480529")
            .putExtra("com.ixsano.nehakakkarsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        // Waiting for one new outcome per start keeps the success and the failure in a known
        // order.
        int count = outcomes.size();
        assertTrue(host.await(() -> outcomes.size() > count));
      }
    }
    finally
    {
      server.stop(0);
    }
    assertEquals("RINGTONE_SET null", outcomes.get(0));
    assertTrue(outcomes.get(1), outcomes.get(1).startsWith("ERROR java.io.FileNotFoundException"));
    // The alarm copy holds exactly the 20000 bytes the server sent.
    assertEquals(body.length, copied(host.app, RingtoneManager.TYPE_ALARM, "Song").length());
  }
}
