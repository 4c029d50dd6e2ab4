/*
 * Dialog for choosing an account from a spinner and typing a key, which callers read back with
 * getAccount and getKey. Text and selection changes funnel into one check that enables the
 * positive button only while the key is non-empty. show() replaces the positive button's click
 * handling so the listener registered through setButton decides when to close; the soft keyboard
 * is shown on open and hidden on dismiss.
 */
package com.briravex.setNotificationPolicy;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.dialogs.DialogBase;
import com.briravex.utilities.EnhancedSpinnerAdapter;

public class RegistrationDialog extends DialogBase implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
    private String[] iAccounts;
    private Spinner iSpinner;
    private EditText iEditText;
    private DialogInterface.OnClickListener iButtonPositiveListener = null;

    public RegistrationDialog(Context context) {
        super(context);
        initializeView();
    }

    public void initializeView() {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.registration_dialog, null, false);
        // The account order here matches the spinner positions that getAccount indexes.
        iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
        iSpinner = (Spinner) view.findViewById(R.id.spinner);
        iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
        iSpinner.setOnItemSelectedListener(this);
        iEditText = (EditText) view.findViewById(R.id.text);
        iEditText.addTextChangedListener(this);
        setView(view);
    }

    public String getAccount() {
        // Returns null when there are no accounts; otherwise the selected position indexes the
        // same array given to the adapter.
        return (iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null);
    }

    public String getKey() {
        return iEditText.getText().toString();
    }

    @Override
    public void show() {
        super.show();
        // Installed after super.show() so this View listener replaces the button's default
        // handling; the dialog then closes only if the stored listener, or the fallback in
        // onClick, dismisses it.
        getButton(BUTTON_POSITIVE).setOnClickListener(this);
        // Sets the initial state before any typing, so an empty key starts with the button
        // disabled.
        onIntroducedDataChanged();
        iEditText.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void dismiss() {
        // The finally block makes sure the dialog is dismissed even if hiding the keyboard throws.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } finally {
            super.dismiss();
        }
    }

    public void setButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
        // Only the positive listener is kept, for use in onClick; other buttons keep their normal
        // behavior.
        if (whichButton == BUTTON_POSITIVE) iButtonPositiveListener = listener;
        super.setButton(whichButton, text, listener);
    }

    @Override
    public void onClick(View view) {
        if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
        else dismiss();
    }

    private void onIntroducedDataChanged() {
        // Only the key text decides: "" disables the button, "a" enables it; spinner changes just
        // re-run this check.
        boolean enableButton = (iEditText.getText().toString().length() != 0);
        if (enableButton) getButton(BUTTON_POSITIVE).setEnabled(true);
        else getButton(BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onIntroducedDataChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        onIntroducedDataChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
