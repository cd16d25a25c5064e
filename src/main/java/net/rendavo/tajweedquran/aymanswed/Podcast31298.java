/*
 * Reads the bundled episode list into a playlist, makes it the current playlist for the podcast's
 * screens, shows its titles and opens a tapped episode in Podcast31298_Episode with its index.
 * onCreate parses res/raw/podcast31298_episodes.json through readPlaylist, stores the result in
 * the static holder of Podcast31298_PlaylistManager, and only then fills the list, so an episode
 * screen started from a tap finds the same Playlist object its TRACK_INDEX points into.
 * createPlayIntent is a static helper that builds a PendingIntent aimed at AudioService.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's screen, and the app's start: lists the episodes that ship in
 * res/raw/podcast31298_episodes.json, makes them the current playlist and opens a tapped one in
 * Podcast31298_Episode.
 */
public class Podcast31298 extends AndromoActivity
{
	/**
	 * Sent when a download finishes, it has AudioService play that track of the playlist, which
	 * the episode screen hands to the service.
	 */
	public static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		final Intent intent;
		// The intent names AudioService as its component, so only that service receives it,
		// whatever the action string.
		intent = new Intent("net.rendavo.tajweedquran.aymanswed.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", 2);
		// PendingIntents whose intents differ only in extras are matched by request code, so
		// distinct codes keep two pending tracks apart; with a repeated code, FLAG_UPDATE_CURRENT
		// makes the newer track index replace the older one. FLAG_IMMUTABLE stops the holder from
		// filling in the intent.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.podcast_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Playlist playlist;
		playlist = this.readPlaylist();
		// Each onCreate replaces the current playlist with a freshly parsed object, which the
		// episode screen then looks up.
		Podcast31298_PlaylistManager.setCurrentPlaylist(playlist);
		final List<String> titles;
		titles = new ArrayList<>();
		// Titles are added in playlist order, so a list position is also the track index.
		for (int index = 0; index < playlist.size(); index++)
		{
			titles.add(playlist.getItem(index).title);
		}
		final ListView list;
		list = (ListView) this.findViewById(R.id.episode_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Intent intent;
				intent = new Intent(Podcast31298.this, Podcast31298_Episode.class);
				intent.putExtra("TRACK_INDEX", position);
				Podcast31298.this.startActivity(intent);
			}
		});
	}

	private Playlist readPlaylist()
	{
		final List<AudioItem> items;
		items = new ArrayList<>();
		// try-with-resources closes the raw resource stream even when parsing fails.
		try (InputStream in = this.getResources().openRawResource(R.raw.podcast31298_episodes))
		{
			final JSONArray episodes;
			// The whole file is read as one UTF-8 string and must be a JSON array of episode
			// objects.
			episodes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int index = 0; index < episodes.length(); index++)
			{
				final JSONObject episode;
				episode = episodes.getJSONObject(index);
				final AudioItem item;
				item = new AudioItem();
				// getString throws when title or url is missing, which fails the whole list; the
				// optional fields fall back to null, and duration to 0 when absent or not a
				// number.
				item.title = episode.getString("title");
				item.url = episode.getString("url");
				item.description = episode.optString("description", null);
				item.pubDate = episode.optString("pubDate", null);
				item.duration = episode.optInt("duration");
				items.add(item);
			}
		}
		catch (IOException | JSONException ex)
		{
			// Any read or parse failure becomes an unchecked exception, so onCreate fails rather
			// than showing a partial list.
			throw new IllegalStateException("Unreadable episode list", ex);
		}
		final Playlist playlist;
		playlist = new Playlist(items);
		// The playlist records the full and the simple class name of the episode screen that shows
		// its tracks.
		playlist.className = Podcast31298_Episode.class.getName();
		playlist.classNamePart = Podcast31298_Episode.class.getSimpleName();
		return playlist;
	}
}
