package com.torletor.bestgymmusic;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Screen with no preferences of its own; onCreatePreferences() has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  // No preferences are added here.
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
