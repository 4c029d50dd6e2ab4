/*
 * List item that supports multi-selection. A long click selects it, and while the adapter is
 * selecting, a click toggles it. Each change invalidates the activity's options menu so the menu
 * can be rebuilt for the selection. Subclasses supply the filter text and the values it is matched
 * against.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.briravex.setNotificationPolicy.R;

public abstract class SelecteableEnhancedListItem extends EnhancedListItem implements View.OnLongClickListener, View.OnClickListener {
	private final Activity iActivity;
	
	public SelecteableEnhancedListItem(Activity aActivity, EnhancedArrayAdapter aAdapter) {
		super(aAdapter);
		iActivity = aActivity;
	}
	
	protected Activity getActivity() {
        	return iActivity;
	}
	
	@Override
	public void initializeView(Context aContext, View aView, int aOrder) {
		// The gray selector marks a selected item.
		aView.setBackgroundResource(isSelected() ? R.drawable.grid_selector_gray : R.drawable.grid_selector);
		aView.setOnClickListener(this);
		// While the adapter is selecting, the long click listener is removed, so only clicks
		// toggle items.
		aView.setOnLongClickListener(getAdapter().isSelecting() ? null : this);
	}

	/**
	 * Returns true when the click changed the selection. It returns false only when the item is
	 * not selected and the adapter is not selecting, leaving the click for other handling.
	 */
	public boolean onClick() {
		if (isSelected()) {
			setSelected(false);
			return true;
		} else if (getAdapter().isSelecting()) {
			setSelected(true);
			return true;
		} else return false;
	}

	public boolean onLongClick() {
		setSelected(true);
		return true;
	}

	@Override
	public boolean isVisible() {
		// An item the parent already hides stays hidden. An empty or null filter shows it, and
		// otherwise one value containing the filter is enough; the match is case-sensitive.
		if (super.isVisible()) {
			String filter = getFilter();
	        if ((filter == null) || (filter.length() == 0)) return true;
	        String[] values = getCompareableValues();
	        for (String value : values) if (value.contains(filter)) return true;
		}
		return false;
	}

	@Override
	public void setSelected(boolean aSelected) {
		super.setSelected(aSelected);
		// getActivity must not be null here, because every selection change rebuilds the options
		// menu.
		getActivity().invalidateOptionsMenu();
	}

	protected abstract String getFilter();
	protected abstract String[] getCompareableValues();
}
