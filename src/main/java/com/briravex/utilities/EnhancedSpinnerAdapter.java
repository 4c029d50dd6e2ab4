/*
 * Spinner adapter that stores labels in a SparseArray keyed by integer identifier, so positions
 * follow ascending identifier order and getItemId returns the identifier. Constructors fill it
 * from a copied SparseArray or from a list or array keyed from zero. addItem inserts or replaces a
 * label and then notifies every registered DataSetObserver. The closed spinner and its drop-down
 * each inflate a new row and pass the label to StringUtilities.reduce, each with its own length
 * limit.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.setNotificationPolicy.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Limits handed to StringUtilities.reduce: 40 for drop-down rows and 25 for the closed
	 * spinner.
	 */
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40, MAX_SHORT_TITLE_LENGTH = 25;
	
	/**
	 * Returned by both getItemIndex lookups when nothing matches.
	 */
	public static final int NO_ITEM = -1;
	
	private Context iContext = null;
	private SparseArray<String> iItems = null;
	private List<DataSetObserver> iObservers = null;
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		iItems = new SparseArray<String>();
		// Entries are copied one by one, so later changes to the caller's array do not reach this
		// adapter; null gives an empty adapter.
		if (items != null) for (int i=0; i<items.size(); i++) iItems.put(items.keyAt(i), items.valueAt(i));
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		// Keys are the list positions, so the item at position i gets identifier i.
		if (items != null) for (int i=0; i<items.size(); i++) iItems.put(i, items.get(i));
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) for (int i=0; i<items.length; i++) iItems.put(i, items[i]);
	}
	
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>) null);
	}

	public int addItem(int identifier, String value) {
		iItems.put(identifier, value);
		notifyDataSetChanged();
		// The index is read after insertion because sorted keys can shift: with identifiers {2,
		// 5}, adding 3 returns 1 and moves identifier 5 to index 2. An identifier that already
		// exists keeps its index and only gets the new value.
		return(iItems.indexOfKey(identifier));
	}
	
	public void addItem(String value) {
		// The next identifier follows the largest one, so no existing item is replaced.
		addItem((iItems.size() == 0) ? 0 : iItems.keyAt(iItems.size()-1)+1, value);
	}
	
	@Override
	public int getCount() { return(iItems.size()); }

	@Override
	public Object getItem(int index) { return(iItems.valueAt(index)); }

	@Override
	public long getItemId(int index) { return(iItems.keyAt(index)); }

	public int getItemIndex(long id) {
		// Linear scan over the keys, returning NO_ITEM when the identifier is absent.
		for (int i=0; i<iItems.size(); i++) if (iItems.keyAt(i) == id) return(i);
		return(NO_ITEM);
	}

	public int getItemIndex(String value) {
		// Returns the first index whose label is equal to the value.
		for (int i=0; i<iItems.size(); i++) if (iItems.valueAt(i).equals(value)) return(i);
		return(NO_ITEM);
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// A new row is inflated on every call, using the platform layout for the closed spinner.
		View v = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(index), MAX_SHORT_TITLE_LENGTH));
		return(v);
	}

	@Override
	public boolean isEmpty() { return(getCount() == 0); }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null and already registered observers are ignored, so each observer is called once per
		// change.
		synchronized(iObservers) { if (observer != null && ! iObservers.contains(observer)) iObservers.add(observer); }
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) { if (observer != null) iObservers.remove(observer); }
	}
	
	public void notifyDataSetChanged() {
		synchronized(iObservers) {
			// Observers are called while the list's lock is held, so a registration from another
			// thread waits until all onChanged calls have returned.
			for (DataSetObserver observer : iObservers) observer.onChanged();
		}
	}

	@Override
	public View getDropDownView(int index, View view, ViewGroup parent) {
		// Drop-down rows use the app's own layout and the longer limit.
		View v = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(index), MAX_DROP_DOWN_TITLE_LENGTH));
		return(v);
	}
	
	/**
	 * A single view type, reported as the layout resource id.
	 */
	@Override
	public int getItemViewType(int position) { return(android.R.layout.simple_spinner_item); }
	
	@Override
	public int getViewTypeCount() { return(1); }
	
	@Override
	public boolean hasStableIds() { return(false); }
	
	public List<Integer> getIdentifiers() {
		List<Integer> list = new ArrayList<Integer> ();
		for (int i=0; i<iItems.size(); i++) list.add(iItems.keyAt(i));
		return(list);
	}
	
	public List<String> getValues() {
		List<String> list = new ArrayList<String> ();
		for (int i=0; i<iItems.size(); i++) list.add(iItems.valueAt(i));
		return(list);
	}
}
