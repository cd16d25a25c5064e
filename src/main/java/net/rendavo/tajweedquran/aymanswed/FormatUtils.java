package net.rendavo.tajweedquran.aymanswed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte sizes as the screens show them.
 */
public final class FormatUtils
{
	private FormatUtils()
	{
	}

	/**
	 * Milliseconds as "m:ss", for example 65000 as "1:05".
	 */
	public static String formatTime(int milliseconds)
	{
		final int seconds;
		seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatDuration(int seconds)
	{
		return FormatUtils.formatTime(seconds * 1000);
	}

	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
	}

	public static String formatSize(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * Bytes in KiB, so that files up to 2 TiB fit a progress bar's int and two counts keep their
	 * ratio.
	 */
	public static int toProgressValue(long bytes)
	{
		return (int) (bytes >> 10);
	}
}
