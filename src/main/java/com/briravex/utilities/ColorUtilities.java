package com.briravex.utilities;

import android.content.Context;
import android.graphics.Color;

public class ColorUtilities {
	public static int getColorFromResource(Context context, int id) { return(context.getColor(id)); }

	/**
	 * Adds the red, green and blue parts of amount to those of color, each one kept at 255 at most;
	 * alpha stays. For example, 0x002525 raises green and blue by 0x25.
	 */
	public static int increase(int color, int amount) {
		return(Color.argb(Color.alpha(color), Math.min(255, Color.red(color) + Color.red(amount)),
				Math.min(255, Color.green(color) + Color.green(amount)), Math.min(255, Color.blue(color) + Color.blue(amount))));
	}
}
