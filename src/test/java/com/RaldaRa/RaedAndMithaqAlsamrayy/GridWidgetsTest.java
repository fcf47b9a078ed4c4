/*
 * Checks that ColumnGridLayoutManager's span count follows the RecyclerView's width and a boolean
 * resource. It also checks that DetachingRecyclerView lets go of its adapter and children once
 * removed. show places a RecyclerView of fixed width in a FrameLayout inside a started activity.
 * It then idles the main looper, so that layout has run before any assertion.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridWidgetsTest {

	/**
	 * A bare activity that gives the views a window and resources.
	 */
	public static class GridActivity extends Activity {}

	Activity a = Robolectric.buildActivity(GridActivity.class).setup().get();
	FrameLayout root = new FrameLayout(a);
	// Twice the reference width: from 2 columns the rule picks 4, each exactly half the reference.
	int width = 2 * a.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);

	RecyclerView show(Context c, ColumnGridLayoutManager lm) {
		// The root is set as content once and then shared by every view that test shows.
		if (root.getParent() == null) a.setContentView(root);
		RecyclerView rv = new DetachingRecyclerView(c);
		rv.setLayoutManager(lm);
		root.addView(rv, new FrameLayout.LayoutParams(width, 100));
		// Runs the pending measure and layout, so the span count reflects the width.
		shadowOf(Looper.getMainLooper()).idle();
		return rv;
	}

	@Test
	public void columnsFollowWidth() {
		ColumnGridLayoutManager beforeLayout = new ColumnGridLayoutManager(a, 2);
		RecyclerView rv = show(a, beforeLayout);
		assertEquals(4, beforeLayout.getSpanCount());
		// Detaching and reattaching keeps 4, and a manager given to an already laid-out view also
		// gets 4.
		root.removeView(rv);
		root.addView(rv);
		assertEquals(4, beforeLayout.getSpanCount());
		ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(a, 2);
		rv.setLayoutManager(laidOut);
		assertEquals(4, laidOut.getSpanCount());
	}

	@Test
	public void countAsGivenWhenNotAdaptive() {
		Resources r = a.getResources();
		// Answers false for use_adaptive_columns and defers every other lookup; a ContextWrapper
		// hands these resources to the view.
		Resources off = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return id != R.bool.use_adaptive_columns && super.getBoolean(id);
			}
		};
		ColumnGridLayoutManager lm = new ColumnGridLayoutManager(a, 2);
		show(new ContextWrapper(a) {
			@Override
			public Resources getResources() {
				return off;
			}
		}, lm);
		// With adaptive columns off, the count stays at the 2 given to the constructor despite the
		// width.
		assertEquals(2, lm.getSpanCount());
	}

	@Test
	public void detachedViewLetsGoOfAdapter() {
		RecyclerView rv = show(a, new ColumnGridLayoutManager(a, 2));
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(a)) {};
			}

			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

			public int getItemCount() {
				return 3;
			}
		});
		// Lays out the three items so that they become the view's children.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rv.getChildCount());
		root.removeView(rv);
		// Removal from the window clears both the adapter and the children.
		assertNull(rv.getAdapter());
		assertEquals(0, rv.getChildCount());
	}
}
