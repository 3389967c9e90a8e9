/*
 * A RecyclerView that gives up its adapter every time it is detached from the window, so the
 * adapter is not held by a view that is off screen.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing null with true removes the adapter and recycles the item views it currently
		// shows; the parent's detach runs first.
		swapAdapter(null, true);
	}
}
