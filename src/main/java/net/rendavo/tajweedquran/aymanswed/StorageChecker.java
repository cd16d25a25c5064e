package net.rendavo.tajweedquran.aymanswed;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache is mounted.
 */
public final class StorageChecker
{
	private StorageChecker()
	{
	}

	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
