/*
 * Base for the app's alert dialogs. It applies the dialog theme and a background that follows dark
 * mode, then tints the positive, negative and neutral buttons with the accent color each time the
 * dialog starts.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.briravex.setNotificationPolicy.R;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.ThemeUtilities;

public class DialogBase extends AlertDialog {

	public DialogBase(Context context) {
		super(context, R.style.AppThemeDialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The tint is applied after super.onStart, so it reaches the buttons that AlertDialog has
		// already set up.
		for (int i : new int[] { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL }) {
			getButton(i).setTextColor(ColorUtilities.getColorFromResource(getContext(), R.color.accent));
		}
	}
}
