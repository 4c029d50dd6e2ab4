package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * One row of an EnhancedArrayAdapter. The adapter gives it a view to fill and shows it only while
 * it is visible.
 */
public abstract class EnhancedListItem {
	private final EnhancedArrayAdapter iAdapter;
	private boolean iSelected = false;

	public EnhancedListItem(EnhancedArrayAdapter aAdapter) { iAdapter = aAdapter; }

	public EnhancedArrayAdapter getAdapter() { return iAdapter; }

	public abstract void initializeView(Context aContext, View aView, int aOrder);

	public boolean isVisible() { return true; }

	public boolean isSelected() { return iSelected; }

	/**
	 * The rows are drawn again, since a selection changes how every row looks.
	 */
	public void setSelected(boolean aSelected) {
		iSelected = aSelected;
		iAdapter.notifyDataSetChanged();
	}

	/**
	 * A tap or long tap on the row's view reaches the forms without the view. Both return whether
	 * they used it.
	 */
	public boolean onClick() { return false; }
	public boolean onLongClick() { return false; }
	public void onClick(View aView) { onClick(); }
	public boolean onLongClick(View aView) { return onLongClick(); }
}
