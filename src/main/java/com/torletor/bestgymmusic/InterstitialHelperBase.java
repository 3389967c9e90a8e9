/*
 * Holds one pending action and runs it at the point in an interstitial ad's life that the
 * subclass's getState picks: before showing, after showing, on close, or on close or failure. show
 * stores the action and calls displayAd, while subclasses call handleClosed or handleFailed later
 * from their ad callbacks. AdManager.reload follows each run in show, and each close or failure. A
 * static receiver, registered at most once, watches audio state broadcasts and may record the
 * paused item in currentItem.
 */
package com.torletor.bestgymmusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base for interstitial helpers that run a pending action around showing an ad.
 */
public abstract class InterstitialHelperBase
{
	static Context appContext;

	static boolean pendingAudioItemRead;

	/**
	 * While true, the next Paused broadcast stores its item in currentItem and clears this flag,
	 * so later pauses leave currentItem unchanged.
	 */
	static boolean awaitingItem;
	static AudioItem currentItem;
	boolean interstitialEnabled = true;

	private Runnable pendingAction;

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "com.torletor.bestgymmusic.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String state = intent.getStringExtra("com.torletor.bestgymmusic.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Paused:
					{
						if (awaitingItem)
						{
							currentItem = intent.getParcelableExtra("com.torletor.bestgymmusic.extra.CURRENT_ITEM");

							awaitingItem = false;
						}
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	private static AudioServiceReceiver stateReceiver;


	static void registerReceiver(Context context)
	{
		// The null check keeps repeated calls from registering a second receiver, so only the
		// first context passed is used.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torletor.bestgymmusic.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context)
	{
		if (stateReceiver != null)
		{
			// Android throws IllegalArgumentException for a receiver that is not registered with
			// this context. The field is cleared either way, so a later registerReceiver can run
			// again.
			try
			{
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			stateReceiver = null;
		}
	}

	public InterstitialHelperBase()
	{
	}

	/** @return Whether the ad can be displayed */
	protected abstract boolean canShow(Activity activity);

	/** @return Whether the ad is displayed over {@code activity}; {@code action} is run when the ad is done, or right away if it cannot be shown */
	public final boolean show(Activity activity, final Runnable action)
	{
		// Overwrites any action still pending from an earlier show, and that earlier action then
		// never runs.
		pendingAction = action;

		if (getState() == ActionTiming.BEFORE_SHOW)
		{
			runPendingAction();
			AdManager.reload();
		}

		boolean canDisplay = displayAd(activity);
		// A failed display runs the action at once so the caller is not left waiting. With
		// AFTER_SHOW, it runs right after a successful display. With BEFORE_SHOW, the action is
		// already null here, so only the reload repeats.
		if (!canDisplay || getState() == ActionTiming.AFTER_SHOW)
		{
			runPendingAction();
			AdManager.reload();
		}
		// else keep callback for later when ad is closed
		return canDisplay;
	}

	protected void onDismissed()
	{
	}

	protected final void handleClosed()
	{
		if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAIL)
		{
			runPendingAction();
		}

		AdManager.reload();
	}

	protected final void handleFailed()
	{
		if (getState() == ActionTiming.ON_CLOSE_OR_FAIL)
		{
			runPendingAction();
		}

		AdManager.reload();
	}

	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			// Clearing the action after it runs means it runs at most once, even when a close and
			// a failure both arrive under ON_CLOSE_OR_FAIL.
			pendingAction = null;
		}
	}

	protected abstract boolean isLoaded();

	protected abstract boolean displayAd(Activity activity);

	protected abstract int getState();

	protected abstract void load();
}
