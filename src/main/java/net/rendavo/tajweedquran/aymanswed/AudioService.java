/*
 * Screens send PLAY, PAUSE and STOP intents or call the bound service. play picks the track,
 * chooses its source and prepares the player asynchronously; onPrepared starts playback and
 * onCompletion moves on to the next index. Every state change goes through setState, which copies
 * it into the playlist, into the track's entry in the cache registered as audio_cache.dat, and
 * into a STATE_CHANGED broadcast. The cache is looked up afresh on each use, so it may be
 * registered or replaced at any time.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. A remote track whose file the audio cache holds
 * plays from that file, any other remote track streams from its URL. When a track completes the
 * next one starts. State, position and track changes are broadcast for the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/** The cache file that the app's screens make current. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Set from the PLAY intent and kept when the intent has none; it is only echoed back in
	 * STATE_CHANGED.
	 */
	int playerType;
	State state = State.Stopped;
	/**
	 * -1 when no track is current; setPlaylist resets it for a different list.
	 */
	int currentIndex = -1;
	MediaPlayer player;
	private Playlist playlist;
	private boolean streaming;
	private boolean playingFromCache;
	private int startPosition;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy()
	{
		this.player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action;
		action = intent.getAction();
		if ("net.rendavo.tajweedquran.aymanswed.audio.action.PLAY".equals(action))
		{
			this.playerType = intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", this.playerType);
			// A missing TRACK_INDEX gives -1, which matches no item, and a missing SEEK_TO starts
			// the track at 0.
			this.play(intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", -1), intent.getIntExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_TO", 0));
		}
		else if ("net.rendavo.tajweedquran.aymanswed.audio.action.PAUSE".equals(action) && this.state == State.Playing)
		{
			// Pausing is honored only while playing, and the position is broadcast so screens can
			// show where playback stopped.
			this.player.pause();
			this.setState(State.Paused);
			this.broadcastPosition(this.getPosition());
		}
		else if ("net.rendavo.tajweedquran.aymanswed.audio.action.STOP".equals(action) && this.state != State.Stopped)
		{
			// STOP from any state but Stopped, Preparing included, halts the player.
			this.player.stop();
			this.setState(State.Stopped);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track at index, else prepares it and starts it at position.
	 */
	private void play(int index, int position)
	{
		final AudioItem item;
		item = this.playlist != null ? this.playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		// Resuming ignores the requested position and continues from where the pause left off.
		if (index == this.currentIndex && this.state == State.Paused)
		{
			this.player.start();
			this.setState(State.Playing);
			return;
		}
		final boolean trackChanged;
		trackChanged = index != this.currentIndex;
		this.currentIndex = index;
		this.playlist.currentIndex = index;
		if (trackChanged)
		{
			final Intent intent;
			intent = new Intent("net.rendavo.tajweedquran.aymanswed.broadcast.TRACK_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TRACK_INDEX", index);
			this.broadcastManager.sendBroadcast(intent);
		}
		final AudioCacheMap cache;
		cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		// A remote track plays from its file only when the cache is registered and holds a
		// complete download; local and bundled tracks count as neither cached nor streaming.
		this.playingFromCache = item.isRemote() && cache != null && cache.isCached(item.url);
		this.streaming = item.isRemote() && !this.playingFromCache;
		this.startPosition = position;
		// reset returns the player to its idle state, which setDataSource requires after an
		// earlier track.
		this.player.reset();
		this.setState(State.Preparing);
		try
		{
			if (item.isBundled())
			{
				// An android.resource URI needs the context to resolve it, while file paths and
				// HTTP URLs go in as plain strings.
				this.player.setDataSource(this, Uri.parse(item.url));
			}
			else
			{
				this.player.setDataSource(this.playingFromCache ? cache.getFilePath(item.url) : item.url);
			}
			this.player.prepareAsync();
		}
		catch (IOException | RuntimeException ex)
		{
			// A failure to set the source goes through onError, so the player is reset and ERROR
			// is broadcast just as for a playback error.
			this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// startPosition is the SEEK_TO value of the PLAY that prepared this track; tracks started
		// by onCompletion use 0.
		if (this.startPosition > 0)
		{
			mediaPlayer.seekTo(this.startPosition);
		}
		mediaPlayer.start();
		this.setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Example: with three tracks, finishing index 1 plays index 2 from the start, and
		// finishing index 2 stops.
		if (this.playlist != null && this.playlist.hasItem(this.currentIndex + 1))
		{
			this.play(this.currentIndex + 1, 0);
		}
		else
		{
			this.setState(State.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		mediaPlayer.reset();
		this.setState(State.Stopped);
		final Intent intent;
		intent = new Intent("net.rendavo.tajweedquran.aymanswed.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and start the next track.
		return true;
	}

	/**
	 * The audio cache follows the state of the track that plays.
	 */
	private void setState(State state)
	{
		this.state = state;
		if (this.playlist != null)
		{
			this.playlist.state = state;
		}
		final AudioCacheMap cache;
		cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		// Preparing is not written to the cache, and an empty url means no track is current, so
		// nothing is written then.
		if (cache != null && state != State.Preparing && this.getCurrentItem().url.length() > 0)
		{
			// Example: Playing while streaming writes STREAMING, and Playing from a cached or
			// local file writes PLAYING.
			cache.setState(this.getCurrentItem().url, state == State.Paused ? CacheItem.CacheState.PAUSED : state == State.Stopped ? CacheItem.CacheState.STOPPED : this.streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		}
		final Intent intent;
		intent = new Intent("net.rendavo.tajweedquran.aymanswed.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.STATE", state.name());
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PLAYER_TYPE", this.playerType);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.CURRENT_ITEM", this.getCurrentItem());
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		final Intent intent;
		intent = new Intent("net.rendavo.tajweedquran.aymanswed.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE carries the track URL, and SEEK_POSITION the position in milliseconds.
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.FILE", this.getCurrentItem().url);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.SEEK_POSITION", position);
		this.broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	/**
	 * The same list in another object takes over the playing index and state. Another list leaves
	 * no track current.
	 */
	public void setPlaylist(Playlist playlist)
	{
		if (playlist != null && playlist.isSameAs(this.playlist))
		{
			playlist.currentIndex = this.currentIndex;
			playlist.state = this.state;
		}
		else
		{
			this.currentIndex = -1;
		}
		this.playlist = playlist;
	}

	public int getPlayerType()
	{
		return this.playerType;
	}

	public State getState()
	{
		return this.state;
	}

	/**
	 * An empty item, whose url is "", when no track is current.
	 */
	public AudioItem getCurrentItem()
	{
		final AudioItem item;
		item = this.playlist != null ? this.playlist.getItem(this.currentIndex) : null;
		return item != null ? item : new AudioItem();
	}

	public boolean isPlaying()
	{
		return this.state == State.Playing;
	}

	public boolean isPaused()
	{
		return this.state == State.Paused;
	}

	public boolean isPrepared()
	{
		return this.state == State.Playing || this.state == State.Paused;
	}

	public boolean isStreaming()
	{
		// streaming keeps its value after a stop, so the state check keeps a stopped track from
		// reporting as streaming.
		return this.state != State.Stopped && this.streaming;
	}

	public boolean isPlayingFromCache()
	{
		return this.state != State.Stopped && this.playingFromCache;
	}

	/**
	 * -1 when no track is prepared.
	 */
	public int getPosition()
	{
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		// A seek before the track is prepared is ignored and broadcasts nothing.
		if (this.isPrepared())
		{
			this.player.seekTo(position);
			this.broadcastPosition(position);
		}
	}

	/**
	 * The active player holds the audio focus.
	 */
	public void setActive(boolean active)
	{
		final AudioManager audioManager;
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		if (active)
		{
			// With a null listener, this service is not told when another app takes the focus.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		else
		{
			audioManager.abandonAudioFocus(null);
		}
	}
}
