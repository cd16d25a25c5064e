package net.rendavo.tajweedquran.aymanswed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the app's themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource an attribute of the current theme points at, 0 when it is not set.
	 */
	public static int resolveAttribute(Context context, int attr)
	{
		final TypedValue value;
		value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The primary color of a theme.
	 */
	public static int getThemeColor(Context context, int themeRes)
	{
		final TypedArray values;
		values = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.colorPrimary});
		final int color;
		color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/**
	 * Black on a light color, white on a dark one.
	 */
	public static int getContrastColor(int color)
	{
		final double luminance;
		luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}
}
