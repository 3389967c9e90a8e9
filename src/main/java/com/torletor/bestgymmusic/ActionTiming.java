package com.torletor.bestgymmusic;

/**
 * When InterstitialHelperBase runs its pending action, as returned by getState().
 */
final class ActionTiming
{
	/** Before the ad is shown. */
	static final int BEFORE_SHOW = 0;
	/** Right after the ad is shown. */
	static final int AFTER_SHOW = 1;
	/** When the ad is closed. */
	static final int ON_CLOSE = 2;
	/** When the ad is closed or fails. */
	static final int ON_CLOSE_OR_FAIL = 3;

	private ActionTiming()
	{
	}
}
