package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible items only, each in a view inflated from one layout. Which items are visible
 * is worked out again on every notifyDataSetChanged, so a new search text takes effect there.
 */
public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	private final int iLayout;
	private final List<EnhancedListItem> iVisibleItems = new ArrayList<EnhancedListItem>();

	public EnhancedArrayAdapter(Context aContext, int aLayout) {
		super(aContext, aLayout);
		iLayout = aLayout;
	}

	/**
	 * True while any item, shown or not, is selected.
	 */
	public boolean isSelecting() {
		for (int i = 0; i < super.getCount(); i++) if (super.getItem(i).isSelected()) return true;
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		iVisibleItems.clear();
		for (int i = 0; i < super.getCount(); i++) if (super.getItem(i).isVisible()) iVisibleItems.add(super.getItem(i));
		super.notifyDataSetChanged();
	}

	/**
	 * Empty when it holds no item at all, whatever the filter hides.
	 */
	@Override
	public boolean isEmpty() { return super.getCount() == 0; }

	@Override
	public int getCount() { return iVisibleItems.size(); }

	@Override
	public EnhancedListItem getItem(int aPosition) { return iVisibleItems.get(aPosition); }

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		View view = (aView != null) ? aView : LayoutInflater.from(getContext()).inflate(iLayout, aParent, false);
		getItem(aPosition).initializeView(getContext(), view, aPosition);
		return view;
	}
}
