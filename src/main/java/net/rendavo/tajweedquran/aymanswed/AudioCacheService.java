/*
 * Runs as an Android service that owns the active audio cache map, keyed by source URI, and drives
 * downloading, saving, loading and merging of cache files. It hands that work to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services and learns
 * their results through four inner receivers on the local broadcast manager. currentFileName names
 * the active map. The static registry lets helper services and later instances find a map by its
 * file name. Timestamps decide whether unsaved changes exist. A download count keeps a foreground
 * notification up while downloads run. onCreate must run before anything broadcasts, because it
 * sets up the broadcast manager and the receivers.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by action intents in onStartCommand, and as a bound
 * service whose public methods clients call directly.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Null until onCreate assigns it; every broadcast and receiver registration in the service
	 * goes through it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so maps outlive a single service instance and can be looked up by cache file name
	 * from elsewhere in the process. It is created lazily by registerCache and stays null until
	 * the first registration.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * An empty value means no cache file is active yet; switchFile treats that case as a first
	 * activation and merges.
	 */
	private String currentFileName = "";
	/**
	 * Read when a save ends with SAVED, CANCELLED or ERROR; when non-empty it is passed to
	 * loadCache and reset. loadCache also clears it when it loads the same name.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save in flight, or "" when none. It stays null until onCreate sets it to "".
	 * startSaver compares against it to avoid starting a second save of the same name.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in flight, or ""; loadCache skips a request for this name, and the
	 * loader receiver only reports replies that match it.
	 */
	private String loadingFileName;
	/**
	 * Optional in-process listener that receives every status change after it has been broadcast;
	 * null is allowed.
	 */
	private StatusListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised once per foreground notification shown for a queued download and lowered by
	 * onDownloadFinished, never below zero.
	 */
	private int activeDownloads;
	/**
	 * URIs that are queued or downloading. The set is null whenever it is empty, because
	 * removePendingDownload drops it and addPendingDownload recreates it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasChanges. Example:
	 * a change at 1000, a save starting at 2000 and another change at 2500 leave lastSaveTime at
	 * 2000 after SAVED, so 2500 > 2000 and the cache is still dirty.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Captured when a save starts and copied into lastSaveTime only when that save reports SAVED.
	 */
	private long saveStartTime;

	/**
	 * Turns deletions reported by the map into a DELETED broadcast or, on failure, an ERROR
	 * broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String fileName, String path, boolean success)
		{
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(fileName, path);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created during field initialization, before onCreate, with only the delete listener.
	 * statusForwarder is declared after this field, so it is attached later in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);

	/**
	 * Every status change of the active map passes through here. It marks the cache dirty,
	 * rebroadcasts the change and then tells the optional listener.
	 */
	private AudioCache.StatusListener statusForwarder = new AudioCache.StatusListener()
	{
		@Override
		public void onStatusChanged(String filePath, CacheItem.CacheState status)
		{
			// Stamping the time here is what makes hasChanges true, so saveIfChanged will persist
			// the map later.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			// Broadcast the status change
			final Intent intent;
			intent = new Intent();
			intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum constant name, not as the enum object.
			intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.STATUS", status.name());
			intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE", filePath);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.listener != null)
			{
				AudioCacheService.this.listener.onStatusChanged(filePath, status);
			}
		}
	};

	/**
	 * Used for every map this service creates, so all new maps start with the same size argument.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call counts one active download. Calling startForeground again with the same id
	 * replaces the notification instead of stacking a new one.
	 */
	private void showForegroundNotification(Notification notification)
	{
		this.activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves directly through a live instance when one is given. Otherwise it sends SAVE_CACHE with
	 * ONLY_IF_CHANGED and no file name, so the receiving instance falls back to its own
	 * currentFileName and saves only if it has changes.
	 */
	static void saveCache(Context context, AudioCacheService service)
	{
		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			final Intent intent;
			intent = new Intent("net.rendavo.tajweedquran.aymanswed.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands bound clients a binder constructed around this service instance, so they can call
		// its public methods directly.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The "audio_cache" id created here must
		// match the id that getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel;
			channel = new NotificationChannel
					(
							"audio_cache",
							this.getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW
					);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// onDestroy leaves cacheMap null, and the shared emptyMap is not used as a working map, so
		// either case gets a fresh map that has this service's delete listener.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap)
		{
			this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);
		}
		// Attached here because statusForwarder is initialized after cacheMap in field order;
		// without it, status changes would be neither broadcast nor counted as changes.
		this.cacheMap.statusListener = this.statusForwarder;

		// Each receiver is registered once per instance and guarded by a null check; onDestroy
		// unregisters it and sets it back to null.
		if (this.downloaderReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		if (this.saverReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(this.saverReceiver, filter);
			// Starting at "" means no save is in flight, so the first startSaver call for any name
			// goes ahead.
			this.savingFileName = "";
		}

		if (this.loaderReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFileName = "";
		}

		if (this.updaterReceiver == null)
		{
			final IntentFilter filter;
			filter = new IntentFilter("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save so that no helper reply can reach this
		// instance while it is being torn down.
		if (this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		if (this.updaterReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Runs before cacheMap is cleared. startSaver registers the map in the static registry, so
		// the saver can still reach it after this instance drops it.
		this.saveIfChanged();
		// The map may live on in the static registry, so its listeners are detached to stop it
		// from calling back into a destroyed service.
		if (this.cacheMap != null)
		{
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action;
		// Dispatches on the action; an action that matches none of the branches is ignored.
		action = intent.getAction();
		if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.SAVE_CACHE"))
		{
			String fileName;
			fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the active cache name. If both are
			// empty, startSaver does nothing.
			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				fileName = this.currentFileName;
			}
			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
			// lastChangeTime is later than lastSaveTime.
			if (!intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.ONLY_IF_CHANGED", false) || this.hasChanges())
			{
				this.saveFile(fileName);
			}
		}
		else if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.LOAD_CACHE"))
		{
			String fileName;
			fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				fileName = this.currentFileName;
			}
			this.loadCache(fileName);
		}
		else if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DOWNLOAD"))
		{
			final String filePath;
			filePath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");

			// A missing OVERWRITE or AUTOPLAY extra defaults to false, and a missing
			// AUTOPLAY_INTENT gives null, which download accepts.
			this.download
			(
				filePath,
				intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.OVERWRITE", false),
				intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", false),
				intent.getParcelableExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("net.rendavo.tajweedquran.aymanswed.AudioCache.action.DELETE"))
		{
			final String filePath;
			filePath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
			// The boolean result is dropped; failures surface only through the ERROR broadcast
			// from the delete callback.
			this.deleteCachedFile(filePath);
		}

		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// We want onRebind to be called
		return true;
	}

	/**
	 * Returns true once the URI is cached and the storage check passes, even when the path is
	 * empty or the asynchronous delete has not finished yet. A file that is already gone resets
	 * the entry at once, without a DELETED broadcast.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		// Each condition short-circuits, so an unknown URI, a null map or unavailable storage
		// returns false without touching the file system.
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageChecker.isAvailable() && this.cacheMap.isCached(fromUri))
		{
			final String filePath;
			filePath = this.cacheMap.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0)
			{
				final File file;
				file = new File(filePath);
				if (file.exists())
				{
					// Deletion runs asynchronously. The map is updated only inside the callback,
					// once the file is really gone.
					new FileDeleteTask
					(
							new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleted(boolean success)
								{
									if (success)
									{
										// Clearing the downloaded flag before setting READY means
										// status listeners that react to READY already see the
										// item as not downloaded.
										AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
										AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
										AudioCacheService.this.broadcastDeleted(fromUri, filePath);
									}
									else
									{
										AudioCacheService.this.broadcastErrorMessage
										(
											fromUri,
											AudioCacheService.this.getString
											(
												R.string.unable_to_delete_file,
												filePath
											)
										);
									}
								}
							}
					)
					.execute(filePath);
				}
				else
				{
					// The file is already missing, so the entry is reset at once without a delete
					// task.
					this.cacheMap.setDownloaded(fromUri, false);
					this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Returns the part after the last '/', or after the last '\\' only when no '/' exists.
	 * Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a name without separators
	 * comes back unchanged, a trailing slash gives "", and null gives "".
	 */
	static String baseName(String path)
	{
		if (path == null)
		{
			return "";
		}

		String result;
		result = path;

		int finalSlash;
		finalSlash = result.lastIndexOf('/');
		if (finalSlash < 0)
		{
			finalSlash = result.lastIndexOf('\\');
		}

		if (finalSlash >= 0)
		{
			result = result.substring(finalSlash + 1);
		}

		return result;
	}

	/**
	 * Saves under currentFileName, so nothing happens while no cache file is active, because
	 * startSaver ignores an empty name.
	 */
	private void saveIfChanged()
	{
		if (this.hasChanges())
		{
			this.startSaver(this.currentFileName, this.cacheMap);
		}
	}

	private void saveFile(String fileName)
	{
		this.startSaver(fileName, this.cacheMap);
	}

	/**
	 * Only one save per name can be in flight. Starting a save for a different name replaces
	 * savingFileName, so replies for the earlier name are then ignored by the saver receiver.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null)
		{
			if (!fileName.equals(this.savingFileName))
			{
				final Intent intent;
				intent = new Intent(this, AudioCacheSaver.class);

				// Register the map so that AudioCacheSaver can look it up by file name
				AudioCacheService.registerCache(fileName, map);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
				this.savingFileName = fileName;
				// The start time, not the finish time, later becomes lastSaveTime, so changes made
				// while the saver runs stay unsaved.
				this.saveStartTime = System.currentTimeMillis();
				// ContextCompat picks startForegroundService on API 26 and later and plain
				// startService before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * fileName must not be null, since length() is called on it directly; an empty name is
	 * ignored. Entries gathered before any file was active are merged into the first file's map,
	 * while a later switch saves the old map under its own name and activates the new one without
	 * merging.
	 */
	public final void switchFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (this.cacheMap != null)
			{
				if (fileName.equals(this.currentFileName))
				{
					return;
				}
				else if (this.currentFileName == null || this.currentFileName.length() <= 0)
				{
					this.activateCache(fileName, true);
					return;
				}
				// Registering before saving lets the saver find the outgoing map by its name, even
				// after cacheMap points at another map.
				AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
				this.saveFile(this.currentFileName);
			}
			// Reached both for a real switch and when cacheMap is null, so a missing map is never
			// merged.
			this.activateCache(fileName, false);
		}
	}

	public final void mergeCache(String fileName)
	{
		// Loads the named cache so that it is merged into the current one and then deleted,
		// unless it was already marked as not found.

		if (fileName.length() > 0)
		{
			boolean notFound;
			notFound = false;
			final SharedPreferences prefs;
			// The "notfound_" flag is written by markNotFound once a merge has consumed the file
			// or the loader found no file, so such a name is not requested again.
			prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}

			if (!notFound && !fileName.equals(this.currentFileName))
			{
				final Intent intent;
				intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", true);

				// The merge result comes back as a LOADED or FILE_NOT_FOUND broadcast with
				// MERGE_AND_DELETE set, which the loader receiver handles. loadingFileName is not
				// set for this request.
				this.startService(intent);
			}
		}
	}

	final void loadCache(String fileName)
	{
		// A file that is already being loaded is not requested again
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(this.loadingFileName))
			{
				final Intent intent;
				intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);

				// Set before starting the loader, so a second call for the same name made before
				// the reply arrives is skipped.
				this.loadingFileName = fileName;

				this.startService(intent);
				if (fileName.equals(this.queuedFileName))
				{
					this.queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Looks the name up in the static registry first. With no map registered, a fresh empty map
	 * becomes active under that name and a load is started; when LOADED arrives for the current
	 * name, this method runs again with merge true. In that branch the merge flag has no effect.
	 */
	private void activateCache(String fileName, boolean merge)
	{
		AudioCacheMap map;
		map = AudioCacheService.getCache(fileName);
		if (map == null)
		{
			this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.mapListener);
			this.cacheMap.statusListener = this.statusForwarder;
			// Registered before loading so the name already resolves to the active map while the
			// load is in flight.
			AudioCacheService.registerCache(fileName, this.cacheMap);
			this.loadCache(fileName);
		}
		else
		{
			// A map taken from the registry may still carry another instance's listeners, so this
			// instance's listeners replace them before it becomes active.
			map.deleteListener = this.mapListener;
			map.statusListener = this.statusForwarder;
			if (merge)
			{
				// Merge the current entries into the loaded map
				if (this.cacheMap != null && map != this.cacheMap)
				{
					map.merge(this.cacheMap);
				}
			}
			this.cacheMap = map;
		}
		this.currentFileName = fileName;
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			final SharedPreferences prefs;
			// apply() writes the flag asynchronously; a null or empty name writes nothing.
			prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor;
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for an empty name, for the current name or when no map is registered under the
	 * name. Example: with current "b" and merged "a", map A absorbs B's entries, becomes active,
	 * is registered as "b", loses its "a" entry, and the private file "a" is deleted and marked
	 * not found.
	 */
	private boolean mergeLoadedCache(String fileName)
	{
		// Called by AudioCacheLoaderReceiver once the cache to merge has been loaded and registered.

		if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName))
		{
			AudioCacheMap map;
			map = AudioCacheService.getCache(fileName);
			if (map != null)
			{
				map.deleteListener = this.mapListener;
				map.statusListener = this.statusForwarder;
				if (map != this.cacheMap)
				{
					if (this.cacheMap != null)
					{
						map.merge(this.cacheMap);
					}
				}
				this.cacheMap = map;

				// The merged map now stands for the current file, so later saves of the current
				// name write the merged entries.
				AudioCacheService.registerCache(this.currentFileName, this.cacheMap);

				final File backup;
				// getFileStreamPath resolves the name inside the app's private files directory;
				// that copy is removed because its entries now live in the current map.
				backup = this.getFileStreamPath(fileName);
				final String path;
				path = backup.getAbsolutePath();
				if (backup.exists())
				{
					new FileDeleteTask
					(
							new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleted(boolean success) {
									// Ignore errors deleting the backup
								}
							}

					).execute(path);
				}
				// Marking the name stops mergeCache from requesting it again once its backup is
				// deleted.
				AudioCacheService.markNotFound(this, fileName);
				if (AudioCacheService.audioCaches != null)
				{
					AudioCacheService.audioCaches.remove(fileName);
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public final int getProgress(String fromUri)
	{
		if (this.cacheMap != null)
		{
			// Returns -1 when no map exists, which lets callers tell that case apart from a real
			// progress value.
			return this.cacheMap.getProgress(fromUri);
		}
		else
		{
			return -1;
		}
	}

	public final void setProgress(String fromUri, int progress)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setProgress(String fromUri, int progress, CacheItem.CacheState state)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setProgress(fromUri, progress, state);
		}
	}

	@Override
	public final CacheItem.CacheState getState(String fromUri)
	{
		CacheItem.CacheState result;
		// NONE is the answer whenever no map exists.
		result = CacheItem.CacheState.NONE;

		if (this.cacheMap != null)
		{
			result = this.cacheMap.getState(fromUri);
		}

		return result;
	}

	public final void setState(String fromUri, CacheItem.CacheState state)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setState(fromUri, state);
		}
	}

	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	public final boolean download(String fromUri, boolean autoplay)
	{
		// Never overwrites and passes no autoplay intent.
		return this.download(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false for a null or empty URI, a missing map or unavailable storage.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already queued or downloading is not requested twice; the caller still gets true.
		if (this.isPending(fromUri))
		{
			return true;
		}

		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry whose file has vanished falls through and is downloaded again.
			if (!overwrite && this.cacheMap.isCached(fromUri))
			{
				final String filePath;
				filePath = this.cacheMap.getFilePath(fromUri);
				final File file;
				file = new File(filePath);
				if (file.exists())
				{
					this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);

					this.broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}

			if (StorageChecker.isAvailable())
			{
				final String filePath;

				// Set to QUEUED before the downloader starts, so status listeners see the queued
				// state before any DOWNLOADING reply.
				this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

				// Make sure the cache folder exists
				final File folder;
				folder = new File(this.cacheMap.getCacheDirectory());
				// The result of mkdirs is not checked; an existing folder makes it return false
				// without harm.
				folder.mkdirs();
				filePath = this.cacheMap.createFileName(fromUri);
				// The target path is recorded in the map first and then read back for TO_PATH, so
				// the intent carries the path the map holds.
				this.cacheMap.setFileName(fromUri, filePath);
				final Intent intent;
				intent = new Intent(this, FileDownloader.class);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fromUri);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", autoplay);
				// The downloader's replies carry this name back, which lets the receiver tell
				// whether a reply belongs to the active cache.
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes;
				unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				// text/html is listed as an unacceptable response type for the downloader.
				intent.putStringArrayListExtra("net.rendavo.tajweedquran.aymanswed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Counted only for a download that is queued, as onDownloadFinished lowers the count
				this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
				this.startService(intent);

				// Added after the request starts; from then on isPending makes repeat calls return
				// early.
				this.addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; any CANCELLED reply is handled by
	 * FileDownloaderReceiver, which updates the state and the download count.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (this.cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState curState;
			curState = this.cacheMap.getState(fromUri);
			if (curState == CacheItem.CacheState.QUEUED || curState == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent intent;
				intent = new Intent("net.rendavo.tajweedquran.aymanswed.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fromUri);
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				this.startService(intent);
			}
		}
	}

	/**
	 * Each getter below falls back to "", false or an empty item when no map exists.
	 */
	public final String getCacheDirectory()
	{
		String result;
		result = "";
		if (this.cacheMap != null)
		{
			result = this.cacheMap.getCacheDirectory();
		}
		return result;
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getCacheItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String fromUri)
	{
		boolean result;
		result = false;
		if (this.cacheMap != null)
		{
			result = this.cacheMap.containsItem(fromUri);
		}
		return result;
	}

	public final boolean isCached(String fromUri)
	{
		boolean result;
		result = false;
		if (this.cacheMap != null)
		{
			result = this.cacheMap.isCached(fromUri);
		}
		return result;
	}

	public final String getFilePath(String fromUri)
	{
		String result;
		result = "";
		if (this.cacheMap != null)
		{
			result = this.cacheMap.getFilePath(fromUri);
		}
		return result;
	}

	public final String getFileName(String fromUri)
	{
		String result;
		result = "";
		if (this.cacheMap != null)
		{
			result = this.cacheMap.getFileName(fromUri);
		}
		return result;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused. Content text and progress set for one notification stay on the
		// builder for later builds until they are overwritten.
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat
				.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	final boolean isPending(String fromUri)
	{
		// Null-safe, because the set is dropped whenever it becomes empty.
		return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(String fromUri)
	{
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(fromUri);
	}

	private void removePendingDownload(String fromUri)
	{
		if (this.pendingDownloads != null)
		{
			// Dropping the empty set means isPending's null check covers the empty case.
			this.pendingDownloads.remove(fromUri);
			if (this.pendingDownloads.isEmpty())
			{
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * Each download that download() queued raised activeDownloads once. When the count
	 * reaches zero, pending changes are saved and the notification is removed. The clamp keeps
	 * extra finish events from driving the count below zero.
	 */
	private void onDownloadFinished()
	{
		this.activeDownloads--;
		if (this.activeDownloads <= 0)
		{
			this.activeDownloads = 0;
			// Saving happens only when the last active download ends, and only under
			// currentFileName.
			this.saveIfChanged();
			this.stopForeground(true);
		}
	}

	private boolean hasChanges()
	{
		// A strict comparison: equal times, including both zero before any change, count as saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fromUri);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is always empty here and no ERROR_MESSAGE is sent; broadcastErrorMessage below is
		// the variant that carries both.
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fromUri);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileName, String path)
	{
		final Intent intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The value is sent under FROM_URI; callers in this class pass the source URI.
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fileName);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		final Intent intent;
		intent = new Intent();
		intent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null map removes the entry for that name; an empty or null name is ignored entirely.
	 */
	public static void registerCache(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (AudioCacheService.audioCaches == null)
			{
				AudioCacheService.audioCaches = new ConcurrentHashMap<>();
			}

			if (map != null)
			{
				AudioCacheService.audioCaches.put(fileName, map);
			}
			else
			{
				AudioCacheService.audioCaches.remove(fileName);
			}
		}
	}

	public static AudioCacheMap getCache(String fileName)
	{
		// Returns null for an empty name or before anything has been registered.
		if (fileName == null || fileName.length() <= 0 || AudioCacheService.audioCaches == null)
		{
			return null;
		}
		else
		{
			return AudioCacheService.audioCaches.get(fileName);
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			if ("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				// Replies for a name other than the one being saved are ignored. The change time
				// is compared with lastSaveTime only after a save of the tracked name succeeds.
				// lastSaveTime is the time the save started, so a change made while the saver
				// wrote still counts as unsaved.
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					final Intent savedIntent;
					savedIntent = new Intent();
					savedIntent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME", fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				// After a cancel, lastSaveTime stays unchanged, so hasChanges still reports the
				// unsaved changes and a later save can retry.
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					// Clearing the name lets the next startSaver for the same file go ahead; the
					// queued load then proceeds as it does after SAVED.
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				// An error leaves the cache dirty, as a cancel does, and only a generic ERROR
				// broadcast is sent.
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with a cache other than the active one. KEY holds the source URI and PATH holds the
	 * file path.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			if ("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					final String toPath;
					toPath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.PATH");

					if (intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent;
						autoplayIntent = intent.getParcelableExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								// A PendingIntent that has been cancelled throws
								// CanceledException; that case is skipped and the download result
								// is still reported.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
								// Ignored
							}
						}
					}

					// A pending URI also releases its download count and may end foreground mode;
					// otherwise only the DOWNLOADED broadcast is sent.
					if (AudioCacheService.this.isPending(fromUri))
					{
						AudioCacheService.this.removePendingDownload(fromUri);
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						AudioCacheService.this.onDownloadFinished();
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Cancel and error results only release download bookkeeping here; no
					// broadcast is sent.
					if (AudioCacheService.this.isPending(fromUri))
					{
						AudioCacheService.this.removePendingDownload(fromUri);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (AudioCacheService.this.isPending(fromUri))
					{
						AudioCacheService.this.removePendingDownload(fromUri);
						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			if ("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// A merge reply is applied regardless of the active name; mergeLoadedCache
					// itself rejects the current name and unregistered maps.
					if (intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", false))
					{
						if (AudioCacheService.this.mergeLoadedCache(fileName))
						{
							// Stamping a change makes the merged result count as unsaved, so it is
							// persisted on the next saveIfChanged.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(AudioCacheService.this.currentFileName))
					{
						// The registry now holds the loaded map, and merge true folds in entries
						// gathered while the load was running.
						AudioCacheService.this.activateCache(fileName, true);
						if (fileName.equals(AudioCacheService.this.queuedFileName))
						{
							AudioCacheService.this.queuedFileName = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				if (intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", false))
				{
					// No file to merge means there is nothing to do later, so the name is marked
					// and mergeCache will skip it. No broadcast is sent.
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName;
				fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FILENAME");
				// Errors while loading a cache to merge are ignored and the name is not marked, so
				// a later mergeCache will try again.
				if (!intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.MERGE_AND_DELETE", false))
				{
					if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName))
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			action = intent.getAction();
			final String fileName;
			// Downloads carry the cache name that requested them; replies for other caches are
			// still applied here when the active map contains the URI.
			fileName = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache;
			isCurrentCache = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);

			if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))
					{
						final String path;
						path = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH");

						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Also covers downloads that did not start through download(), so their
						// finish still releases the count.
						AudioCacheService.this.addPendingDownload(fromUri);

						final Intent downloadingIntent;
						downloadingIntent = new Intent();
						downloadingIntent.setAction("net.rendavo.tajweedquran.aymanswed.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH", path);
						AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))
					{
						final String toPath;
						toPath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH");

						// The downloaded flag is set before the DOWNLOADED state, so listeners
						// reacting to that state see the flag already set.
						AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplayIntent;
							autoplayIntent = intent.getParcelableExtra("net.rendavo.tajweedquran.aymanswed.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// Ignored
								}
							}
						}

						boolean activeDownload;
						// Computed before removePendingDownload, because isPending would be false
						// afterwards and the download count would never be lowered.
						activeDownload = isCurrentCache || AudioCacheService.this.isPending(fromUri);
						AudioCacheService.this.removePendingDownload(fromUri);
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if (activeDownload)
						{
							AudioCacheService.this.onDownloadFinished();
						}
					}

					// For a reply tagged with another cache, AudioCacheUpdater is started with the
					// original extras plus KEY and PATH to update that named cache. This can run
					// as well as the local update when the active map also holds the URI.
					if (!isCurrentCache)
					{
						String toPath;
						toPath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH");

						if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							final Intent updaterIntent;
							updaterIntent = new Intent
							(
									"net.rendavo.tajweedquran.aymanswed.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class
							);
							updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.AUDIO_CACHE_FILENAME", fileName);

							updaterIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.KEY", fromUri);
							updaterIntent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))
					{
						long progressBytes;
						// Missing extras default to 0; setProgress(0, 0, false) then shows no
						// progress bar.
						progressBytes = intent.getLongExtra("net.rendavo.tajweedquran.aymanswed.extra.PROGRESS_BYTES", 0);
						long totalBytes;
						totalBytes = intent.getLongExtra("net.rendavo.tajweedquran.aymanswed.extra.TOTAL_BYTES", 0);

						final String toPath;
						toPath = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH");
						String displayName;
						displayName = "";
						if (toPath != null)
						{
							displayName = AudioCacheService.baseName(toPath);
						}

						final Notification notification;
						notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						// Uses the foreground notification's id, so the update replaces that
						// notification instead of adding a new one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))
					{
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						// Pending bookkeeping is released only for downloads of the current cache
						// or ones tracked as pending, so unrelated replies leave the count
						// unchanged.
						if (isCurrentCache || AudioCacheService.this.isPending(fromUri))
						{
							AudioCacheService.this.removePendingDownload(fromUri);
							AudioCacheService.this.onDownloadFinished();
						}
					}
				}
			}
			else if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri;
				fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentCache || AudioCacheService.this.cacheMap.containsItem(fromUri))
					{
						AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						final String errorMessage;
						errorMessage = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is passed on; otherwise a
						// generic ERROR broadcast without a message is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
						}
						else
						{
							AudioCacheService.this.broadcastError();
						}
						if (isCurrentCache || AudioCacheService.this.isPending(fromUri))
						{
							AudioCacheService.this.removePendingDownload(fromUri);
							AudioCacheService.this.onDownloadFinished();
						}
					}
				}
			}
		}
	}
}
