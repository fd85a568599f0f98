/*
 * Subclasses supply the abstract hooks, and this class calls them in lifecycle order. The content
 * view is set before the licence check, so it exists even for a screen that then finishes, and the
 * title is set only once the check passes. applyColors(-1, -1) then runs from onPostCreate and
 * refreshAds from every onResume; both do nothing unless overridden.
 */
package com.ixsano.nehakakkarsongs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

/**
 * Base of the app's screens. It sets the content view, runs the licence check (an unlicensed copy
 * says so and closes), sets the title, and calls the colour and ad hooks its screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /** The outcome of a screen's licence check, kept so the check runs once. */
  public static class LicenseState
  {
    public boolean checked;
    public boolean licensed;
  }

  protected abstract void setupContentView();

  protected abstract boolean isLicensed();

  protected abstract String getActivityTitle();

  public abstract String[] getActivityClasses();

  /** -1 for either colour keeps the screen's own. */
  protected void applyColors(int background, int foreground)
  {
  }

  public void refreshAds()
  {
  }

  /**
   * The default ignores the inflater, adds no items and returns the framework's own
   * onCreateOptionsMenu result.
   */
  protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
  {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setupContentView();
    if (!isLicensed())
    {
      Toast.makeText(this, R.string.not_licensed, Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    setTitle(getActivityTitle());
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    applyColors(-1, -1);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    refreshAds();
  }
}
