/*
 * Keeps the records of one cache file in a map that is bounded by size and ordered by access. read
 * and write move the map to and from a private file, and AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater call them. Setters create a missing entry and getters do not. Each new entry
 * may evict the least recently used one, together with its audio file.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems of one cache file, keyed by URL. It keeps at most size entries: past that the
 * least recently used entry is dropped and its downloaded file deleted. Every method locks the map,
 * since the saver and the updater read and change it off the main thread.
 */
public class AudioCacheMap
{
	/**
	 * With a limit of 0 every entry is dropped as soon as it is put, so this shared map stays
	 * empty whatever is set on it.
	 */
	static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

	AudioCache.StatusListener statusListener;
	/**
	 * Told of each file deleted by eviction, with the URL, the path and whether File.delete
	 * succeeded; null skips the report but not the deletion.
	 */
	FileDeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, FileDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The argument true orders by access: get and put move an entry to the end, so the eldest
		// is the least recently used; containsKey and iteration leave the order alone.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after each put: with size 3, putting a fourth URL makes size() 4, so the
				// eldest entry is removed.
				if (this.size() <= size)
				{
					return false;
				}
				final CacheItem item;
				item = eldest.getValue();
				if (item.downloaded && item.fileName.length() > 0)
				{
					final String path;
					path = AudioCacheMap.this.getFilePath(item);
					final boolean success;
					success = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Reads a map written by write from the app's private files folder.
	 */
	static AudioCacheMap read(Context context, String fileName, FileDeleteListener deleteListener) throws IOException
	{
		final AudioCacheMap map;
		map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		// Entries come back in the order write stored them, least recently used first; a file with
		// more entries than the default size loses its earliest ones here.
		try (DataInputStream in = new DataInputStream(context.openFileInput(fileName)))
		{
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item;
				item = new CacheItem();
				final String uri;
				uri = in.readUTF();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				// The state is not stored, so it is rebuilt here: a finished download reads as
				// DOWNLOADED, anything else as NONE.
				item.state = item.downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
				map.items.put(uri, item);
			}
		}
		return map;
	}

	synchronized void write(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
		{
			// Layout: an int count, then for each entry the URL and file name as modified UTF-8,
			// the downloaded flag and the progress int; read must follow the same order.
			out.writeInt(this.items.size());
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
			{
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().fileName);
				out.writeBoolean(entry.getValue().downloaded);
				out.writeInt(entry.getValue().progress);
			}
		}
	}

	private CacheItem item(String uri)
	{
		CacheItem item;
		item = this.items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isCached(String uri)
	{
		final CacheItem item;
		item = this.items.get(uri);
		return item != null && item.downloaded && item.fileName.length() > 0;
	}

	public synchronized boolean containsItem(String uri)
	{
		return this.items.containsKey(uri);
	}

	public synchronized CacheItem getCacheItem(String uri)
	{
		final CacheItem item;
		item = this.items.get(uri);
		// An unknown URL yields an empty item that is not stored, so reads do not grow the map or
		// evict anything.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri)
	{
		return this.getCacheItem(uri).state;
	}

	public synchronized void setState(String uri, CacheItem.CacheState state)
	{
		this.item(uri).state = state;
		if (this.statusListener != null)
		{
			this.statusListener.onStatusChanged(uri, state);
		}
	}

	public synchronized int getProgress(String uri)
	{
		return this.getCacheItem(uri).progress;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		this.item(uri).progress = progress;
	}

	public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state)
	{
		this.item(uri).progress = progress;
		this.setState(uri, state);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded)
	{
		this.item(uri).downloaded = downloaded;
	}

	/**
	 * The last part of the URI's path, behind the hash of the whole URI so that two URIs never
	 * share a file.
	 */
	public String createFileName(String uri)
	{
		final String name;
		name = AudioCacheService.baseName(Uri.parse(uri).getPath()).replaceAll("[^A-Za-z0-9._-]", "_");
		// If baseName gives "sura 1.mp3", the space becomes "_" and the result is the URI's hash
		// in hex followed by "_sura_1.mp3"; an empty name leaves only the hash.
		return Integer.toHexString(uri.hashCode()) + (name.length() > 0 ? "_" + name : "");
	}

	public synchronized void setFileName(String uri, String fileName)
	{
		this.item(uri).fileName = fileName;
	}

	public synchronized String getFileName(String uri)
	{
		return this.getCacheItem(uri).fileName;
	}

	public synchronized String getFilePath(String uri)
	{
		return this.getFilePath(this.getCacheItem(uri));
	}

	private String getFilePath(CacheItem item)
	{
		return item.fileName.length() > 0 ? new File(this.getCacheDirectory(), item.fileName).getPath() : "";
	}

	/**
	 * The app's own cache folder on the external storage, which needs no permission.
	 */
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	public void merge(AudioCacheMap other)
	{
		final Map<String, CacheItem> copy;
		// The other map is copied under its own lock and merged under this one, so both locks are
		// never held at once and two maps merging into each other cannot deadlock; a URL in both
		// maps takes the other map's item.
		synchronized (other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			this.items.putAll(copy);
		}
	}

	public interface FileDeleteListener
	{
		void onFileDeleted(String fileName, String path, boolean success);
	}
}
