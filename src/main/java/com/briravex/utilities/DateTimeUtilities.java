package com.briravex.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtilities {
	/**
	 * style is one of DateFormat's styles (0 is FULL); date and time choose the parts shown, utc the
	 * time zone (the device's otherwise). Texts follow the context's locale.
	 */
	public static String getDateTimeString(Context context, int style, long milliseconds, boolean date, boolean time, boolean utc) {
		java.util.Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		DateFormat format = (date && time) ? DateFormat.getDateTimeInstance(style, style, locale)
				: (date ? DateFormat.getDateInstance(style, locale) : DateFormat.getTimeInstance(style, locale));
		if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return(format.format(new Date(milliseconds)));
	}
}
