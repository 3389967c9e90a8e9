/*
 * Lists the states a playlist load, expansion or save can pass through; each group has a running
 * state followed by the states it can end in.
 */
package com.torletor.bestgymmusic;

/**
 * What a PlaylistManager is doing or how its last task ended. The managers keep the name()
 * in their preferences and in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
