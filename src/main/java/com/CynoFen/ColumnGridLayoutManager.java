package com.CynoFen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so each registration recomputes only once. Below
            // API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

    /**
     * A weak reference avoids the layout manager keeping the RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<RecyclerView>(null);

    /**
     * The count asked for. Each attach or layout computes the shown count from it anew.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Return number of columns to be shown for the attached view. On tablets the column
     * count is raised so that tile width stays close to the screen width divided by the
     * given span count; if the view is not laid out yet, the count is recomputed after layout.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = attachedView.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view is not measured yet. The requested count is used now and
        // recomputed after the next global layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        int newSpanCount = spanCount;
        if (ScreenUtils.isTablet(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // spanCount must be positive, or this divides by zero. The loop tries spanCount
            // through spanCount + 8 and picks the count whose tile width is closest to this ideal.
            // Example: screen 1200, spanCount 3, ideal 400, view 1000. Three columns give 333
            // (diff 67) and four give 250 (diff 150, worse), so the loop stops and keeps 3.
            final int idealTileWidth = screenWidth / spanCount;
            int bestTileWidthDiff = Integer.MAX_VALUE;
            int prevTileWidthDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                final int tempSpanCount = spanCount + i;
                final int tileWidth = viewWidth / tempSpanCount;
                int tileWidthDiff = Math.abs(tileWidth - idealTileWidth);
                // The strict comparison keeps the smaller count on a tie.
                if (tileWidthDiff < bestTileWidthDiff) {
                    newSpanCount = tempSpanCount;
                    bestTileWidthDiff = tileWidthDiff;
                } else if (tileWidthDiff > prevTileWidthDiff) {
                    // tile width diff has started getting worse - there's no point in checking any further
                    break;
                }
                prevTileWidthDiff = tileWidthDiff;
            }
        } else {
            recyclerView.getWidth();
        }
        return newSpanCount;
    }

}
