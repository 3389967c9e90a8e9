package com.torletor.bestgymmusic;

/**
 * Stand-in for the ad manager: the ad network is not rebuilt. reload() asks the interstitial
 * helper it was given to load its next ad when none is loaded.
 */
final class AdManager
{
	static InterstitialHelperBase interstitialHelper;

	private AdManager()
	{
	}

	static void reload()
	{
		if (interstitialHelper != null && !interstitialHelper.isLoaded())
		{
			interstitialHelper.load();
		}
	}
}
