package net.rendavo.tajweedquran.aymanswed;

/**
 * State and progress of the files that an audio cache holds, keyed by their URL.
 */
public interface AudioCache
{
	int getProgress(String fromUri);

	CacheItem.CacheState getState(String fromUri);

	interface StatusListener
	{
		void onStatusChanged(String filePath, CacheItem.CacheState status);
	}
}
