/*
 * Adds search-view handling to a list fragment whose adapter is set through onCreateFinished.
 * Opening the search saves and clears the activity title and hides the other menu items. Typed
 * text is stored in lower case and the adapter is refreshed so that it can filter by
 * getSearchText. Closing the search restores the title and clears the text.
 */
package com.briravex.setNotificationPolicy;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.briravex.utilities.EnhancedArrayAdapter;

public class FragmentSearchable extends Fragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, View.OnClickListener {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iShowingSearchDialog = false;
	private String iSearchText;
	private SearchView iSearchView = null;
	private CharSequence iTitle;

	protected void onCreateFinished(EnhancedArrayAdapter adapter) { iAdapter = adapter; }

	/**
	 * Call only after onCreateFinished, because it reads iAdapter. The search item is shown only
	 * when the adapter has items.
	 */
	public void onCreateOptionsMenuCreated(Menu menu) {
		int i, size = menu.size();
		for (i=0; i<size; i++) {
			final MenuItem item = menu.getItem(i);
			item.setVisible(item.isVisible() && (! iShowingSearchDialog));
		}
		menu.findItem(R.id.search).setVisible(! iAdapter.isEmpty());
		iSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
		iSearchView.setIconified(! iShowingSearchDialog);
		iSearchView.setOnQueryTextListener(this);
		iSearchView.setOnSearchClickListener(this);
		iSearchView.setOnCloseListener(this);
	}

	protected boolean isShowingSearchDialog() { return(iShowingSearchDialog); }
	/**
	 * Returns null whenever the search is not open.
	 */
	protected String getSearchText() { return(iShowingSearchDialog ? iSearchText : null); }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.search) {
			if (isAdded()) {
				iShowingSearchDialog = true;
				// The title is saved here so that onClose can put it back.
				iTitle = getActivity().getTitle();
				getActivity().setTitle(null);
				getActivity().invalidateOptionsMenu();
			}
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
		return(false);
	}

	public void closeSearchDialog() {
		// Any error while collapsing is ignored, and the view reference is cleared in every case
		// before the state is reset.
		if (isAdded()) if (iSearchView != null) {
			try { iSearchView.onActionViewCollapsed(); }
			catch (Exception e) {}
			finally { iSearchView = null; }
		}
		onClose();
	}

	@Override
	public boolean onQueryTextChange(String value) {
		if (iShowingSearchDialog) {
			// Lower-casing the text allows filtering that ignores letter case.
			iSearchText = ((value != null) ? value.toLowerCase() : null);
			iAdapter.notifyDataSetChanged();
		}
		return(true);
	}

	@Override
	public boolean onQueryTextSubmit(String query) { return(false); }
}
