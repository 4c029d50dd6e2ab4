package com.briravex.utilities;

import android.app.Fragment;

/**
 * A fragment that FragmentActivity tells when it finishes.
 */
public class EnhancedFragment extends Fragment {
	/**
	 * Called before the hosting FragmentActivity finishes; nothing by default.
	 */
	public void onFinishing() {}
}
