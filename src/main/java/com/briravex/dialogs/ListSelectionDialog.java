/*
 * Lets the user pick one or several values from a list in a dialog. Each row pairs a description
 * with a value and a checked flag. The adapter draws a checkbox row in multi-select mode or a
 * radio row in single-select mode. Every tap or check goes through onClick, which updates the
 * flags, redraws the list and decides again whether the positive button is enabled. That button is
 * disabled while nothing is checked, unless empty selection was allowed. Callers read the result
 * through getSelection or getSelected.
 */
package com.briravex.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.setNotificationPolicy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends DialogBase {
	
	/**
	 * When true, the positive button stays enabled even when nothing is checked.
	 */
	private boolean iAllowEmptySelection;
	private ListViewAdapter iAdapter;
	
	/**
	 * Holds one row's data; only the checked flag changes after construction.
	 */
	private class ListViewItem {
		
		private final String iDescription;
		private final String iValue;
		private boolean iChecked;
		
		ListViewItem(String description, String value, boolean checked) {
			iDescription = description;
			iValue = value;
			iChecked = checked;
		}
		
		public String getDescription() { return iDescription; }
		public String getValue() { return iValue; }
		
		public boolean isChecked() { return iChecked; }
		
		public void setChecked(boolean value) { iChecked = value; }
		public void swapChecked() { setChecked(!isChecked()); }
	}
	
	/**
	 * Starts with an empty list that init fills. It handles both row clicks and direct changes to
	 * the checkbox or radio button.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private final boolean iMultiSelect;
		
		ListViewAdapter(Context context, boolean multi_select) {
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multi_select;
		}
		
		/**
		 * Reuses convert_view when one is given, hides the radio button and shows the checkbox.
		 * The listener is removed before setChecked, so restoring a recycled row's state does not
		 * fire onCheckedChanged, and then it is attached again. Both the checkbox and the row
		 * carry the position as their tag, which onClick reads.
		 */
		private View getMultiSelectView(int position, View convert_view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			View view = convert_view;
	        if (view == null) {
	        	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = inflater.inflate(R.layout.list_selection_dialog_item, null);
	        }
	        ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
	        view.findViewById(androidx.appcompat.R.id.radio).setVisibility(View.GONE);
	        CheckBox checkbox =  (CheckBox) view.findViewById(R.id.check);
	        checkbox.setVisibility(View.VISIBLE);
	        checkbox.setOnCheckedChangeListener(null);
	        checkbox.setChecked(item.isChecked());
	        checkbox.setOnCheckedChangeListener(this);
	        checkbox.setTag(Integer.valueOf(position));
        	view.setTag(Integer.valueOf(position));
        	view.setOnClickListener(this);
	        return view;
		}
		
		/**
		 * Works like getMultiSelectView, but hides the checkbox and shows the radio button.
		 */
		private View getSingleSelectView(int position, View convert_view, ViewGroup parent) {
			ListViewItem item = getItem(position);
			View view = convert_view;
	        if (view == null) {
	        	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = inflater.inflate(R.layout.list_selection_dialog_item, null);
	        }
	        ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
	        view.findViewById(R.id.check).setVisibility(View.GONE);
	        RadioButton radiobutton = (RadioButton) view.findViewById(androidx.appcompat.R.id.radio);
	        radiobutton.setVisibility(View.VISIBLE);
	        radiobutton.setOnCheckedChangeListener(null);
	        radiobutton.setChecked(item.isChecked());
	        radiobutton.setOnCheckedChangeListener(this);
	        radiobutton.setTag(Integer.valueOf(position));
        	view.setTag(Integer.valueOf(position));
        	view.setOnClickListener(this);
	        return view;
		}

	    @Override
	    public View getView(int position, View convert_view, ViewGroup parent) {
	    	if (iMultiSelect) {
	    		return getMultiSelectView(position, convert_view, parent);
	    	} else {
	    		return getSingleSelectView(position, convert_view, parent);
	    	}
	    }
		
		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			// Only user presses count, so changes made by code are ignored. If the widget's new
			// state differs from the item, the change goes to onClick through the widget's tag, so
			// the item flips exactly once.
			if (view.isPressed()) {
				ListViewItem item = getItem(((Integer) view.getTag()).intValue());
				if (item.isChecked() != checked) onClick(view);
			}
		}

		@Override
		public void onClick(View view) {
			ListViewItem item = getItem(((Integer) view.getTag()).intValue());
			// Single-select: tapping an unchecked row unchecks the first checked row found and
			// checks the tapped one. Tapping the row that is already checked does nothing, so a
			// tap cannot empty the selection.
			if (!iMultiSelect && !item.isChecked()) {
				for (int i=0; i<getCount(); i++) {
					ListViewItem tmp = getItem(i);
					if (tmp.isChecked()) {
						tmp.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			} else if (iMultiSelect) {
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		public List<String> getSelection() {
			List<String> selection = new ArrayList<String>();
			for (int i=0; i<getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getValue());
			}
			return selection;
		}
		
		/**
		 * Returns true at the first checked item, and false for an empty list.
		 */
		public boolean checkExists() {
			for (int i=0; i<getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) return true;
			}
			return false;
		}
	}
	
	private ListSelectionDialog(Context context) {
		super(context);
	}

	/**
	 * Multi-select constructor; the other list and array forms pass through here or through the
	 * single-value constructor.
	 */
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, List<String> selection, boolean allow_empty) {
		this(context);
		init(title, descriptions, values, true, selection, allow_empty);
	}
	
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values,  List<String> selection) {
		this(context, title, descriptions, values, selection, false);
	}
	
	/**
	 * Single-select: the one selected value is wrapped as a one-item list, and null means nothing
	 * starts checked.
	 */
	public ListSelectionDialog(Context context, String title, List<String> descriptions, List<String> values, String selection) {
		this(context);
		init(title, descriptions, values, false, (selection == null) ? null : Arrays.asList(selection), false);
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] selection, boolean allow_empty) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), (selection == null) ? null : Arrays.asList(selection), allow_empty);
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] selection) {
		this(context, title, descriptions, values, selection, false);
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String selection) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), selection);
	}
	
	private void init(String title, List<String> descriptions, List<String> values, boolean multi_select, List<String> selection, boolean allow_empty) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alert_layout = inflater.inflate(R.layout.list_selection_dialog, null);
        
        setTitle(title);
        iAdapter = new ListViewAdapter(getContext(), multi_select);
        // Items are built by index over values, so descriptions needs at least as many entries. An
        // item starts checked when its value is in selection; for example, values [a, b, c] with
        // selection [b] checks only the second row.
        for (int i=0; i<values.size(); i++) {
        	iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), ((selection != null) && (selection.contains(values.get(i))))));
        }
		((ListView) alert_layout.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(alert_layout);
		
		// This flag is first read in onSelectionChange, which runs once show is called.
		iAllowEmptySelection = allow_empty;
	}
	
	private void onSelectionChange() {
		// Enabled when empty selection is allowed or at least one item is checked.
		getButton(BUTTON_POSITIVE).setEnabled(iAllowEmptySelection || iAdapter.checkExists());
	}
	
	public List<String> getSelection() {
		return iAdapter.getSelection();
	}
	
	public String getSelected() {
		List<String> selection = getSelection();
		// With nothing checked, this falls back to the first item's value, so the list needs at
		// least one item.
		return selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0);
	}

	@Override
	public void show() {
		super.show();
		// Sets the starting enabled state of the positive button, after super.show has created it
		// and before any click.
		onSelectionChange();
	}
}
