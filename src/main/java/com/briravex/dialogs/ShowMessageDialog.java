/*
 * Message dialog with an optional checkbox, built on DialogBase. init inflates either the normal
 * or the large layout, sets the text, and sets the checkbox's visibility and starting state.
 * Callers later read the box through isCheckChecked and can attach any object as a tag. The static
 * show helpers build a dialog with a title and one positive button that just closes it, then show
 * it.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.setNotificationPolicy.R;

public class ShowMessageDialog extends DialogBase {
	
	private CheckBox iCheckBox;
	/**
	 * Caller-owned value that the dialog itself never reads; it starts as null.
	 */
	private Object iTag;
	
	private ShowMessageDialog(Context context) {
		super(context);
		iTag = null;
	}

	/**
	 * Shows the checkbox, preset to check_value, in the regular layout.
	 */
	public ShowMessageDialog(Context context, String message, boolean check_value) {
		this(context);
		init(message, true, check_value, false);
	}
	
	/**
	 * Plain message, with the checkbox hidden and unchecked.
	 */
	public ShowMessageDialog(Context context, String message) {
		this(context);
		init(message, false, false, false);
	}
	
	public ShowMessageDialog(Context context, String message, boolean show_check, boolean check_value, boolean full_screen) {
		this(context);
		init(message, show_check, check_value, full_screen);
	}
	
	public void init(String message, boolean show_check, boolean check_value, boolean full_screen) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alert_layout = inflater.inflate(full_screen ? R.layout.show_message_dialog_large : R.layout.show_message_dialog, null, false);
		((TextView) alert_layout.findViewById(R.id.description)).setText(message);
		iCheckBox = alert_layout.findViewById(androidx.appcompat.R.id.checkbox);
		iCheckBox.setVisibility(show_check ? View.VISIBLE : View.GONE);
		iCheckBox.setChecked(check_value);
		setView(alert_layout);
	}
	
	/**
	 * A hidden checkbox always reads as unchecked, whatever its checked state.
	 */
	public boolean isCheckChecked() { return ((iCheckBox.getVisibility() == View.VISIBLE) && (iCheckBox.isChecked())); }
	
	public boolean isNotShowAnymoreChecked() { return isCheckChecked(); }
	
	public void setCheckText(String text) { iCheckBox.setText(text); }
	
	public void setCheckText(int res) { iCheckBox.setText(res); }
	
	public void setTag(Object value) { iTag = value; }
	
	public Object getTag() { return iTag; }
	
	public static void show(Activity activity, String title, String message, String buttonLabel) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(title);
        // With a null listener, the button still dismisses the dialog when pressed.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonLabel, (OnClickListener) null);
        dialog.show();
	}
	
	public static void show(Activity activity, String title, String message, String buttonLabel, OnDismissListener dismissListener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonLabel, (OnClickListener) null);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
	}
	
	/**
	 * Resolves the string resources through the activity, then uses the text form.
	 */
	public static void show(Activity activity, int title, int message, int buttonLabel) {
		show(activity, activity.getString(title), activity.getString(message), activity.getString(buttonLabel));
	}
}
