package net.rendavo.tajweedquran.aymanswed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the parent screens named in activity_000_classes.
 */
public final class ParentTitles
{
	private ParentTitles()
	{
	}

	/**
	 * The manifest label of the parent screen at index, "" when there is none.
	 */
	public static String getTitle(Context context, int index)
	{
		final String[] classNames;
		classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length)
		{
			return "";
		}
		try
		{
			final PackageManager packageManager;
			packageManager = context.getPackageManager();
			return packageManager.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classNames[index]), 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return "";
		}
	}
}
