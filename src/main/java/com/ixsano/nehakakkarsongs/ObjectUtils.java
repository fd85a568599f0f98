/*
 * A static, null-tolerant equality helper in a class that cannot be instantiated.
 */
package com.ixsano.nehakakkarsongs;

public final class ObjectUtils
{
  private ObjectUtils()
  {
  }

  /** True when both are null or equal. */
  public static boolean equal(Object a, Object b)
  {
    return (a == b) || ((a != null) && a.equals(b));
  }
}
