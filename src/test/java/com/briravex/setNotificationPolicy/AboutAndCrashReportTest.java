/*
 * Drives the main screen's about entries, the HTML viewer dialog, HtmlActivity and the
 * uncaught-exception report through Robolectric, checking the page each one loads, the activities
 * it starts and what it stores. Started activities are read in order from the application's
 * shadow, so each nextStarted call consumes one intent and a null means that none is left.
 * AppTestCase supplies the clicks, the latest dialog and the idling of the main looper between
 * steps.
 */
package com.briravex.setNotificationPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.briravex.dialogs.HtmlViewerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutAndCrashReportTest extends AppTestCase {
    /**
     * Returns the oldest started activity intent not yet read, or null when there is none.
     */
    private static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /**
     * The dialog's page is shown in its WebView with id web_view, and the shadow records each URL
     * that view was asked to load.
     */
    private static ShadowWebView page(AlertDialog dialog) { return shadowOf((WebView) dialog.findViewById(R.id.web_view)); }

    @Test
    public void aboutEntriesShowTheirPages() {
        MainActivity activity = startMain();
        click(mainScreen(activity), "changelog");
        AlertDialog changelog = latestDialog();
        assertTrue(changelog instanceof HtmlViewerDialog);
        assertEquals("file:///android_asset/changelog/changelog.html", page(changelog).getLastLoadedUrl());
        // Showing the changelog also stores a version string under LAST_SHOWED_CHANGELOG_KEY.
        assertEquals("0.0.11", ApplicationPreferences.getInstance(context()).getString(Main.LAST_SHOWED_CHANGELOG_KEY, null));
        // For the locale the test runs in, the lookup gives the plain folder/name.ext path with no
        // language part.
        assertEquals("changelog/changelog.html", Main.getInstance().getLocalizedAsset("changelog", "html"));

        click(mainScreen(activity), "free-software-licenses");
        assertEquals("file:///android_asset/licenses/licenses.html", page(latestDialog()).getLastLoadedUrl());
        click(mainScreen(activity), "user-data-policy");
        // The data policy is a web page, so only its secure scheme is checked.
        assertTrue(page(latestDialog()).getLastLoadedUrl().startsWith("https://"));

        click(mainScreen(activity), "more-by-ryo-software");
        // This entry shows no dialog; it leaves the app through a VIEW activity on a store
        // address.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));
    }

    @Test
    public void htmlViewerOpensWebLinksOutsideAndBackStepsThroughItsHistory() {
        MainActivity activity = startMain();
        click(mainScreen(activity), "free-software-licenses");
        AlertDialog dialog = latestDialog();
        WebView view = dialog.findViewById(R.id.web_view);
        // The page loads as a browser engine would record it.
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
        // A web link goes to an outside activity, and the dialog stays on its page, as the next
        // two asserts show.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.apache.org/licenses/LICENSE-2.0");
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", nextStarted().getDataString());
        assertEquals("file:///android_asset/licenses/licenses.html", shadowOf(view).getLastLoadedUrl());

        // A local asset link, by contrast, loads in the same view.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/changelog/changelog.html");
        assertEquals("file:///android_asset/changelog/changelog.html", shadowOf(view).getLastLoadedUrl());
        // Recording the page gives the view two history entries.
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
        // The first back goes back one page and keeps the dialog open; the second, with no history
        // left, closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void htmlActivityStoresTheChoiceAndEndsTheAppOnlyWhenAsked() {
        // Given a preference key and two button labels, the page shows its accept and cancel
        // buttons.
        HtmlActivity.show(context(), "file:///android_asset/licenses/licenses.html", "accepted", "Accept", "Cancel");
        Intent intent = nextStarted();
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.buttons).getVisibility());
        // Accept stores true under the given key and finishes the activity.
        page.findViewById(R.id.accept_button).performClick();
        assertTrue(ApplicationPreferences.getInstance(context()).getBoolean("accepted", false));
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // Two history entries are built again, so the first back only goes back a page.
        shadowOf(page.iWebView).pushEntryToHistory(intent.getStringExtra(HtmlActivity.EXTRA_URL));
        shadowOf(page.iWebView).getWebViewClient().shouldOverrideUrlLoading(page.iWebView, "file:///android_asset/changelog/changelog.html");
        shadowOf(page.iWebView).pushEntryToHistory(shadowOf(page.iWebView).getLastLoadedUrl());
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // Leaving by back with no history left stores false under the key and finishes.
        assertFalse(ApplicationPreferences.getInstance(context()).getBoolean("accepted", true));
        assertTrue(page.isFinishing());
        // The five-argument show has no flag for ending the app, so declining leaves it running.
        assertFalse(Main.getInstance().terminated());

        // The last argument asks that declining end the app, and Cancel then marks Main
        // terminated.
        HtmlActivity.show(context(), "file:///android_asset/licenses/licenses.html", "accepted", R.string.accept_button, R.string.cancel_button, true);
        page = Robolectric.buildActivity(HtmlActivity.class, nextStarted()).setup().get();
        page.findViewById(R.id.cancel_button).performClick();
        assertTrue(Main.getInstance().terminated());

        // With only a URL there is nothing to choose, so the button bar is gone.
        HtmlActivity.show(context(), "file:///android_asset/licenses/licenses.html");
        page = Robolectric.buildActivity(HtmlActivity.class, nextStarted()).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReportOnce() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Main is the default uncaught-exception handler once the app has started.
        assertEquals(Main.getInstance(), handler);
        IllegalStateException exception = new IllegalStateException("broken", new RuntimeException("cause"));
        handler.uncaughtException(Thread.currentThread(), exception);
        Intent report = nextStarted();
        String trace = report.getStringExtra(ShowUncaughtExceptionActivity.EXTRA_EXCEPTION_TRACE);
        // The trace handed to the report starts with the message line and names each cause after
        // Caused by.
        assertTrue(trace.startsWith("broken\n"));
        assertTrue(trace.contains(" Caused by cause"));

        ActivityController<ShowUncaughtExceptionActivity> controller = Robolectric.buildActivity(ShowUncaughtExceptionActivity.class, report).setup();
        AlertDialog dialog = latestDialog();
        assertEquals(context().getString(R.string.uncaught_exception_warning), ((android.widget.TextView) dialog.findViewById(R.id.description)).getText().toString());
        // Positive opens a chooser whose shared text ends with the trace.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextStarted();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(trace));
        // The activity stays until the chooser's result arrives, and only then finishes.
        assertFalse(controller.get().isFinishing());
        shadowOf(controller.get()).receiveResult(chooser, 0, null);
        assertTrue(controller.get().isFinishing());

        // The same exception a second time starts no report.
        handler.uncaughtException(Thread.currentThread(), exception);
        assertNull(nextStarted());

        // A different exception reports again, and dismissing its dialog without sending finishes
        // the activity once the looper runs.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("other"));
        controller = Robolectric.buildActivity(ShowUncaughtExceptionActivity.class, nextStarted()).setup();
        latestDialog().dismiss();
        idle();
        assertTrue(controller.get().isFinishing());
    }
}
