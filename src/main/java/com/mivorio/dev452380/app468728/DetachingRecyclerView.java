/*
 * A RecyclerView whose constructors only forward to the superclass; its one change is letting go
 * of its adapter once it leaves the window.
 */
package com.mivorio.dev452380.app468728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Calls swapAdapter(null, true) when the view is detached from the window.
 */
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
        // Passing true removes and recycles the item views currently shown. This runs only after
        // the superclass has done its own detach work.
        swapAdapter(null, true);
    }
}
