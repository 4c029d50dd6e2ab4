package com.briravex.utilities;

import android.content.Context;

/**
 * Keeps the application context that the app's databases open their files with.
 */
public class EnhancedDatabase {
	private static Context iContext = null;

	public static void initialize(Context context) { iContext = context.getApplicationContext(); }
}
