/*
 * Static helpers that resolve a Context's theme attributes: a theme resource id, a wrapper context
 * with a given theme, and colours read through obtainStyledAttributes, plus a helper that averages
 * two colours channel by channel.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeAttributes {

	private ThemeAttributes() {
	}

	/** @return the theme resource an attribute points at, or 0 */
	static int getToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; when the theme lacks
		// the attribute, resolveAttribute returns false and the caller gets 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the primary text colour of a themed context */
	static int getThemeColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	/** @return {@code color} blended half and half with the themed context's secondary text colour */
	static int blendColor(Context themed, int color) {
		int other = getColor(themed, android.R.attr.textColorSecondary);
		// Each channel is the integer mean of the two, e.g. red 200 and 100 give 150, while 255
		// and 0 give 127.
		return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
			(Color.red(color) + Color.red(other)) / 2,
			(Color.green(color) + Color.green(other)) / 2,
			(Color.blue(color) + Color.blue(other)) / 2);
	}

	static int getColor(Context context, int attr) {
		// An attribute the theme does not set falls back to Color.BLACK; recycle runs in finally,
		// so the TypedArray is returned even if getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}
}
