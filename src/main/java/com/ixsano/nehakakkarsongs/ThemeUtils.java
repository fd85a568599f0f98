/*
 * Static helpers over the context's theme: they resolve an attribute to a colour or to the
 * resource it names, and read a style's text colours through a TypedArray that the two getters
 * below recycle.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the theme and from the style a theme attribute names. */
public final class ThemeUtils
{
  /**
   * The order sets the TypedArray indexes: 0 is the primary and 1 the secondary text colour.
   */
  private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

  private ThemeUtils()
  {
  }

  /** The colour of a theme attribute, or 0 when the theme has none. */
  public static int getThemeColor(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // With resolveRefs true, references are followed to the final value, whose data is returned.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
  }

  /** The resource the attribute refers to, such as a style, or 0 when the theme has none. */
  public static int resolveThemeAttr(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    // References are left unfollowed, so an attribute pointing at a resource yields its id, and
    // one holding a literal yields its data.
    return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
  }

  /** The primary and secondary text colours of a style. */
  public static TypedArray getThemeStyle(Context context, int style)
  {
    return context.obtainStyledAttributes(style, TEXT_COLORS);
  }

  public static int getColorFromStyle(TypedArray style)
  {
    // Falls back to opaque white. The array is recycled here, so use either this method or
    // getOffColorFromStyle on a given array, never both.
    int color = style.getColor(0, 0xFFFFFFFF);
    style.recycle();
    return color;
  }

  /** The style's secondary text colour, or the given colour at half strength. */
  public static int getOffColorFromStyle(TypedArray style, int onColor)
  {
    // Example: onColor 0xFF336699 gives 0x80336699, the same RGB with alpha 0x80.
    int color = style.getColor(1, (onColor & 0x00FFFFFF) | 0x80000000);
    style.recycle();
    return color;
  }
}
