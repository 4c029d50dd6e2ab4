/*
 * Fragment base that adds a search action to the options menu and keeps the query for filtering
 * its EnhancedArrayAdapter. Clicking the search view enters search mode, which hides the other
 * menu items and the title. Closing it restores both and refreshes the adapter. Subclasses must
 * call onCreateFinished with their adapter before the menu is built, and getSearchText supplies
 * the lowercased query only while search is open.
 */
package com.briravex.utilities;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.briravex.setNotificationPolicy.R;

public class FragmentSearchable extends EnhancedFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, View.OnClickListener {
	
	private SearchView iSearchView = null;
	private boolean iShowingSearchDialog = false;
    private String iSearchText;
    private CharSequence iTitle;
    protected EnhancedArrayAdapter iAdapter;
	
	protected void onCreateFinished(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
	}

	public void onCreateOptionsMenuCreated(Menu menu) {
		for (int i=0, n=menu.size(); i<n; i++) {
			MenuItem item = menu.getItem(i);
			// While searching, every other item is hidden; items that were already hidden stay
			// hidden.
			item.setVisible(item.isVisible() && ! iShowingSearchDialog);
        }
		// Search is offered only when the adapter has items.
		menu.findItem(R.id.search).setVisible(! iAdapter.isEmpty());
        iSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        iSearchView.setIconified(! iShowingSearchDialog);
        iSearchView.setOnQueryTextListener(this);
        iSearchView.setOnSearchClickListener(this);
        iSearchView.setOnCloseListener(this);
	}
	
    public boolean isShowingSearchDialog() { return(iShowingSearchDialog); }
	
    protected String getSearchText() { return(iShowingSearchDialog ? iSearchText : null); }

	@Override
	public void onClick(View view) {
		if ((view.getId() == R.id.search) && isAdded()) {
			iShowingSearchDialog = true;
			// The title is saved and cleared, and the menu is rebuilt so the search view expands
			// in place.
			iTitle = getActivity().getTitle();
            getActivity().setTitle(null);
			getActivity().invalidateOptionsMenu();
		}			
	}
	
	@Override
	public boolean onClose() {
		iShowingSearchDialog = false;
        iSearchText = null;
        iAdapter.notifyDataSetChanged();
		if (isAdded()) {
			getActivity().invalidateOptionsMenu();
            getActivity().setTitle(iTitle);
        }
		// Returning false lets SearchView carry out its own close handling as well.
		return(false);
	}
	
	public void closeSearchDialog() {
		if (isAdded() && iSearchView != null) {
			// Collapse failures are ignored and the reference is dropped either way; onClose then
			// resets state even when there was no view.
			try {
				iSearchView.onActionViewCollapsed();
			} catch (Exception e) {
			} finally {
				iSearchView = null;
			}
		}
		onClose();
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
    	if (iShowingSearchDialog) {
    	    // Stored lowercased, and the adapter is refreshed only while search is open.
    	    iSearchText = newText != null ? newText.toLowerCase() : null;
            iAdapter.notifyDataSetChanged();
    	}
		return(true);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) { return(false); }
}
