/*
 * Drives the episode screen through AppHarness, which each test gets fresh and tearDown closes.
 * setUp serves a base URL, opens the screen on playlist index 1 with three episode URLs, and binds
 * AudioCacheService. Actions reach the screen the way a user would. Options items are clicked
 * through the activity shadow, context items are passed as RoboMenuItem ids to
 * onContextItemSelected, and tracks are switched by onNewIntent with a TRACK_INDEX extra. Results
 * are read from the cache service's state per URL, the status text, the progress bar and freshly
 * built menus. harness.waitFor covers work the cache does off the main thread.
 */
package net.rendavo.tajweedquran.aymanswed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The episode screen's menus, downloads, delete, share, preferences, restore and up navigation,
 * run as a user runs them, with both services bound.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
	private final AppHarness harness = new AppHarness();
	private String server;
	/**
	 * URL under the hold/ path. The cancel test counts down harness.release only after it has
	 * chosen cancel, so this download is still in DOWNLOADING when the cancel arrives.
	 */
	private String held;
	/**
	 * Third URL, shown once TRACK_INDEX 2 is sent. In the delete test its downloads reach isCached
	 * without the test counting down any latch.
	 */
	private String plain;
	private Podcast31298_Episode episode;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// Episode URLs are built by appending paths straight onto this value.
		this.server = this.harness.serve();
		this.held = this.server + "hold/episode2.mp3";
		this.plain = this.server + "episode3.mp3";
		// Index 1 selects the second URL, so the screen's default download, play and share text
		// all act on held.
		this.episode = this.harness.episode(1, this.server + "episode1.mp3", this.held, this.plain);
		// Bound after the screen exists. A test that replaces the service must assign this field
		// again, as restoredCacheShowsDeleteOnceLoaded does.
		this.cache = this.harness.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		this.harness.close();
	}

	private String status()
	{
		return AppHarness.text(this.episode, R.id.status_text);
	}

	private boolean barShown()
	{
		return this.episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE;
	}

	private MenuBuilder optionsMenu()
	{
		final MenuBuilder menu;
		// A new menu is created and prepared on each call, so item visibility reflects the
		// screen's state at that moment.
		menu = new MenuBuilder(this.episode);
		this.episode.onCreateOptionsMenu(menu);
		this.episode.onPrepareOptionsMenu(menu);
		return menu;
	}

	private ContextMenuBuilder contextMenu()
	{
		final ContextMenuBuilder menu;
		menu = new ContextMenuBuilder(this.episode);
		// Built as a long press on the play button would build it, with null menu info.
		this.episode.onCreateContextMenu(menu, this.episode.findViewById(R.id.play), null);
		return menu;
	}

	private void assertDownloaded(String url) throws Exception
	{
		// The service state is awaited first because the download completes off the main thread;
		// only then are the screen's label, bar and menus checked.
		this.harness.waitFor(() -> this.cache.getState(url) == CacheItem.CacheState.DOWNLOADED);
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(this.episode), this.status());
		assertFalse(this.barShown());
		assertFalse(this.optionsMenu().findItem(R.id.download).isVisible());
		assertTrue(this.optionsMenu().findItem(R.id.delete).isVisible());
		// Context item 19 is only expected once the episode is downloaded.
		assertNotNull(this.contextMenu().findItem(19));
	}

	private void choosePlayMode(int id) throws Exception
	{
		// Opens the preferences screen with no intent and clicks the given view. The choice is
		// read back later through PodcastPreferences.getDefaultPlayMode.
		this.harness.screen(PodcastPreferences.class, null).findViewById(id).performClick();
	}

	@Test
	public void showsEpisodeAndKeepsItOnRecreate() throws Exception
	{
		final AudioItem item;
		item = Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(1);
		assertEquals(item.title, AppHarness.text(this.episode, R.id.title_text));
		// The track text counts from one, so index 1 shows as 2.
		assertEquals("2 of 4", AppHarness.text(this.episode, R.id.track_text));
		assertFalse(AppHarness.text(this.episode, R.id.date_text).isEmpty());
		assertEquals(item.description, AppHarness.text(this.episode, R.id.description_text));
		assertEquals("30:05", AppHarness.text(this.episode, R.id.time_total));

		final Podcast31298_Episode recreated;
		// recreate builds a new activity instance. settle lets it bind and fill its views before
		// the title is read.
		recreated = (Podcast31298_Episode) this.harness.controller(this.episode).recreate().get();
		this.harness.settle();
		assertEquals(item.title, AppHarness.text(recreated, R.id.title_text));

		// The screen opened on index 3 is expected to fall back to the no_description string.
		assertEquals(this.episode.getString(R.string.no_description), AppHarness.text(this.harness.open(3), R.id.description_text));
	}

	@Test
	public void downloadFollowsProgressFromBothMenus() throws Exception
	{
		assertTrue(this.optionsMenu().findItem(R.id.download).isVisible());
		assertFalse(this.optionsMenu().findItem(R.id.delete).isVisible());
		final String stepped;
		stepped = this.server + "hold/step/episode2.mp3";
		// The playlist item's url is replaced before the click, so the screen downloads stepped.
		// The test then lets that download go in two steps: release, then finish.
		Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(1).url = stepped;
		shadowOf(this.episode).clickMenuItem(R.id.download);
		this.harness.waitFor(() -> this.cache.getState(stepped) == CacheItem.CacheState.DOWNLOADING);
		// Half a second on, the next part is reported
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final ProgressBar bar;
		bar = (ProgressBar) this.episode.findViewById(R.id.download_progress);
		// Counting down release lets data flow, and waitFor polls until the bar has moved past
		// zero.
		this.harness.release.countDown();
		this.harness.waitFor(() -> bar.getProgress() > 0);
		assertTrue(this.status().matches("Downloading .+ of .+"));
		assertTrue(this.barShown());
		// Compares percentages within 3 using integer math. For example, with an audio length of
		// 32000 the expected value is 16000*100/32000 = 50, so progress*100/max must fall between
		// 47 and 53.
		assertEquals(16000 * 100 / this.harness.audio.length, bar.getProgress() * 100 / bar.getMax(), 3);
		// finish lets the rest of the stepped download complete.
		this.harness.finish.countDown();
		this.assertDownloaded(stepped);

		// onNewIntent moves this same activity to index 2, so context item 12 then acts on plain.
		this.episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
		this.episode.onContextItemSelected(new RoboMenuItem(12));
		this.assertDownloaded(this.plain);
	}

	@Test
	public void cancelFromBothMenus() throws Exception
	{
		// Round 0 uses the options menu and round 1 uses context items 12 and 13, both on the held
		// URL.
		for (int round = 0; round < 2; round++)
		{
			if (round == 0)
			{
				shadowOf(this.episode).clickMenuItem(R.id.download);
			}
			else
			{
				// Round 0 already counted down its latch, so a new one is needed to keep round 1's
				// download in DOWNLOADING.
				this.harness.release = new CountDownLatch(1);
				this.episode.onContextItemSelected(new RoboMenuItem(12));
			}
			this.harness.waitFor(() -> this.cache.getState(this.held) == CacheItem.CacheState.DOWNLOADING);
			assertTrue(this.optionsMenu().findItem(R.id.cancel_download).isVisible());
			if (round == 0)
			{
				shadowOf(this.episode).clickMenuItem(R.id.cancel_download);
			}
			else
			{
				this.episode.onContextItemSelected(new RoboMenuItem(13));
			}
			// settle runs the cancel on the main thread before release lets the transfer go on,
			// and the service must then end at CANCELLED.
			this.harness.settle();
			this.harness.release.countDown();
			this.harness.waitFor(() -> this.cache.getState(this.held) == CacheItem.CacheState.CANCELLED);
			assertEquals(CacheItem.CacheState.CANCELLED.getLabel(this.episode), this.status());
			assertFalse(this.barShown());
			// After a cancel the download entry is offered again.
			assertTrue(this.optionsMenu().findItem(R.id.download).isVisible());
		}
	}

	@Test
	public void deleteFromBothMenusAndFailedDelete() throws Exception
	{
		// Deletes act on plain, so the screen is moved to index 2 first.
		this.episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
		// Round 0 deletes through the options menu, round 1 through context item 19, and round 2
		// through the options menu on a path that cannot be removed. Round 2 returns after its
		// error check.
		for (int round = 0; round < 3; round++)
		{
			// Each round downloads plain again because the previous round deleted it.
			this.cache.download(this.plain, false);
			this.harness.waitFor(() -> this.cache.isCached(this.plain));
			final File file;
			file = new File(this.cache.getFilePath(this.plain));
			if (round == 2)
			{
				// A folder that holds a file can't be deleted
				file.delete();
				new File(file, "inside").mkdirs();
			}
			if (round == 1)
			{
				this.episode.onContextItemSelected(new RoboMenuItem(19));
			}
			else
			{
				shadowOf(this.episode).clickMenuItem(R.id.delete);
			}
			if (round == 2)
			{
				this.harness.waitFor(() -> this.status().startsWith("Error: "));
				// The expected text is unable_to_delete_file with the path, nested inside
				// error_message.
				assertEquals(this.episode.getString(R.string.error_message, this.episode.getString(R.string.unable_to_delete_file, file.getPath())), this.status());
				return;
			}
			this.harness.waitFor(() -> this.status().equals(this.episode.getString(R.string.status_deleted)));
			assertFalse(file.exists());
			assertEquals(this.episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
			// After 4.5 seconds of main-looper time the deleted status must have cleared to empty
			// text.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
			assertEquals("", this.status());
			assertTrue(this.optionsMenu().findItem(R.id.download).isVisible());
		}
	}

	@Test
	public void restoredCacheShowsDeleteOnceLoaded() throws Exception
	{
		final AudioCacheMap saved;
		// Builds a saved cache map that marks plain as downloaded and creates an empty file at its
		// path, so a new service has an entry to load.
		saved = new AudioCacheMap(1024, null);
		saved.setFileName(this.plain, saved.createFileName(this.plain));
		saved.setDownloaded(this.plain, true);
		new File(saved.getFilePath(this.plain)).getParentFile().mkdirs();
		new File(saved.getFilePath(this.plain)).createNewFile();
		saved.write(this.harness.app, "audio_cache.dat");
		// The running service is dropped and the file registered before binding again, so the new
		// service reads audio_cache.dat.
		this.harness.forget(AudioCacheService.class);
		AudioCacheService.registerCache("audio_cache.dat", null);
		this.cache = this.harness.service(AudioCacheService.class);

		this.episode = this.harness.build(Podcast31298_Episode.class, new Intent(this.harness.app, Podcast31298_Episode.class).putExtra("TRACK_INDEX", 2));
		final MenuBuilder menu;
		menu = this.optionsMenu();
		// Right after creation the saved map has not loaded yet, so delete is hidden.
		assertFalse(menu.findItem(R.id.delete).isVisible());
		this.harness.waitFor(() -> this.cache.isCached(this.plain));
		// The same menu object, never prepared again, shows delete once isCached turns true, so
		// the screen updates the item itself.
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	@Test
	public void stopBeforeServicesConnectUnbindsAndNextStartBindsAgain() throws Exception
	{
		final int bound;
		// Bindings that already exist are counted so the assertions measure only this screen's.
		bound = shadowOf(this.harness.app).getBoundServiceConnections().size();
		final ActivityController<Podcast31298_Episode> controller;
		controller = Robolectric.buildActivity(Podcast31298_Episode.class, new Intent(this.harness.app, Podcast31298_Episode.class).putExtra("TRACK_INDEX", 2)).create();
		// Started and stopped before the main thread runs the connection callbacks
		controller.get().onStart();
		controller.get().onStop();
		// settle delivers the queued connection callbacks after onStop. The count must be back to
		// its start value, so the stopped start leaves no binding.
		this.harness.settle();
		assertEquals(bound, shadowOf(this.harness.app).getBoundServiceConnections().size());

		controller.start().resume();
		this.harness.settle();
		// A full start leaves two more bindings, one for each service.
		assertEquals(bound + 2, shadowOf(this.harness.app).getBoundServiceConnections().size());
		controller.pause().stop().destroy();
	}

	@Test
	public void shareSendsEpisodeTextWhileEntryStaysHidden() throws Exception
	{
		// The share item is absent from the built menu, yet clicking its id through the shadow
		// still reaches the screen's handler.
		assertNull(this.optionsMenu().findItem(R.id.share));
		final AudioItem item;
		item = Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(1);
		shadowOf(this.episode).clickMenuItem(R.id.share);
		final Intent sent;
		sent = shadowOf(this.episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		final String date;
		// item.pubDate goes through DateParser and is formatted with the flags value the screen's
		// share text is expected to use.
		date = DateUtils.formatDateTime(this.episode, DateParser.parse(item.pubDate).getTime(), 524304);
		// The text is listening_to wrapped around the title, the date in parentheses and the held
		// URL.
		assertEquals(this.episode.getString(R.string.listening_to, item.title + " (" + date + ") " + this.held), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void preferencesChooseDownloadModeForNextStart() throws Exception
	{
		shadowOf(this.episode).clickMenuItem(R.id.preferences);
		final Intent opened;
		opened = shadowOf(this.episode).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
		this.harness.screen(PodcastPreferences.class, opened).findViewById(R.id.play_mode_download).performClick();
		// Choosing download mode stores the default play mode at once, before the episode screen
		// restarts.
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(this.harness.app));

		// The screen is stopped and started again so its next start reads the new mode.
		this.harness.controller(this.episode).pause().stop().start().resume();
		this.harness.settle();
		this.episode.findViewById(R.id.play).performClick();
		// In download mode, play queues held for download and does not start playback.
		assertEquals(CacheItem.CacheState.QUEUED, this.cache.getState(this.held));
		assertFalse(this.harness.service(AudioService.class).isPlaying());
	}

	@Test
	public void unmountedStorageStartsNoDownload() throws Exception
	{
		// Download mode is set first so that play goes to the cache rather than the player.
		this.choosePlayMode(R.id.play_mode_download);
		final Podcast31298_Episode third;
		third = this.harness.open(2);
		// Storage is unmounted after index 2 opens and before play is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		third.findViewById(R.id.play).performClick();
		this.harness.settle();
		assertEquals(this.episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(CacheItem.CacheState.NONE, this.cache.getState(this.plain));
		// No request reached the served URLs, so no download began.
		assertEquals(0, this.harness.requests.get());
	}

	@Test
	public void upReturnsToPodcastScreen() throws Exception
	{
		// Up must be enabled on the action bar. Clicking home then has to start the launcher
		// screen and finish this one.
		assertTrue((this.episode.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(this.episode).clickMenuItem(android.R.id.home);
		final Intent parent;
		parent = shadowOf(this.episode).getNextStartedActivity();
		assertEquals(Podcast31298.class.getName(), parent.getComponent().getClassName());
		assertTrue(this.episode.isFinishing());
	}
}
