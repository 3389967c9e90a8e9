package com.torletor.bestgymmusic;

import com.flurry.android.FlurryAgentListener;

/**
 * The analytics agent's listener that AndromoApplication hands to FlurryAgent.Builder.
 */
final class AnalyticsSessionListener implements FlurryAgentListener {

  @Override
  public void onSessionStarted() {
  }
}
