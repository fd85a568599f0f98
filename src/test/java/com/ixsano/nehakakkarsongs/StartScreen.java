/*
 * Opens the main screen once and prints its class and title, any toast, and then either that it
 * closed or its visible view tree.
 */
package com.ixsano.nehakakkarsongs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start in its host: opens the screen the launcher names, with the licence check as
 * it is, and prints what the screen holds. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
  @Test
  public void start() throws Exception
  {
    Audio480529 screen = new Host().launch(null).get();
    System.out.println("Screen: " + screen.getClass().getName() + ", title: " + screen.getTitle());
    if (ShadowToast.getTextOfLatestToast() != null)
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    if (screen.isFinishing())
    {
      System.out.println("The screen closed.");
      return;
    }
    print(screen.getWindow().getDecorView(), "");
  }

  private static void print(View view, String indent)
  {
    // Each visible view prints its simple class name, plus its text in quotes for a TextView; each
    // level of depth adds two spaces.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    if (view.getVisibility() == View.VISIBLE)
      System.out.println(indent + view.getClass().getSimpleName() + text);
    // A view that is not visible is not printed and its children are skipped, even ones that are
    // visible themselves.
    if ((view instanceof ViewGroup) && (view.getVisibility() == View.VISIBLE))
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
