/*
 * Lets a bound client reach its service object. The weak reference does not keep the service from
 * being garbage collected.
 */
package com.ixsano.nehakakkarsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The local binder of a service: a bound client takes the service itself from serviceRef. */
public class ServiceBinder<S> extends Binder
{
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service)
  {
    this.serviceRef = new WeakReference<S>(service);
  }
}
