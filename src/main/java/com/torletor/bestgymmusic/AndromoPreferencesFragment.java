package com.torletor.bestgymmusic;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Screen with no preferences of its own; a() has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  // No preferences are added here.
  @Override
  public final void a() {
  }
}
