package com.galvarix.amonguswallpaper;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on large screens, raises the span count so that the column width
 * stays close to the usable width divided by the base span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It starts out
     * holding null, which makes computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Holds the base span count last passed to setSpanCount. The superclass constructor may call
     * the overridden setSpanCount before field initialisers run, so this field can be overwritten
     * by the default 0 afterwards.
     */
    protected int spanCount;

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int newSpanCount) {
        int currSpanCount = newSpanCount;

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return currSpanCount;
        }

        final int recyclerWidth = recyclerView.getWidth();
        // Before the first layout the width is 0, so the count is recomputed once layout happens.
        // Each such call adds another one-shot listener.
        if (recyclerWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            return currSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtil.isLargeScreen(context)) {
            // Try the following span counts and keep the one whose column width is closest
            // to the target width; stop as soon as the difference grows again
            final int usableWidth = DisplayUtil.getUsableWidth(context);
            // This is the target column width. For example, usableWidth 1200 with base 3 gives
            // 400, and a recyclerWidth of 1600 then picks 4 columns, since 1600 / 4 = 400.
            final int singleColumnWidth = usableWidth / newSpanCount;

            int closestWidth = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from the base count up to base + 8. Ties keep the smaller
            // count.
            for (int i = 0; i < 9; i++) {
                int newSpanCountOption = newSpanCount + i;
                int columnWidth = recyclerWidth / newSpanCountOption;
                int columnWidthDiff = Math.abs(columnWidth - singleColumnWidth);
                if (columnWidthDiff < closestWidth) {
                    closestWidth = columnWidthDiff;
                    currSpanCount = newSpanCountOption;
                } else if (columnWidthDiff > previousDiff) {
                    break;
                }
                previousDiff = columnWidthDiff;
            }
        }

        return currSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // The computed count goes to the superclass alone, so the base that the caller set stays.
        int newSpanCount = computeSpanCount(spanCount);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRecalcListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean onward; older versions
                // need the deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applied to this manager alone, whichever one the RecyclerView holds by now.
            int newSpanCount = computeSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }
}
