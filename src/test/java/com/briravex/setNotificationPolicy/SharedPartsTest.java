/*
 * Runs shared dialog, adapter, search, JSON and parcel helpers under Robolectric and checks what a
 * user or caller would see through plain Android calls. Most tests build their own activity,
 * either a bare one from activity() or an app screen. Item supplies one compared value and reads
 * its filter lazily, so items follow a fragment's current search text. The two searchable
 * subclasses let the test drive a fragment directly. UtilitiesSearchable reaches the other
 * package's adapter and search-text hooks through package-visible wrappers.
 */
package com.briravex.setNotificationPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.JSONUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest extends AppTestCase {
    /**
     * A list item as the library's callers write them: one value, filtered by the search text.
     */
    static class Item extends SelecteableEnhancedListItem {
        private final String iValue;
        /**
         * Read on every getFilter call rather than copied at construction, so a method reference
         * to the fragment's search text always gives the latest query.
         */
        private final Supplier<String> iFilter;

        Item(Activity activity, EnhancedArrayAdapter adapter, String value, Supplier<String> filter) {
            super(activity, adapter);
            iValue = value;
            iFilter = filter;
        }

        /**
         * Items built with () -> null return null here.
         */
        @Override protected String getFilter() { return iFilter.get(); }
        @Override protected String[] getCompareableValues() { return new String[] { iValue }; }
    }

    public static class UtilitiesSearchable extends com.briravex.utilities.FragmentSearchable {
        /**
         * Hands the adapter to the fragment so that later query changes filter it.
         */
        void use(EnhancedArrayAdapter adapter) { onCreateFinished(adapter); }
        String filter() { return getSearchText(); }
    }

    /**
     * Adds nothing to the app's own FragmentSearchable, whose hooks the test calls directly
     * because it shares the package.
     */
    public static class AppSearchable extends FragmentSearchable {
    }

    /**
     * setup() drives the activity through create, start and resume, so dialogs can be shown on it
     * at once.
     */
    private static Activity activity() { return Robolectric.buildActivity(Activity.class).setup().get(); }

    /**
     * A bare view carrying only the search id, passed to onClick to act as a tap on the search
     * button.
     */
    private static View searchButton(Activity activity) {
        View button = new View(activity);
        button.setId(R.id.search);
        return button;
    }

    @Test
    public void listSelectionDialogKeepsOneChoiceOrAtLeastOneUnlessEmptyIsAllowed() {
        Activity activity = activity();
        String[] descriptions = { "First", "Second" }, values = { "first", "second" };
        ListSelectionDialog single = new ListSelectionDialog(activity, "Single", descriptions, values, "first");
        single.show();
        choose(single, 0);
        assertEquals(Arrays.asList("first"), single.getSelection());
        // In single-choice mode a new tap replaces the old choice instead of adding to it.
        choose(single, 1);
        assertEquals(Arrays.asList("second"), single.getSelection());

        ListSelectionDialog multiple = new ListSelectionDialog(activity, "Multiple", descriptions, values, new String[] { "second" });
        multiple.show();
        choose(multiple, 0);
        // The selection comes back in the order of values, not the order of ticking: "second" was
        // preselected, yet "first" is listed first.
        assertEquals(Arrays.asList("first", "second"), multiple.getSelection());
        choose(multiple, 0);
        choose(multiple, 1);
        // Unticking both entries leaves nothing selected, and OK is disabled until something is
        // ticked again.
        assertFalse(multiple.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("first", multiple.getSelected());
        // The trailing true allows an empty selection, so OK stays enabled even with nothing
        // preselected.
        ListSelectionDialog empty = new ListSelectionDialog(activity, "Empty", descriptions, values, (String[]) null, true);
        empty.show();
        assertTrue(empty.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void showMessageDialogsHiddenBoxReadsUnchecked() {
        Activity activity = activity();
        assertFalse(new ShowMessageDialog(activity, "Message", false, true, false).isCheckChecked());
        assertTrue(new ShowMessageDialog(activity, "Message", true, true, true).isNotShowAnymoreChecked());
    }

    @Test
    public void progressDialogViewerShowsOneDialogThatOnlyItsOwnerHides() {
        // The dialog is shared across activities: the second show reuses the first dialog, and
        // only the activity that called show last can hide it.
        Activity first = activity(), second = activity();
        ProgressDialogViewer.show(first, "One");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        ProgressDialogViewer.show(second, "Two");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        ProgressDialogViewer.hide(first);
        assertTrue(dialog.isShowing());
        ProgressDialogViewer.hide(second);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void enhancedSpinnerAdapterOrdersByIdentifierAndShortensTitles() {
        Activity activity = activity();
        SparseArray<String> items = new SparseArray<String>();
        items.put(5, "Five");
        items.put(1, "A title that is far longer than forty characters");
        EnhancedSpinnerAdapter adapter = new EnhancedSpinnerAdapter(activity, items);
        // The SparseArray holds keys 5 and 1, yet position 0 has id 1, so items are ordered by key
        // and not by insertion.
        assertEquals(1, adapter.getItemId(0));
        assertEquals("Five", adapter.getItem(1));
        // The 48-character title is cut to 25 characters in the closed spinner and to 40 in the
        // dropdown, both counted as displayed.
        assertEquals(25, ((TextView) adapter.getView(0, null, null).findViewById(android.R.id.text1)).getText().length());
        assertEquals(40, ((TextView) adapter.getDropDownView(0, null, null).findViewById(android.R.id.text1)).getText().length());

        // A one-element array lets the anonymous observer bump a counter captured from the
        // enclosing method.
        int[] changes = { 0 };
        DataSetObserver observer = new DataSetObserver() { @Override public void onChanged() { changes[0]++; } };
        adapter.registerDataSetObserver(observer);
        // The platform's DataSetObservable throws when the same observer is registered twice; here
        // the second call passes, and addItem still notifies the observer only once.
        adapter.registerDataSetObserver(observer);
        adapter.addItem("Six");
        assertEquals(1, changes[0]);
    }

    @Test
    public void searchFiltersThroughTheAdapterAndBackClosesItFirst() {
        DebugPreferencesActivity host = Robolectric.buildActivity(DebugPreferencesActivity.class).setup().get();
        UtilitiesSearchable fragment = new UtilitiesSearchable();
        host.setCurrentFragment(fragment);
        idle();
        EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(host, android.R.layout.simple_list_item_1);
        fragment.use(adapter);
        adapter.add(new Item(host, adapter, "alarm clock", fragment::filter));
        adapter.add(new Item(host, adapter, "bedtime", fragment::filter));
        // The menu holds one unrelated item and the search item with a real SearchView, so the
        // test can see which items the search mode hides.
        RoboMenu menu = new RoboMenu(host);
        MenuItem other = menu.add(0, 1, 0, "Other");
        menu.add(0, R.id.search, 0, "Search").setActionView(new SearchView(host));

        // The search button is tapped before the menu is built; building the menu afterwards must
        // still enter search mode, hiding other items and clearing the title.
        fragment.onClick(searchButton(host));
        fragment.onCreateOptionsMenuCreated(menu);
        assertFalse(other.isVisible());
        assertTrue(menu.findItem(R.id.search).isVisible());
        assertNull(host.getTitle());
        // "ALARM" matches "alarm clock" regardless of case, leaving 1 of the 2 items.
        fragment.onQueryTextChange("ALARM");
        assertEquals(1, adapter.getCount());

        // The first back press closes the search instead of the activity: the filter is dropped,
        // both items return and the debug title comes back.
        host.onBackPressed();
        assertFalse(host.isFinishing());
        assertFalse(fragment.isShowingSearchDialog());
        assertEquals(2, adapter.getCount());
        assertEquals(host.getString(R.string.debug_mode), host.getTitle());
    }

    @Test
    public void theAppsSearchableFragmentClosesBeforeBackLeavesIt() {
        MainActivity host = startMain();
        AppSearchable fragment = new AppSearchable();
        host.setCurrentFragment(fragment);
        EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(host, android.R.layout.simple_list_item_1);
        fragment.onCreateFinished(adapter);
        adapter.add(new Item(host, adapter, "alarm clock", fragment::getSearchText));
        fragment.onClick(searchButton(host));
        // Only "alarm clock" is in the list, so "Bed" leaves it empty.
        fragment.onQueryTextChange("Bed");
        assertEquals(0, adapter.getCount());

        host.onBackPressed();
        assertFalse(fragment.isShowingSearchDialog());
        assertEquals(1, adapter.getCount());
        host.onBackPressed();
        // Runs any fragment transaction the back press queued, so the check sees the fragment that
        // is current afterwards.
        host.getFragmentManager().executePendingTransactions();
        assertTrue(host.getCurrentFragment() instanceof MainPreferencesFragment);
    }

    @Test
    public void listItemsSelectByLongTapThenByTap() {
        Activity activity = activity();
        EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(activity, android.R.layout.simple_list_item_1);
        Item first = new Item(activity, adapter, "first", () -> null), second = new Item(activity, adapter, "second", () -> null);
        adapter.add(first);
        adapter.add(second);
        // A tap outside selection mode selects nothing; a long tap starts the mode, and later taps
        // toggle items.
        adapter.getView(1, null, null).performClick();
        assertFalse(second.isSelected());
        adapter.getView(0, null, null).performLongClick();
        assertTrue(first.isSelected());
        assertTrue(adapter.isSelecting());
        adapter.getView(1, null, null).performClick();
        assertTrue(second.isSelected());
        adapter.getView(0, null, null).performClick();
        assertFalse(first.isSelected());
    }

    @Test
    public void jsonParsesWithAFallbackAndRemovedNotificationDataCrossesAParcel() throws Exception {
        JSONObject fallback = new JSONObject();
        // Text that does not parse gives back the very fallback object passed in.
        assertSame(fallback, JSONUtilities.parse("not json", fallback));
        // The number 1 is read back as the string "1".
        assertEquals("1", JSONUtilities.get(JSONUtilities.parse("{\"a\":1}")).get("a"));

        RemovedNotificationData data = new RemovedNotificationData(new StatusBarNotification("some.package", "some.package", 1, null,
                Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, 1234L));
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinds the parcel, since the write left the read position at its end and the CREATOR
        // would otherwise read nothing.
        parcel.setDataPosition(0);
        RemovedNotificationData copy = RemovedNotificationData.CREATOR.createFromParcel(parcel);
        assertEquals("some.package", copy.packageName);
        assertEquals(1234L, copy.when);
    }
}
