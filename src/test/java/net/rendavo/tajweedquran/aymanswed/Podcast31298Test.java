/*
 * Starts from the launcher screen and requires its list to hold at least three episodes. It taps
 * the second row and follows the started intent into the episode screen. Both services are bound
 * before that screen is built from the intent. The screen must show the playlist item at index 1,
 * with the list's row count as the track total.
 */
package net.rendavo.tajweedquran.aymanswed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher lists the episodes and opens the tapped one.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31298Test
{
	private final AppHarness harness = new AppHarness();

	@After
	public void tearDown()
	{
		this.harness.close();
	}

	@Test
	public void launcherListsEpisodesAndOpensTappedOne() throws Exception
	{
		final Podcast31298 launcher;
		launcher = this.harness.screen(Podcast31298.class, null);
		final ListView list;
		list = (ListView) launcher.findViewById(R.id.episode_list);
		final int count;
		count = list.getAdapter().getCount();
		assertTrue(count >= 3);
		for (int index = 0; index < count; index++)
		{
			// Each row is printed so the run's output shows what the adapter holds.
			System.out.println("Episode row " + (index + 1) + ": " + list.getAdapter().getItem(index));
		}

		// Position 1 is the second row, which must open playlist index 1, shown as 2 of the row
		// count.
		shadowOf(list).performItemClick(1);
		final Intent started;
		started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Podcast31298_Episode.class.getName(), started.getComponent().getClassName());
		this.harness.service(AudioService.class);
		this.harness.service(AudioCacheService.class);
		final Podcast31298_Episode episode;
		episode = this.harness.screen(Podcast31298_Episode.class, started);

		final AudioItem item;
		item = Podcast31298_PlaylistManager.getCurrentPlaylist().getItem(1);
		assertEquals(item.title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
		assertEquals("2 of " + count, ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
		assertEquals(item.description, ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
	}
}
