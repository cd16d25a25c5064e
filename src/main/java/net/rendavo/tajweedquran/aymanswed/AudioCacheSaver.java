package net.rendavo.tajweedquran.aymanswed;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * private files folder, off the main thread. Replies SAVED, CANCELLED when no map is registered
 * under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once.
	 */
	static void startForeground(Service service)
	{
		final Notification notification;
		notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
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
		fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
		final AudioCacheMap map;
		map = AudioCacheService.getCache(fileName);
		String result;
		result = "CANCELLED";
		if (map != null)
		{
			try
			{
				map.write(this, fileName);
				result = "SAVED";
			}
			catch (IOException ex)
			{
				result = "ERROR";
			}
		}
		final Intent reply;
		reply = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
