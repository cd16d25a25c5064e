/*
 * Plays episodes from the episode screen with the real AudioService and AudioCacheService bound.
 * setUp serves three URLs, places a local path first, and opens the screen on index 0. Helpers
 * click a view or advance the main looper and then settle the harness, so service callbacks reach
 * the screen before the assertions run. Playback is read from the service's state, position and
 * currentIndex. The screen is read from button visibility, status text, time labels and the seek
 * bar. Progress for episodes that are not playing is stored per URL in the cache service, and
 * AppHarness.media receives each cached file path before that file plays.
 */
package net.rendavo.tajweedquran.aymanswed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Playback from the episode screen, as a user runs it, through the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Local path for index 0, so the first episode is neither streamed nor played from the cache,
	 * and its progress is kept in the cache service under this path.
	 */
	private static final String LOCAL = "/sdcard/Podcasts/local.mp3";
	private final AppHarness harness = new AppHarness();
	private String server;
	private Podcast31298_Episode episode;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		this.server = this.harness.serve();
		// Index 0 is the local file, and indexes 1 to 3 are served URLs.
		this.episode = this.harness.episode(0, LOCAL, this.server + "episode2.mp3", this.server + "episode3.mp3", this.server + "episode4.mp3");
		this.audio = this.harness.service(AudioService.class);
		this.cache = this.harness.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		this.harness.close();
	}

	private static boolean shows(Podcast31298_Episode screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(Podcast31298_Episode screen, int id) throws Exception
	{
		screen.findViewById(id).performClick();
		// settle after each click lets the service's replies update the screen.
		this.harness.settle();
	}

	private void runFor(int milliseconds) throws Exception
	{
		// Advancing the main looper's clock drives both playback and the screen's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		this.harness.settle();
	}

	/** A user's drag of the seek bar, which the bar reports as from the user. */
	private void drag(Podcast31298_Episode screen, int position) throws Exception
	{
		// The public setProgress reports fromUser as false. Calling setProgressInternal with true
		// makes the bar's listener see a user change.
		ReflectionHelpers.callInstanceMethod(screen.findViewById(R.id.seekbar), "setProgressInternal", ClassParameter.from(int.class, position), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		this.harness.settle();
	}

	private void assertPlaying(Podcast31298_Episode screen, int track, CacheItem.CacheState status)
	{
		assertTrue(this.audio.isPlaying());
		assertEquals(track, this.audio.currentIndex);
		assertTrue(shows(screen, R.id.pause));
		assertFalse(shows(screen, R.id.play));
		assertEquals(status.getLabel(screen), AppHarness.text(screen, R.id.status_text));
		// Every track checked here is expected to show 1:00 as its total.
		assertEquals("1:00", AppHarness.text(screen, R.id.time_total));
	}

	@Test
	public void playsLocalCachedAndStreamedEpisodes() throws Exception
	{
		this.click(this.episode, R.id.play);
		assertPlaying(this.episode, 0, CacheItem.CacheState.PLAYING);
		// The local path plays with status PLAYING and neither streaming nor cache flags set.
		assertFalse(this.audio.isStreaming() || this.audio.isPlayingFromCache());
		this.runFor(2000);
		// Two seconds of looper time must move the bar at least 1000, so its progress counts
		// milliseconds.
		assertTrue(((SeekBar) this.episode.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertNotEquals("0:00", AppHarness.text(this.episode, R.id.time_current));

		final String cached;
		cached = this.server + "episode2.mp3";
		// episode2 is downloaded and waited on first, so playing index 1 uses the cached file.
		this.cache.download(cached, false);
		this.harness.waitFor(() -> this.cache.isCached(cached));
		AppHarness.media(this.cache.getFilePath(cached));
		final Podcast31298_Episode second;
		second = this.harness.open(1);
		this.click(second, R.id.play);
		assertPlaying(second, 1, CacheItem.CacheState.PLAYING);
		assertTrue(this.audio.isPlayingFromCache());

		final Podcast31298_Episode third;
		third = this.harness.open(2);
		this.click(third, R.id.play);
		// Index 2 was never downloaded, so it streams, and the status is STREAMING.
		assertPlaying(third, 2, CacheItem.CacheState.STREAMING);
		assertTrue(this.audio.isStreaming());
	}

	@Test
	public void downloadModePlaysWhenDownloaded() throws Exception
	{
		final PodcastPreferences preferences;
		preferences = this.harness.screen(PodcastPreferences.class, null);
		// In download mode, play on index 1 downloads first and starts playing only once the file
		// is cached.
		preferences.findViewById(R.id.play_mode_download).performClick();
		final Podcast31298_Episode second;
		second = this.harness.open(1);
		final String url;
		url = this.server + "episode2.mp3";

		second.findViewById(R.id.play).performClick();
		AppHarness.media(this.cache.getFilePath(url));
		this.harness.waitFor(() -> this.audio.isPlaying());
		assertTrue(this.cache.isCached(url));
		assertEquals(1, this.audio.currentIndex);
		assertTrue(this.audio.isPlayingFromCache());

		final Podcast31298_Episode third;
		third = this.harness.open(2);
		// Context item 11 on index 2 must follow the same download-then-play path.
		third.onContextItemSelected(new RoboMenuItem(11));
		AppHarness.media(this.cache.getFilePath(this.server + "episode3.mp3"));
		this.harness.waitFor(() -> this.audio.currentIndex == 2 && this.audio.isPlaying());
		assertTrue(this.audio.isPlayingFromCache());
	}

	@Test
	public void pauseBlinksTimeAndPlayResumes() throws Exception
	{
		this.click(this.episode, R.id.play);
		// Playback runs three seconds before pausing, so there is a position to resume from.
		this.runFor(3000);
		this.click(this.episode, R.id.pause);
		final int paused;
		paused = this.audio.getPosition();
		assertTrue(this.audio.isPaused());
		assertEquals(CacheItem.CacheState.PAUSED.getLabel(this.episode), AppHarness.text(this.episode, R.id.status_text));
		assertTrue(shows(this.episode, R.id.play));
		final boolean visible;
		// While paused, the current time blinks, so its visibility must differ 500 ms later.
		visible = shows(this.episode, R.id.time_current);
		this.runFor(500);
		assertNotEquals(visible, shows(this.episode, R.id.time_current));

		this.click(this.episode, R.id.play);
		assertTrue(this.audio.isPlaying());
		// Play resumes within 100 ms of the paused position.
		assertEquals(paused, this.audio.getPosition(), 100);
		assertTrue(shows(this.episode, R.id.time_current));
	}

	@Test
	public void stopFromBothMenus() throws Exception
	{
		// Each stop path starts from a playing state: first the options item, then context item
		// 17.
		for (Runnable stop : new Runnable[]{() -> shadowOf(this.episode).clickMenuItem(R.id.stop), () -> this.episode.onContextItemSelected(new RoboMenuItem(17))})
		{
			this.click(this.episode, R.id.play);
			this.runFor(2000);
			stop.run();
			this.harness.settle();
			assertEquals(AudioService.State.Stopped, this.audio.getState());
			// Stopping resets the time label to 0:00 and the bar to zero.
			assertEquals("0:00", AppHarness.text(this.episode, R.id.time_current));
			assertEquals(0, ((SeekBar) this.episode.findViewById(R.id.seekbar)).getProgress());
			assertTrue(shows(this.episode, R.id.play));
		}
	}

	@Test
	public void rewindFromBothMenus() throws Exception
	{
		// Play is pressed once here. Each round then runs three more seconds from the rewound
		// start and presses play again at its end.
		this.click(this.episode, R.id.play);
		for (Runnable rewind : new Runnable[]{() -> shadowOf(this.episode).clickMenuItem(R.id.rewind), () -> this.episode.onContextItemSelected(new RoboMenuItem(18))})
		{
			this.runFor(3000);
			this.click(this.episode, R.id.pause);
			// Pausing stores about 3000 ms as progress under LOCAL.
			assertEquals(3000, this.cache.getProgress(LOCAL), 100);
			rewind.run();
			this.harness.settle();
			// Rewind zeroes both the player position and the stored progress.
			assertEquals(0, this.audio.getPosition());
			assertEquals(0, this.cache.getProgress(LOCAL));
			assertEquals(0, ((SeekBar) this.episode.findViewById(R.id.seekbar)).getProgress());
			assertEquals("0:00", AppHarness.text(this.episode, R.id.time_current));
			this.click(this.episode, R.id.play);
		}
	}

	@Test
	public void seekBarDragSeeksOrStoresProgress() throws Exception
	{
		this.click(this.episode, R.id.play);
		// A drag on the playing track seeks the player and also stores 20000 as its progress.
		this.drag(this.episode, 20000);
		assertEquals(20000, this.audio.getPosition(), 100);
		assertEquals(20000, this.cache.getProgress(LOCAL));
		assertEquals("0:20", AppHarness.text(this.episode, R.id.time_current));

		final Podcast31298_Episode second;
		second = this.harness.open(1);
		final String url;
		url = this.server + "episode2.mp3";
		// A drag on a track that is not playing only stores progress for its URL. The player stays
		// on index 0 at 20 s.
		this.drag(second, 30000);
		assertEquals(30000, this.cache.getProgress(url));
		assertEquals(0, this.audio.currentIndex);
		assertEquals(20000, this.audio.getPosition(), 100);

		// Playing index 1 then starts from the stored 30000.
		this.click(second, R.id.play);
		assertEquals(1, this.audio.currentIndex);
		assertEquals(30000, this.audio.getPosition(), 100);
	}

	@Test
	public void screenFollowsService() throws Exception
	{
		this.click(this.episode, R.id.play);
		// Sixty-one seconds passes the end of the one-minute track, so the service moves to index
		// 1 and the screen follows to its title.
		this.runFor(61000);
		assertEquals(1, this.audio.currentIndex);
		final AudioItem next;
		next = Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(1);
		assertEquals(next.title, AppHarness.text(this.episode, R.id.title_text));
		assertTrue(shows(this.episode, R.id.pause));

		// A player error must show the ERROR status label.
		shadowOf(this.audio.player).invokeErrorListener(1, 0);
		this.harness.settle();
		assertEquals(CacheItem.CacheState.ERROR.getLabel(this.episode), AppHarness.text(this.episode, R.id.status_text));

		this.click(this.episode, R.id.play);
		this.runFor(2000);
		this.click(this.episode, R.id.pause);
		this.runFor(1500);
		final Intent other;
		// A Playing broadcast with player type 1 is sent by the test itself rather than by
		// AudioService.
		other = new Intent("net.rendavo.tajweedquran.aymanswed.broadcast.STATE_CHANGED");
		other.putExtra("net.rendavo.tajweedquran.aymanswed.extra.STATE", "Playing");
		other.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 1);
		LocalBroadcastManager.getInstance(this.episode).sendBroadcast(other);
		this.runFor(1000);
		// The paused position was about two seconds. After the broadcast the screen must show
		// 0:00, a zero bar, a steadily shown time and the play button.
		assertEquals("0:00", AppHarness.text(this.episode, R.id.time_current));
		assertEquals(0, ((SeekBar) this.episode.findViewById(R.id.seekbar)).getProgress());
		assertTrue(shows(this.episode, R.id.time_current));
		assertTrue(shows(this.episode, R.id.play));
	}

	@Test
	public void gotoCurrentTrackShowsOnlyForAnotherPlayingTrack() throws Exception
	{
		final MenuBuilder menu;
		menu = new MenuBuilder(this.episode);
		this.episode.onCreateOptionsMenu(menu);
		this.episode.onPrepareOptionsMenu(menu);
		// On index 0 with nothing playing the item is hidden, yet clicking its id still gives the
		// no_current_track toast.
		assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
		shadowOf(this.episode).clickMenuItem(R.id.goto_current_track);
		assertEquals(this.episode.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		this.click(this.episode, R.id.play);
		final Podcast31298_Episode third;
		third = this.harness.open(2);
		final MenuBuilder thirdMenu;
		thirdMenu = new MenuBuilder(third);
		third.onCreateOptionsMenu(thirdMenu);
		third.onPrepareOptionsMenu(thirdMenu);
		// With index 0 playing, the screen on index 2 shows the item, and clicking it switches
		// that screen to index 0's title.
		assertTrue(thirdMenu.findItem(R.id.goto_current_track).isVisible());
		shadowOf(third).clickMenuItem(R.id.goto_current_track);
		assertEquals(Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(0).title, AppHarness.text(third, R.id.title_text));
		// The playing screen itself keeps the item hidden because its own track is the current
		// one.
		this.episode.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
	}
}
