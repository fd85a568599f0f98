/*
 * A Robolectric shadow that sends showDialog and removeDialog to Activity's real code, so the
 * managed-dialog callbacks run as they would on a device.
 */
package com.ixsano.nehakakkarsongs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A device's managed dialogs: prepared on every show, saved and restored with the screen. */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity
{
  @RealObject
  private Activity activity;

  @Implementation
  protected boolean showDialog(int id, Bundle args)
  {
    // @Direct calls the real method and bypasses this shadow, so the call can't recurse.
    return reflector(Real.class, this.activity).showDialog(id, args);
  }

  @Implementation
  protected void removeDialog(int id)
  {
    reflector(Real.class, this.activity).removeDialog(id);
  }

  /**
   * A reflector view of Activity whose methods reach the unshadowed code.
   */
  @ForType(Activity.class)
  interface Real
  {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
  }
}
