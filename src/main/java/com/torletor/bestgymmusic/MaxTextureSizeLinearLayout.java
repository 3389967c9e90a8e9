/*
 * A LinearLayout that reads the hardware canvas's maximum bitmap width and height on its first
 * draw, stores them in BitmapLimits, and then turns its own drawing off.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// LinearLayout skips onDraw by default, so clearing this flag is what lets the first draw
		// reach onDraw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// records the hardware canvas's maximum bitmap size, then stops drawing
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			BitmapLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			BitmapLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}

		// Later frames no longer call onDraw. A software canvas leaves BitmapLimits untouched.
		setWillNotDraw(true);
	}
}
