/*
 * Since the name is stored, the constants may be reordered freely, but renaming one orphans values
 * already saved.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

/** Status of the playlist manager, stored by name in its shared preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
