package com.renriria.dancemusicss;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the attached
 * RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Copy of the grid's span count, kept in step by setSpanCount. It serves as the minimum when
     * the count is recalculated on attach.
     */
    protected int spanCount;

    /**
     * Weak so the layout manager doesn't keep a detached view alive. While detached it points at
     * null, but the reference itself is never null.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }
    
    /**
     * One-shot listener. It removes itself before recalculating, so later layouts don't run it
     * again.
     */
    protected final class SpanRecalculator implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalculator(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        /* The deprecated method will be called when run on pre-JellyBean 4.1 */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    ((GridLayoutManager)recyclerView.getLayoutManager());
            // If the width is still 0 here, calculateSpanCount registers a fresh listener.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(int minimum) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return minimum;
        }

        int availWidth = rv.getWidth();
        if (availWidth == 0) {
            /* The RecyclerView has not been laid out yet, so register a listener
             * which re-calculates the spans after the next layout */
            rv.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanRecalculator(rv));
            return minimum;
        }
        Context c = rv.getContext();
        if (ScreenUtils.isLandscape(c)) {
            /* In landscape orientation: try up to 9 span counts starting at the minimum
             * and keep the one whose column width is closest to the target width */
            // Target column width is the screen width split into the minimum count. Example:
            // screen 1920 and minimum 3 give 640. A view 1800 wide gives 600 at 3 columns (diff
            // 40) and 450 at 4 (diff 190), so 3 is returned.
            int minWidth = ScreenUtils.getScreenWidth(c) / minimum;
            int newSpanCount = minimum;
            int difference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            for (int step = 0; step < 9; step++) {
                int checkCount = minimum + step;
                int newWidth = availWidth / checkCount;
                int newDifference = Math.abs(newWidth - minWidth);
                if (newDifference < difference) {
                    newSpanCount = checkCount;
                    difference = newDifference;
                }
                else if (newDifference > previousDifference) {
                    return newSpanCount;
                }
                previousDifference = newDifference;
            }
            return newSpanCount;
        }
        else {
            /* Otherwise keep the requested span count */
            return minimum;
        }
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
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
}
