/*
 * Stands in for the device under Robolectric: tests build a Host, launch the screen, and call
 * settle or await after each action. Services live in one map shared by service, pump and Binding,
 * so a service started by an intent, bound by a context and fetched by a test is the same object.
 * The static current ties the Binding shadow to the newest Host, so each test must create its Host
 * before anything binds.
 */
package com.ixsano.nehakakkarsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric as the app's host, doing a device's part: it opens the launcher screen, runs each
 * service that is started or bound (one instance a class, as the system keeps them; one that was
 * only bound ends when its last client unbinds), delivers the broadcasts and background work, and
 * its media player plays every source for a given length.
 */
public final class Host
{
  /**
   * How long every source plays, unless a test installs another provider after creating the Host.
   */
  public static final int TRACK_MILLIS = 1000;

  public final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Classes that have received onStartCommand; unbinding never destroys these.
   */
  private final Set<Class<?>> started = new HashSet<>();
  /**
   * Each bound connection and the class it is bound to; unbinding removes the entry.
   */
  private final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
  /**
   * Set by each constructor; Binding reads it because a shadow isn't handed the Host instance.
   */
  private static Host current;

  public Host()
  {
    // A new device: no receiver of an earlier test's screens stays registered.
    try
    {
      Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
      broadcasts.setAccessible(true);
      // Nulling the singleton makes the next getInstance build a fresh manager with no receivers.
      broadcasts.set(null, null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
    // Every source plays for TRACK_MILLIS without error; a test that wants otherwise sets its own
    // provider after this.
    ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    current = this;
  }

  /** Sets the outcome of the screen's licence check, as a licensed or unlicensed copy would have it. */
  public static void license(boolean licensed) throws Exception
  {
    Field field = Audio480529.class.getDeclaredField("licenseState");
    field.setAccessible(true);
    // licenseState is static on the screen class, so the setting holds for every screen launched
    // afterwards, across Hosts.
    AndromoActivity.LicenseState state = (AndromoActivity.LicenseState) field.get(null);
    state.checked = true;
    state.licensed = licensed;
  }

  /** The screen the launcher opens, created, started and resumed. */
  public ActivityController<Audio480529> launch(Bundle savedState) throws Exception
  {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
    // Resolves the launcher activity through the package manager, as a tap on the icon would, and
    // launches with that intent.
    Intent intent = main.setClassName(app, found.get(0).activityInfo.name);
    ActivityController<Audio480529> controller = Robolectric.buildActivity(Audio480529.class, intent);
    controller.create(savedState);
    // A screen that finishes during onCreate is left only created.
    if (!controller.get().isFinishing())
      controller.start().postCreate(savedState).resume().visible();
    settle();
    return controller;
  }

  @SuppressWarnings("unchecked")
  public <S extends Service> S service(Class<S> type)
  {
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null)
    {
      // Created on first use only; onStartCommand comes from pump, not from here.
      controller = Robolectric.buildService(type).create();
      services.put(type, controller);
    }
    return (S) controller.get();
  }

  /** The system's side of bindService and unbindService, for every context of the app. */
  @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
  public static class Binding extends ShadowContextImpl
  {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
      Host host = current;
      ComponentName component = intent.getComponent();
      Class<? extends Service> type = type(component.getClassName());
      // onBind runs at once, within the caller's call, but onServiceConnected is posted to the
      // main looper, as the system delivers it later.
      IBinder binder = host.service(type).onBind(intent);
      host.connections.put(connection, type);
      new Handler(Looper.getMainLooper()).post(() -> {
        // Delivered only if the connection is still bound to this class when the post runs, so an
        // unbind in between suppresses it.
        if (host.connections.get(connection) == type)
          connection.onServiceConnected(component, binder);
      });
      return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection)
    {
      Host host = current;
      Class<?> type = host.connections.remove(connection);
      // A service that was only bound ends when its last connection goes; a started one stays.
      if ((type != null) && !host.started.contains(type) && !host.connections.containsValue(type))
        host.services.remove(type).destroy();
    }
  }

  private static Class<? extends Service> type(String name)
  {
    try
    {
      return Class.forName(name).asSubclass(Service.class);
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the services started since the last call, in order. */
  public void pump() throws Exception
  {
    Intent intent;
    // startId counts from 1 within each call.
    int startId = 1;
    while ((intent = shadowApp.getNextStartedService()) != null)
    {
      Class<? extends Service> type = type(intent.getComponent().getClassName());
      service(type).onStartCommand(intent, 0, startId++);
      started.add(type);
    }
  }

  /** Runs the main thread's due work and the started services until both are quiet. */
  public void settle() throws Exception
  {
    int quiet = 0;
    // Stops after five quiet rounds in a row, or after 500 rounds. The 10 ms sleeps give
    // background threads, such as AsyncTask work and the test HTTP server, time to post their
    // results.
    for (int i = 0; (i < 500) && (quiet < 5); i++)
    {
      pump();
      shadowOf(Looper.getMainLooper()).idle();
      // A round is quiet when no main-thread work is due and no started-service intent is waiting.
      boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && (shadowApp.peekNextStartedService() == null);
      quiet = idle ? quiet + 1 : 0;
      Thread.sleep(10);
    }
  }

  /** Settles until the condition holds, for at most ten seconds; false when it never did. */
  public boolean await(BooleanSupplier condition) throws Exception
  {
    // Runs the same round as settle and checks the condition after each; it returns as soon as the
    // condition holds, without waiting for quiet.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end)
    {
      pump();
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean())
        return true;
      Thread.sleep(10);
    }
    return false;
  }
}
