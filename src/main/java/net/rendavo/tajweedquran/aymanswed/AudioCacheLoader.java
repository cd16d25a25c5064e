package net.rendavo.tajweedquran.aymanswed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files folder into a new map, off the main
 * thread, and registers it with AudioCacheService before it replies LOADED. Replies FILE_NOT_FOUND
 * or ERROR otherwise. Every reply carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName;
		fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
		String result;
		result = "FILE_NOT_FOUND";
		if (this.getFileStreamPath(fileName).exists())
		{
			try
			{
				AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName, null));
				result = "LOADED";
			}
			catch (IOException ex)
			{
				result = "ERROR";
			}
		}
		final Intent reply;
		reply = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
		reply.putExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
