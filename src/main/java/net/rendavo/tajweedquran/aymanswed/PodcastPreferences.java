/*
 * Keeps the podcast's default play mode for remote episodes in the default SharedPreferences,
 * stored under "play_mode" as the PlaybackMode constant's name. getDefaultPlayMode reads it for
 * any caller, STREAM when nothing is stored, and the screen's radio group shows the stored choice
 * and writes each new one back.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

/**
 * The podcast's settings: the default play mode of remote episodes.
 */
public class PodcastPreferences extends Activity
{
	private static final String PLAY_MODE = "play_mode";

	public static PlaybackMode getDefaultPlayMode(Context context)
	{
		// The stored string goes through valueOf, so it has to be an exact constant name such as
		// "DOWNLOAD"; any other string makes valueOf throw.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PodcastPreferences.PLAY_MODE, PlaybackMode.STREAM.name()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.podcast_preferences);
		final RadioGroup group;
		group = (RadioGroup) this.findViewById(R.id.play_mode);
		// The stored mode is checked before the listener is attached, so showing it does not write
		// it back.
		group.check(PodcastPreferences.getDefaultPlayMode(this) == PlaybackMode.DOWNLOAD ? R.id.play_mode_download : R.id.play_mode_stream);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				final PlaybackMode mode;
				// Any checked id other than the download button counts as STREAM.
				mode = checkedId == R.id.play_mode_download ? PlaybackMode.DOWNLOAD : PlaybackMode.STREAM;
				// apply() commits in memory at once and writes to disk in the background.
				PreferenceManager.getDefaultSharedPreferences(PodcastPreferences.this).edit().putString(PodcastPreferences.PLAY_MODE, mode.name()).apply();
			}
		});
	}
}
