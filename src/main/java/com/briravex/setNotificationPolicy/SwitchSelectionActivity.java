/*
 * Screen showing a title, a description and an optional switch, configured entirely by intent
 * extras that getStartIntent and the show overloads assemble. Every show overload ends in
 * startActivityForResult, and leaving through back or the up button returns RESULT_OK with the
 * switch state under EXTRA_SWITCH_VALUE. The switch label, and optionally a green or red
 * background, follow its state through onCheckedChanged. getLayout, initialize and getResult are
 * protected hooks subclasses can override, and the ad helpers are tied to the activity's
 * lifecycle.
 */
package com.briravex.setNotificationPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class SwitchSelectionActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_SWITCH_VISIBLE = "switch-visible";
    public static final String EXTRA_SWITCH_VALUE = "checkbox-value";
    public static final String EXTRA_SWITCH_CHECKED_TEXT="switch-checked-text";
    public static final String EXTRA_SWITCH_UNCHECKED_TEXT="switch-unchecked-text";
    public static final String EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE="use-colors-to-enhance-switch-state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        // Defaults to cancelled, so an exit that bypasses onBackPressed reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.accent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Ads set up here are paused, resumed and destroyed in the matching lifecycle callbacks
        // below.
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
        initialize();
    }

    @Override
    protected synchronized void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    /**
     * Subclass hook: fills the result intent and returns whether it counts as OK; this base
     * version stores the switch state and always returns true.
     */
    protected boolean getResult(Intent data) {
        data.putExtra(EXTRA_SWITCH_VALUE, ((Switch) findViewById(R.id.checkbox)).isChecked());
        return true;
    }

    protected void initialize() {
        // A hidden switch is forced on and a visible one takes EXTRA_SWITCH_VALUE: visible=false
        // gives checked, visible=true with value=false gives unchecked.
        findViewById(R.id.checkbox).setVisibility(getIntent().getBooleanExtra(EXTRA_SWITCH_VISIBLE, false) ? View.VISIBLE : View.GONE);
        ((Switch) findViewById(R.id.checkbox)).setChecked(!getIntent().getBooleanExtra(EXTRA_SWITCH_VISIBLE, false) || getIntent().getBooleanExtra(EXTRA_SWITCH_VALUE, false));
        // This orange-derived background is replaced by green or red in onCheckedChanged whenever
        // color enhancement is requested.
        findViewById(R.id.checkbox).setBackgroundColor(ColorUtilities.increase(ColorUtilities.getColorFromResource(this, R.color.orange), 9509));
        ((Switch) findViewById(R.id.checkbox)).setOnCheckedChangeListener(this);
        // The description view is optional, so layouts supplied by getLayout may omit it.
        if (findViewById(R.id.description) != null) {
            ((TextView) findViewById(R.id.description)).setText(getIntent().getStringExtra(EXTRA_DESCRIPTION) + "\n" + "\n");
        }
        // Called by hand because setChecked ran before the listener was attached, so the label and
        // colors for the initial state were not yet applied.
        onCheckedChanged(((Switch) findViewById(R.id.checkbox)), ((Switch) findViewById(R.id.checkbox)).isChecked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed so it returns the same result; every item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The result must be set before super.onBackPressed() finishes the activity; data carries
        // the switch state even when getResult returns false.
        setResult(getResult(data) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

    public void setChecked(boolean checked) {
        ((Switch) findViewById(R.id.checkbox)).setChecked(checked);
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
        // With the matching text extra absent, getStringExtra gives null and the label is blank.
        checkbox.setText(getIntent().getStringExtra(isChecked ? EXTRA_SWITCH_CHECKED_TEXT : EXTRA_SWITCH_UNCHECKED_TEXT));
        if ((getIntent().getBooleanExtra(EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE, false))) {
            checkbox.setBackgroundColor(ColorUtilities.getColorFromResource(this, isChecked ? R.color.green : R.color.red));
        }
    }

    public static Intent getStartIntent(Intent intent, Context context, String title, String description, boolean switchVisible) {
        // Reuses the caller's intent, for example one aimed at a subclass, or creates one for this
        // class; only title, description and visibility are set here.
        if (intent == null) intent = new Intent(context, SwitchSelectionActivity.class);
        intent.putExtra(SwitchSelectionActivity.EXTRA_TITLE, title);
        intent.putExtra(SwitchSelectionActivity.EXTRA_DESCRIPTION, description);
        intent.putExtra(SwitchSelectionActivity.EXTRA_SWITCH_VISIBLE, switchVisible);
        return intent;
    }

    public static Intent getStartIntent(Intent intent, Context context, String title, String description, boolean switchVisible,
                                        String switchCheckedText, String switchUncheckedText, boolean switchValue, boolean useColorsToEnhanceSwitchState) {
        // Adds the label texts, the initial switch value and the color flag on top of the basic
        // extras.
        intent = getStartIntent(intent, context, title, description, switchVisible);
        intent.putExtra(SwitchSelectionActivity.EXTRA_SWITCH_CHECKED_TEXT, switchCheckedText);
        intent.putExtra(SwitchSelectionActivity.EXTRA_SWITCH_UNCHECKED_TEXT, switchUncheckedText);
        intent.putExtra(SwitchSelectionActivity.EXTRA_SWITCH_VALUE, switchValue);
        intent.putExtra(SwitchSelectionActivity.EXTRA_USE_COLORS_TO_ENHANCE_SWITCH_STATE, useColorsToEnhanceSwitchState);
        return intent;
    }

    public static void show(Activity activity, int requestCode, String title, String description,
                            String switchCheckedText, String switchUncheckedText, boolean switchValue, boolean useColorsToEnhanceSwitchState) {
        // Every show overload ends here, always with the switch visible.
        activity.startActivityForResult(SwitchSelectionActivity.getStartIntent(null, activity, title,
                description, true, switchCheckedText, switchUncheckedText, switchValue,
                useColorsToEnhanceSwitchState), requestCode);
    }

    public static void show(Activity activity, int requestCode, String title, String description,
                            String switchCheckedText, String switchUncheckedText, boolean switchValue) {
        // Overloads without the color flag pass false; those taking resource ids resolve them with
        // getString before delegating.
        show(activity, requestCode, title, description, switchCheckedText, switchUncheckedText, switchValue, false);
    }

    public static void show(Activity activity, int requestCode, String title, int descriptionId,
                            int switchCheckedTextId, int switchUncheckedTextId, boolean switchValue, boolean useColorsToEnhanceSwitchState) {
        show(activity, requestCode, title, activity.getString(descriptionId), activity.getString(switchCheckedTextId),
                activity.getString(switchUncheckedTextId), switchValue, useColorsToEnhanceSwitchState);
    }

    public static void show(Activity activity, int requestCode, String title, int descriptionId,
                            int switchCheckedTextId, int switchUncheckedTextId, boolean switchValue) {
        show(activity, requestCode, title, descriptionId, switchCheckedTextId, switchUncheckedTextId, switchValue, false);
    }

    public static void show(Activity activity, int requestCode, int titleId, int descriptionId,
                            int switchCheckedTextId, int switchUncheckedTextId, boolean switchValue, boolean useColorsToEnhanceSwitchState) {
        show(activity, requestCode, activity.getString(titleId), descriptionId, switchCheckedTextId, switchUncheckedTextId, switchValue, useColorsToEnhanceSwitchState);
    }

    public static void show(Activity activity, int requestCode, int titleId, int descriptionId,
                            int switchCheckedTextId, int switchUncheckedTextId, boolean switchValue) {
        show(activity, requestCode, titleId, descriptionId, switchCheckedTextId, switchUncheckedTextId, switchValue, false);
    }

    protected SwitchSelectionActivity getActivity() {
        return SwitchSelectionActivity.this;
    }

    /**
     * Subclasses may return another layout; initialize still expects it to contain the
     * R.id.checkbox switch.
     */
    protected int getLayout() {
        return R.layout.switch_selection_activity;
    }
}
