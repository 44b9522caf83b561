/*
 * Checks the column count of ColumnGridLayoutManager on a tablet and on a phone configuration. A
 * RecyclerView is laid out at a chosen width, the manager is attached, and the span count is read.
 * When the view has no width at attach time, a global layout is dispatched afterwards so the count
 * is worked out then.
 */
package com.CynoFen;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The grid's column count: on a tablet it keeps tiles near screen width / asked count.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	/**
	 * A width of 0 copies a view that is attached before it is measured; the later layout at 2000
	 * px and the dispatched global layout give the manager a width to use.
	 */
	private static int columns(int viewWidth, int spanCount) {
		final RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
		final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(view.getContext(), spanCount);
		view.setLayoutManager(grid);
		view.layout(0, 0, viewWidth, 500);
		grid.onAttachedToWindow(view);
		if (viewWidth == 0) {
			view.layout(0, 0, 2000, 500);
			view.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		return grid.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
	public void tabletColumnsFollowTheScreenWidth() {
		// At mdpi a 1200dp screen is 1200 px, so three asked columns mean tiles near 400 px. A
		// 1000 px view keeps 3 columns and a 2000 px view gets 2000 / 400 = 5.
		assertEquals(3, columns(1000, 3));
		assertEquals(5, columns(2000, 3));
		assertEquals(5, columns(0, 3));
	}

	@Test
	@Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
	public void reattachingKeepsTheColumnCount() {
		final RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
		final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(view.getContext(), 3);
		view.setLayoutManager(grid);
		grid.onAttachedToWindow(view);
		view.layout(0, 0, 2000, 500);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		// Detaching and attaching again, twice, must keep the 5 columns found before.
		for (int i = 0; i < 2; i++) {
			grid.onDetachedFromWindow(view, null);
			grid.onAttachedToWindow(view);
			assertEquals(5, grid.getSpanCount());
		}
	}

	@Test
	public void phoneKeepsTheAskedCount() {
		// Without tablet qualifiers the asked count of 3 stands, even on a wide view.
		assertEquals(3, columns(2000, 3));
	}
}
