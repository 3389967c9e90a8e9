/*
 * Two plain static ints with no synchronization. The private constructor means the class is never
 * instantiated.
 */
package com.torletor.bestgymmusic;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw (0 until then).
 */
final class BitmapLimits
{
	static int maxBitmapWidth;
	static int maxBitmapHeight;

	private BitmapLimits()
	{
	}
}
