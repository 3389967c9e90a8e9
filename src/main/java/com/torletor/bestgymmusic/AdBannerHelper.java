package com.torletor.bestgymmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad helper: the ad network is not rebuilt, so no banner is requested
 * and the screens' ad layout stays empty.
 */
public final class AdBannerHelper
{
	private AdBannerHelper()
	{
	}

	/** Called once when the app starts. */
	public static void initialize()
	{
	}

	/** Called by a screen with its ad layout. */
	public static void load(Activity activity, LinearLayout adLayout)
	{
	}

	/** Called when a screen restarts. */
	public static void refresh()
	{
	}
}
