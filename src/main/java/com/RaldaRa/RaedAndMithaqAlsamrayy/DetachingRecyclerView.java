/*
 * A RecyclerView that clears its adapter with swapAdapter(null, true) once it is detached from its
 * window, removing and recycling the item views it still holds.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the existing child views instead of keeping them for a replacement
        // adapter.
        swapAdapter( null, true );
    }
}
