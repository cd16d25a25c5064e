package net.rendavo.tajweedquran.aymanswed;

/**
 * How a remote episode plays: streamed from its URL, or downloaded into the cache first.
 */
public enum PlaybackMode
{
	STREAM,
	DOWNLOAD
}
