package net.rendavo.tajweedquran.aymanswed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes downloaded
 * at PATH in the map registered under AUDIO_CACHE_FILENAME, else in that file, which is then saved.
 * Replies SAVED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName;
		fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.AUDIO_CACHE_FILENAME");
		final String key;
		key = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.KEY");
		final String path;
		path = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.PATH");
		String result;
		result = "SAVED";
		try
		{
			AudioCacheMap map;
			map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				map = this.getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName, null) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
		}
		catch (IOException ex)
		{
			result = "ERROR";
		}
		final Intent reply;
		reply = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
