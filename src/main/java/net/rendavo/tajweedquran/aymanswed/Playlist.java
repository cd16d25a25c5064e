package net.rendavo.tajweedquran.aymanswed;

import java.util.List;

/**
 * The tracks a player plays, with the index and state of the one playing. className and
 * classNamePart name the screen that shows the list.
 */
public class Playlist
{
	public AudioService.State state = AudioService.State.Stopped;
	public String className = "";
	public String classNamePart = "";
	int currentIndex = -1;
	private final List<AudioItem> items;

	public Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	public int size()
	{
		return this.items.size();
	}

	public boolean hasItem(int index)
	{
		return index >= 0 && index < this.items.size();
	}

	public AudioItem getItem(int index)
	{
		return this.hasItem(index) ? this.items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return this.hasItem(this.currentIndex) ? this.currentIndex : -1;
	}

	public AudioItem getCurrentItem()
	{
		return this.getItem(this.currentIndex);
	}

	/**
	 * The same tracks in the same order, whether or not it is the same object.
	 */
	public boolean isSameAs(Playlist other)
	{
		if (other == null || other.size() != this.size())
		{
			return false;
		}
		for (int index = 0; index < this.size(); index++)
		{
			if (!this.items.get(index).isSameAs(other.items.get(index)))
			{
				return false;
			}
		}
		return true;
	}
}
