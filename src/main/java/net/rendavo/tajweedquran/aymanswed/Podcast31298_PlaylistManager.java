package net.rendavo.tajweedquran.aymanswed;

/**
 * Holds the playlist of the Podcast31298 podcast that its screens show.
 */
public final class Podcast31298_PlaylistManager
{
	private static Playlist currentPlaylist;

	private Podcast31298_PlaylistManager()
	{
	}

	public static Playlist getCurrentPlaylist()
	{
		return Podcast31298_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast31298_PlaylistManager.currentPlaylist = playlist;
	}
}
