/*
 * Decoration for the place list grid that adds no spacing; it hands each PlaceListCell a Rect
 * whose right and bottom fields are 1 or 0, meaning draw that divider or not.
 */
package com.elvivan.brown.common;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvivan.brown.place.view.PlaceListCell;

/**
 * Tells each place list cell which dividers it draws: a right line except in the last column, a bottom line except in the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		final int position = parent.getChildLayoutPosition(view);
		if (view instanceof PlaceListCell && position != RecyclerView.NO_POSITION) {
			// Any layout manager other than a grid counts as one column, so no cell gets a right
			// line and only the last cell lacks a bottom line.
			int spanCount = 1;
			if (parent.getLayoutManager() instanceof GridLayoutManager) {
				spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
			}
			// Example: 7 items in 3 columns give (7-1)/3*3 = 6, so only position 6 has no bottom
			// line, and positions 2 and 5 have no right line.
			final int lastRowStart = (state.getItemCount() - 1) / spanCount * spanCount;
			// A new Rect per cell: outRect is reused by RecyclerView for every child.
			final Rect flags = new Rect();
			flags.right = position % spanCount < spanCount - 1 ? 1 : 0;
			flags.bottom = position < lastRowStart ? 1 : 0;
			((PlaceListCell) view).setRect(flags);
		}
	}
}
