/*
 * Shows a web page in a WebView, optionally with accept and cancel buttons that record the user's
 * choice as a boolean preference. Callers start it through the static show overloads, which pack
 * the page address, preference name, button texts and a terminate flag into intent extras that
 * onCreate and onClick read back. Pressing a button stores whether accept was chosen, may
 * terminate the app through Main on cancel, and closes the screen. Back and Up first step back
 * through the page history and act as cancel only when there is none left. Ads are created,
 * paused, resumed and destroyed along with the activity lifecycle.
 */
package com.briravex.setNotificationPolicy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.ThemeUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PREFERENCE_NAME = "preference";
    public static final String EXTRA_ACCEPT_TEXT = "accept-text";
    public static final String EXTRA_CANCEL_TEXT = "cancel-text";
    public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

    /**
     * Kept as a field so back navigation and subclasses can reach the page history.
     */
    protected WebView iWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_activity);
        iWebView = findViewById(R.id.web_view);
        iWebView.setWebChromeClient(new WebChromeClient());
        iWebView.setBackgroundColor(Color.TRANSPARENT);
        iWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true stops the WebView from following the link itself; the
                        // page changes only when onLinkClick returns a non-null address, so a null
                        // result swallows the click.
                        String targetUrl = onLinkClick(url);
                        if (targetUrl != null) view.loadUrl(targetUrl);
                        return true;
                    }

                    @Override
                    public void onPageCommitVisible(WebView view, String url) {
                        // JavaScript is switched on just long enough to inject a text color
                        // matching the current theme, then put back to its earlier setting.
                        boolean javaScriptEnabled = view.getSettings().getJavaScriptEnabled();
                        view.getSettings().setJavaScriptEnabled(true);
                        view.loadUrl(String.format("javascript:document.body.style.setProperty(\"color\", \"%s\");", ThemeUtilities.isDarkThemeActive(HtmlActivity.this.getBaseContext()) ? "white" : "black"));
                        view.getSettings().setJavaScriptEnabled(javaScriptEnabled);
                    }
                }
        );
        // Without a url extra the view stays empty but the buttons still work.
        if (getIntent().hasExtra(EXTRA_URL)) iWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        findViewById(R.id.accept_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
        findViewById(R.id.cancel_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
        // The button bar appears only when a preference name was passed, so plain pages launched
        // by show(context, url) have no buttons.
        findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.accent));
        // The result is OK no matter which button is pressed; callers read the stored preference
        // to learn the choice.
        setResult(Activity.RESULT_OK);
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }

    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If another screen terminated the app while this one was in the background, it closes as
        // soon as it returns instead of resuming ads.
        if (Main.getInstance().terminated()) finish();
        else AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Leaving the first page counts as a cancel, so with a preference name the stored value
        // becomes false.
        if (iWebView.canGoBack()) iWebView.goBack();
        else onClick(findViewById(R.id.cancel_button));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            if (iWebView.canGoBack()) iWebView.goBack();
            else onClick(findViewById(R.id.cancel_button));
        }
        // Every menu item is reported as handled, including ones this method ignores.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The stored value is true only for the accept button; cancel, Back and Up all store
        // false.
        ApplicationPreferences.getInstance(this).putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), (v.getId() == R.id.accept_button));
        // Termination happens only on cancel and only when the caller asked for it.
        if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (v.getId() == R.id.cancel_button))
            Main.getInstance().terminate();
        finish();
    }

    public static void show(Context context, String url) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-Activity context such as a service requires a new task.
        if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void show(Context context, String url, String preference, String accept, String cancel) {
        show(context, url, preference, accept, cancel, false);
    }

    public static void show(Context context, String url, String preference, String accept, String cancel, boolean terminateIfCancelled) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PREFERENCE_NAME, preference);
        intent.putExtra(EXTRA_ACCEPT_TEXT, accept);
        intent.putExtra(EXTRA_CANCEL_TEXT, cancel);
        intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminateIfCancelled);
        if (! (context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Button texts given as string resource ids are resolved here and passed on as strings.
     */
    public static void show(Context context, String url, String preference, int accept, int cancel, boolean terminateIfCancelled) {
        show(context, url, preference, context.getString(accept), context.getString(cancel), terminateIfCancelled);
    }

    public static void show(Context context, String url, String preference, int accept, int cancel) {
        show(context, url, preference, accept, cancel, false);
    }

    protected Activity getActivity() { return this; }
    /**
     * Default handling loads every clicked link in place; subclasses can return another address or
     * null to keep the current page.
     */
    protected String onLinkClick(String link) { return(link); }
}
