package com.briravex.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	/**
	 * Creates an empty file with the given name in the app's cache folder, replacing an older one.
	 * Returns null when it can't be created.
	 */
	public static File createTempFile(Context context, String name, boolean deleteOnExit) {
		try {
			File file = new File(context.getCacheDir(), name);
			if (file.exists()) file.delete();
			if (! file.createNewFile()) return(null);
			if (deleteOnExit) file.deleteOnExit();
			return(file);
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
			return(null);
		}
	}

	public static boolean copy(File source, File target) {
		try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
			return(true);
		} catch (Exception e) {
			LogUtilities.show(FileUtilities.class, e);
			return(false);
		}
	}
}
