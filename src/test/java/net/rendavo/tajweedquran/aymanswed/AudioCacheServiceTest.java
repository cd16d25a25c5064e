/*
 * Drives AudioCacheService through the AppHarness: a local HTTP server serves the episode bytes,
 * recorded local broadcasts show what the service reported, and settle or waitFor run the main
 * thread, the started helper services and their workers until the expected state appears. setUp
 * points the service at audio_cache.dat, waits for the loader's error because no file exists yet,
 * and clears the recording, so each test sees only the broadcasts it caused. The tests cover
 * downloading, eviction in AudioCacheMap, refused HTML replies, cancelling, deleting, saving and
 * loading, merging an older file, switching files mid-download, per-URL progress and unmounted
 * storage.
 */
package net.rendavo.tajweedquran.aymanswed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService's jobs from its own entries, through the real saver, loader, updater and
 * downloader services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Every action and extra name the service uses starts with this package prefix.
	 */
	private static final String PREFIX = "net.rendavo.tajweedquran.aymanswed.";
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh harness, whose
	 * constructor resets the registered caches and the current playlist.
	 */
	private final AppHarness harness = new AppHarness();
	private AudioCacheService cache;
	private String server;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		this.server = this.harness.serve();
		// The receiver is registered before the service exists, so no early broadcast is missed.
		this.broadcasts = this.harness.record(PREFIX + "AudioCache.broadcast.STATUS_CHANGE", PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");
		this.cache = this.harness.service(AudioCacheService.class);
		// Switching the file starts the loader, whose reply arrives as a broadcast.
		this.cache.switchFile("audio_cache.dat");
		// No file yet: the loader's reply is a plain error
		this.harness.waitFor(() -> this.received().contains("ERROR"));
		this.broadcasts.clear();
	}

	@After
	public void tearDown()
	{
		// close releases both latches, so server threads still held on a "hold" path can finish.
		this.harness.close();
	}

	private List<String> received()
	{
		// Short action names: "…AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
		return AppHarness.actions(this.broadcasts);
	}

	private Intent last(String action)
	{
		// Keeps the latest match, or null when none arrived.
		Intent found;
		found = null;
		for (Intent intent : this.broadcasts)
		{
			// Matching on "." plus the name keeps "LOADED" from matching "…broadcast.DOWNLOADED".
			if (intent.getAction().endsWith("." + action))
			{
				found = intent;
			}
		}
		return found;
	}

	/**
	 * The STATUS extras of the STATUS_CHANGE broadcasts, in the order they arrived.
	 */
	private List<String> states()
	{
		final List<String> states;
		states = new java.util.ArrayList<>();
		for (Intent intent : this.broadcasts)
		{
			if (intent.getAction().endsWith("STATUS_CHANGE"))
			{
				states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
			}
		}
		return states;
	}

	private String downloaded(String url) throws Exception
	{
		// download must accept the URL; the helper then waits for DOWNLOADED and returns the
		// cached file's path.
		assertTrue(this.cache.download(url, false));
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.DOWNLOADED);
		return this.cache.getFilePath(url);
	}

	@Test
	public void downloadStoresServedFileAndNotifiesProgress() throws Exception
	{
		final String url;
		// On a "hold" path the server sends 1000 of the 40000 bytes and then waits on release,
		// keeping the download in progress while the notification is checked.
		url = this.server + "hold/episode1.mp3";
		final NotificationManager notifications;
		notifications = (NotificationManager) this.harness.app.getSystemService(Context.NOTIFICATION_SERVICE);

		assertTrue(this.cache.download(url, false));
		// The state is QUEUED as soon as download returns, before any settle has run the
		// downloader.
		assertEquals(CacheItem.CacheState.QUEUED, this.cache.getState(url));
		this.harness.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		final String path;
		path = this.cache.getFilePath(url);
		// While downloading, the notification's text is the cache file's name.
		assertEquals(new File(path).getName(), shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(CacheItem.CacheState.DOWNLOADING, this.cache.getState(url));

		// Lets the server send the remaining 39000 bytes.
		this.harness.release.countDown();
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.DOWNLOADED);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), this.states());
		// The cached file has to hold all 40000 served bytes unchanged.
		assertArrayEquals(this.harness.audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(path.startsWith(this.cache.getCacheDirectory()));
		assertTrue(this.cache.isCached(url));
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED"})
		{
			assertEquals(url, this.last(action).getStringExtra(PREFIX + "extra.FROM_URI"));
			assertEquals(path, this.last(action).getStringExtra(PREFIX + "extra.TO_PATH"));
		}
		// The download notification is gone once the file is complete.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// Once cached, a second download answers from the cache and fetches nothing
		this.broadcasts.clear();
		assertTrue(this.cache.download(url, false));
		this.harness.settle();
		// The server still counts one request, so the cached file answered.
		assertEquals(1, this.harness.requests.get());
		assertEquals(path, this.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void mapPastItsSizeDropsEldestAndDeletesItsFile() throws Exception
	{
		final List<String> deleted;
		deleted = new java.util.ArrayList<>();
		final AudioCacheMap map;
		// A map of at most two entries, whose listener records each eviction as "key path
		// success".
		map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		final File[] files;
		files = new File[3];
		for (int index = 0; index < 3; index++)
		{
			final String url;
			url = this.server + "episode" + index + ".mp3";
			map.setFileName(url, map.createFileName(url));
			files[index] = new File(map.getFilePath(url));
			files[index].getParentFile().mkdirs();
			files[index].createNewFile();
			// Marking the third URL downloaded gives three entries, one over the limit of two.
			map.setDownloaded(url, true);
			// After the first two, use order is episode1 then episode0; adding episode2 evicts
			// episode1.
			if (index == 1)
			{
				// Used after the second, so the second entry is the eldest
				map.getState(this.server + "episode0.mp3");
			}
		}
		// Exactly one eviction, of episode1, with its file deleted successfully.
		assertEquals(Arrays.asList(this.server + "episode1.mp3 " + files[1].getPath() + " true"), deleted);
		assertFalse(files[1].exists());
		assertFalse(map.containsItem(this.server + "episode1.mp3"));
		assertTrue(files[0].exists() && map.isCached(this.server + "episode0.mp3"));
		assertTrue(files[2].exists() && map.isCached(this.server + "episode2.mp3"));
	}

	@Test
	public void htmlReplyIsRefused() throws Exception
	{
		final String url;
		// A path ending in .html is served as text/html.
		url = this.server + "episode1.html";
		assertTrue(this.cache.download(url, false));
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.ERROR);
		assertFalse(this.cache.isCached(url));
		assertFalse(new File(this.cache.getFilePath(url)).exists());
		// The error names the URL in FILE, and its message includes the refused content type.
		assertEquals(url, this.last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(this.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsHeldDownload() throws Exception
	{
		final String url;
		// The held path keeps the download in DOWNLOADING until the test cancels it.
		url = this.server + "hold/episode2.mp3";
		assertTrue(this.cache.download(url, false));
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.DOWNLOADING);

		// Cancelled while the server still holds the body; the rest is released only after the
		// cancel has been handled.
		this.cache.cancelDownload(url);
		this.harness.settle();
		this.harness.release.countDown();
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.CANCELLED);
		this.harness.settle();
		// A cancelled download neither reports DOWNLOADED nor leaves a file behind.
		assertFalse(this.received().contains("DOWNLOADED"));
		assertFalse(this.cache.isCached(url));
		assertFalse(new File(this.cache.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesCachedFileOnly() throws Exception
	{
		final String url;
		url = this.server + "episode3.mp3";
		final String path;
		path = this.downloaded(url);
		this.broadcasts.clear();

		final String other;
		other = this.server + "never.mp3";
		// Deleting a URL that was never cached broadcasts nothing and creates no entry.
		this.harness.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, this.harness.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", other));
		this.harness.settle();
		assertTrue(this.broadcasts.isEmpty());
		assertEquals(CacheItem.CacheState.NONE, this.cache.getState(other));

		this.harness.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, this.harness.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", url));
		this.harness.waitFor(() -> this.received().contains("DELETED"));
		assertFalse(new File(path).exists());
		// Deleting keeps the entry but resets it to READY without a file.
		assertTrue(this.cache.containsItem(url));
		assertFalse(this.cache.isCached(url));
		assertEquals(CacheItem.CacheState.READY, this.cache.getState(url));
		assertEquals(url, this.last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(path, this.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void savedCacheLoadsInNewServiceInstance() throws Exception
	{
		final String url;
		url = this.server + "episode1.mp3";
		final String path;
		path = this.downloaded(url);
		// Progress is set so the reload below can show it survives the save.
		this.cache.setProgress(url, 4321);
		final File file;
		file = this.harness.app.getFileStreamPath("audio_cache.dat");

		// Settling first lets broadcasts from setProgress arrive before the recording is cleared.
		this.harness.settle();
		this.broadcasts.clear();
		final Intent save;
		save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, this.harness.app, AudioCacheService.class);
		this.harness.app.startService(save);
		this.harness.waitFor(() -> this.received().contains("SAVED"));
		assertTrue(file.exists());

		// Nothing changed since: ONLY_IF_CHANGED writes nothing
		file.delete();
		this.broadcasts.clear();
		this.harness.app.startService(new Intent(save).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
		this.harness.settle();
		// With the file deleted, its absence shows that the saver wrote nothing.
		assertFalse(file.exists());
		assertFalse(this.received().contains("SAVED"));

		this.harness.app.startService(save);
		this.harness.waitFor(() -> this.received().contains("SAVED"));
		// Destroying the service and clearing its registration makes the next instance start
		// empty, as in a new process.
		this.harness.forget(AudioCacheService.class);
		AudioCacheService.registerCache("audio_cache.dat", null);
		final AudioCacheService fresh;
		fresh = this.harness.service(AudioCacheService.class);
		assertFalse(fresh.isCached(url));
		fresh.switchFile("audio_cache.dat");
		this.harness.waitFor(() -> this.received().contains("LOADED"));
		assertTrue(fresh.isCached(url));
		assertEquals(path, fresh.getFilePath(url));
		// The reloaded entry keeps path, progress 4321 and DOWNLOADED state.
		assertEquals(4321, fresh.getProgress(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getState(url));
	}

	@Test
	public void changeWhileSaverWritesIsSavedNextTime() throws Exception
	{
		final String url;
		url = this.server + "episode1.mp3";
		this.cache.setProgress(url, 1000, CacheItem.CacheState.PAUSED);
		this.harness.settle();
		AudioCacheService.saveCache(this.harness.app, this.cache);
		final Intent saving;
		// The save intent is taken before settle can deliver it, so the test runs the saver by
		// hand.
		saving = shadowOf(this.harness.app).getNextStartedService();
		// The saver writes here, and its reply waits on the main thread
		Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
		// A short real pause, after which the progress changes while the saver's reply has not yet
		// been handled.
		TimeUnit.MILLISECONDS.sleep(5);
		this.cache.setProgress(url, 2000, CacheItem.CacheState.STOPPED);
		this.harness.settle();
		// The file holds 1000, the value when the saver wrote.
		assertEquals(1000, AudioCacheMap.read(this.harness.app, "audio_cache.dat", null).getProgress(url));

		AudioCacheService.saveCache(this.harness.app, this.cache);
		this.harness.settle();
		// The next save picks up the later 2000, so the change made during the first save is not
		// lost.
		assertEquals(2000, AudioCacheMap.read(this.harness.app, "audio_cache.dat", null).getProgress(url));
	}

	@Test
	public void mergeCacheAdoptsOlderFileOnce() throws Exception
	{
		final String url;
		url = this.server + "episode4.mp3";
		final AudioCacheMap older;
		// The older file is written under the podcast's own cache name, as a file to merge.
		older = new AudioCacheMap(1024, null);
		older.setProgress(url, 777);
		older.write(this.harness.app, "Podcast31298_cache.dat");
		final String current;
		current = this.server + "episode1.mp3";
		// The current map's own entry must survive the merge beside the adopted one.
		this.cache.setProgress(current, 55);

		this.cache.mergeCache("Podcast31298_cache.dat");
		this.harness.waitFor(() -> this.received().contains("LOADED"));
		assertEquals(777, this.cache.getProgress(url));
		assertEquals(55, this.cache.getProgress(current));
		// After merging, the older file is deleted.
		this.harness.waitFor(() -> !this.harness.app.getFileStreamPath("Podcast31298_cache.dat").exists());

		// Marked not found: a second merge loads nothing
		older.write(this.harness.app, "Podcast31298_cache.dat");
		// Cleared so a LOADED from the first merge can't satisfy the check below.
		this.broadcasts.clear();
		this.cache.mergeCache("Podcast31298_cache.dat");
		this.harness.settle();
		assertFalse(this.received().contains("LOADED"));

		// A missing file is marked not found, with no error
		this.cache.mergeCache("missing_cache.dat");
		this.harness.settle();
		// The not-found mark is kept in the AudioCacheService preferences as "notfound_" plus the
		// file name.
		assertTrue(this.harness.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_missing_cache.dat", false));
		assertFalse(this.received().contains("ERROR"));
	}

	@Test
	public void downloadFinishingAfterSwitchIsRecordedInItsFile() throws Exception
	{
		final String url;
		url = this.server + "hold/episode2.mp3";
		assertTrue(this.cache.download(url, false));
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.DOWNLOADING);

		// Switched to another file while the held download is still running.
		this.cache.switchFile("other.dat");
		this.harness.settle();
		this.harness.release.countDown();
		this.harness.waitFor(() -> this.received().contains("DOWNLOADED"));
		assertEquals(url, this.last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
		// The finished download is recorded in audio_cache.dat, the file it started under, not in
		// the current map.
		assertFalse(this.cache.isCached(url));
		final AudioCacheMap saved;
		saved = AudioCacheMap.read(this.harness.app, "audio_cache.dat", null);
		assertTrue(saved.isCached(url));
		assertTrue(new File(saved.getFilePath(url)).exists());
	}

	@Test
	public void progressAndStatePerUrl() throws Exception
	{
		final String url;
		url = this.server + "episode1.mp3";
		assertEquals(CacheItem.CacheState.NONE, this.cache.getState(url));
		this.cache.setProgress(url, 1500);
		this.cache.setState(url, CacheItem.CacheState.PAUSED);
		// A state set on a URL with no progress leaves its progress at 0.
		this.cache.setState(this.server + "episode2.mp3", CacheItem.CacheState.STREAMING);
		this.harness.settle();
		assertEquals(1500, this.cache.getProgress(url));
		assertEquals(0, this.cache.getProgress(this.server + "episode2.mp3"));
		assertEquals(CacheItem.CacheState.PAUSED, this.cache.getState(url));
		// setProgress alone broadcasts no STATUS_CHANGE; only the two setState calls do.
		assertEquals(Arrays.asList("PAUSED", "STREAMING"), this.states());
		// The first recorded broadcast is the PAUSED change, carrying the URL in FILE.
		assertEquals(url, this.broadcasts.get(0).getStringExtra(PREFIX + "extra.FILE"));
	}

	@Test
	public void unmountedStorageFetchesAndDeletesNothing() throws Exception
	{
		final String url;
		url = this.server + "episode1.mp3";
		final String path;
		path = this.downloaded(url);
		// Unmounted only after one download, so a cached file exists to test deletion against.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		assertFalse(this.cache.download(this.server + "episode2.mp3", false));
		assertFalse(this.cache.deleteCachedFile(url));
		this.harness.settle();
		// Still one request: the refused download never reached the server.
		assertEquals(1, this.harness.requests.get());
		assertTrue(new File(path).exists());
		assertTrue(this.cache.isCached(url));
		assertNull(shadowOf((NotificationManager) this.harness.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}
}
