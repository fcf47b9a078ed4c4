/*
 * Reads grid layout settings from resources, so each value can differ by device configuration
 * through resource qualifiers.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;

public class ScreenUtils {

	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/** The grid width, in pixels, for which the given column count is meant. */
	public static int getReferenceGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
	}
}
