/*
 * Finds a screen's title by appending "_activity_title" to the class name at index in the activity
 * class array and looking up that string resource; a bad index or a missing resource gives the app
 * name.
 */
package com.ixsano.nehakakkarsongs;

import android.content.Context;

/** The title of a screen by its index in the activity class list, or the app name. */
public final class ActivityTitles
{
  private ActivityTitles()
  {
  }

  public static String get(Context context, int index)
  {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if ((index >= 0) && (index < classes.length))
    {
      int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
      if (id != 0)
        return context.getString(id);
    }
    return context.getString(R.string.app_name);
  }
}
