/*
 * Every message goes to the Android log, and also to the end of a file once initialize has set
 * one, each file line stamped with the local time to the millisecond. The tag, level and file are
 * static and shared by all callers. Until initialize runs, plain messages are logged and nothing
 * reaches a file. The show overloads only build the line and choose the log priority; write does
 * the file part under the class lock.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to the Android log under one tag and, while logging to file is on, appends the same lines
 * to the log file. Level 1 keeps errors only; a higher level also keeps plain messages.
 */
public class LogUtilities {
	private static final String LOG_FILE_NAME = "log.txt";
	private static final int ERRORS_ONLY_LEVEL = 1;

	private static String iTag = "LogUtilities";
	/**
	 * Any level of 1 or less keeps errors only, since show tests iLevel > ERRORS_ONLY_LEVEL.
	 */
	private static int iLevel = ERRORS_ONLY_LEVEL + 1;
	/**
	 * Null means no file logging; isLoggingToFile reads only this.
	 */
	private static File iLogFile = null;

	public static void setTag(String tag) { iTag = tag; }

	/**
	 * Also installs handler as the default uncaught-exception handler.
	 */
	public static synchronized void initialize(Context context, int level, boolean logToFile, Thread.UncaughtExceptionHandler handler) {
		iLevel = level;
		iLogFile = logToFile ? getLogFile(context) : null;
		if (handler != null) Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	public static boolean isLoggingToFile() { return(iLogFile != null); }

	public static File getLogFile(Context context) { return(new File(context.getFilesDir(), LOG_FILE_NAME)); }

	/**
	 * A Class gives its own name and any other object gives its runtime class's name, so
	 * show(this, ...) and show(Foo.class, ...) print the same source.
	 */
	private static String getSource(Object source) {
		return((source instanceof Class) ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName());
	}

	private static synchronized void write(String line, Throwable exception) {
		if (iLogFile != null) {
			// The file is opened in append mode and closed again for each line, so it grows across
			// calls and runs; being synchronized keeps lines from two threads apart.
			try (PrintWriter writer = new PrintWriter(new FileWriter(iLogFile, true))) {
				writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
				if (exception != null) exception.printStackTrace(writer);
			} catch (Exception e) {
				// A failing file write reaches only the Android log, so the show methods don't
				// throw because of the file.
				Log.e(iTag, "Can't write the log file", e);
			}
		}
	}

	public static void show(Object source, String message) {
		if (iLevel > ERRORS_ONLY_LEVEL) {
			String line = getSource(source) + ": " + message;
			Log.i(iTag, line);
			write(line, null);
		}
	}

	public static void show(Object source, String message, Throwable exception) {
		String line = getSource(source) + ": " + message;
		Log.e(iTag, line, exception);
		write(line, exception);
	}

	/**
	 * The exception's own toString is the message, and a null exception gives "null".
	 */
	public static void show(Object source, Throwable exception) { show(source, String.valueOf(exception), exception); }
}
