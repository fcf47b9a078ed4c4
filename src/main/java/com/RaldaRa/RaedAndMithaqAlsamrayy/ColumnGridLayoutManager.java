package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically calculates the number of columns in a grid layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int spanCount;
	/**
	 * A weak reference keeps a detached view collectable. After detach it is cleared, so
	 * computeSpanCount returns the count it was given.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/** The count given to the constructor, from which every recompute starts. */
	private final int columns;

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns = columns;
	}
	
	/** Computes the span count from the width of the attached RecyclerView. */
	protected final int computeSpanCount(int origSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return origSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// Not laid out yet; compute again once the layout is done.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ColumnLayoutListener(recyclerView));
			return origSpanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.useAdaptiveColumns(context)) {
			int gridWidth = recyclerView.getWidth();
			int singleCardWidth = ScreenUtils.getReferenceGridWidth(context) / origSpanCount;

			int bestDifference = Integer.MAX_VALUE;
			int previousDifference = Integer.MAX_VALUE;
			int bestSpanCount = origSpanCount;

			// Tries the given count up to eight more and keeps the one whose column width is
			// nearest the reference card width. It stops once the difference grows. Example: grid
			// 1080, reference 720, count 2: card 360; 2 gives 540 (diff 180), 3 gives 360 (diff
			// 0), 4 gives 270 (diff 90), so 3. A count of zero divides by zero.
			for (int i = 0; i < 9; i++) {
				int testSpanCount = origSpanCount + i;
				int testGridWidth = gridWidth / testSpanCount;

				int candidateDifference = Math.abs(testGridWidth - singleCardWidth);

				if (candidateDifference < bestDifference) {
					bestDifference = candidateDifference;
					bestSpanCount = testSpanCount;
				} else if (candidateDifference > previousDifference) {
					return bestSpanCount;
				}

				previousDifference = candidateDifference;
			}
			
			return bestSpanCount;
		}

		return origSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		recyclerViewRef = new WeakReference<>(view);
		// Starts from the given count, not from the previous result, so attaching again gives the
		// same count for the same width.
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * This class manages a resize of a RecyclerView.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. Removing first makes the
			// listener run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
		}
	}
}
