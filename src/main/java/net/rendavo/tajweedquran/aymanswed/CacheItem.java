package net.rendavo.tajweedquran.aymanswed;

import android.content.Context;

/**
 * One cached URL: the name of its file in the cache folder, whether that file is complete, the
 * playback progress in milliseconds and the current state.
 */
public class CacheItem
{
	String fileName = "";
	boolean downloaded;
	int progress;
	CacheState state = CacheState.NONE;

	static CacheItem empty()
	{
		return new CacheItem();
	}

	public enum CacheState
	{
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int label;

		CacheState(int label)
		{
			this.label = label;
		}

		public String getLabel(Context context)
		{
			return context.getString(this.label);
		}
	}
}
