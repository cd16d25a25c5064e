/*
 * Carries one playlist track's URL and metadata, and is Parcelable so that it can travel in
 * intents such as AudioService's state broadcasts.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. duration is in seconds.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Starts as "" so the prefix tests work on an item created with no data.
	 */
	public String url = "";
	public String title;
	public String artist;
	public String album;
	public String pubDate;
	public String description;
	public int duration;

	public AudioItem()
	{
	}

	private AudioItem(Parcel in)
	{
		// Fields are read in the order writeToParcel writes them; changing one order without the
		// other mixes up the fields.
		this.url = in.readString();
		this.title = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.pubDate = in.readString();
		this.description = in.readString();
		this.duration = in.readInt();
	}

	public boolean isSameAs(AudioItem other)
	{
		// Only the URLs are compared, so two items with different metadata but the same URL count
		// as one track.
		return other != null && this.url.equals(other.url);
	}

	public boolean isRemote()
	{
		return this.url.startsWith("http://") || this.url.startsWith("https://");
	}

	public boolean isLocal()
	{
		return this.url.startsWith("/") || this.url.startsWith("file:");
	}

	public boolean isBundled()
	{
		return this.url.startsWith("android.resource:");
	}

	/**
	 * A remote stream playlist (m3u, m3u8, pls) is a live stream, which has no file to download.
	 */
	public boolean isLive()
	{
		return this.isRemote() && this.url.matches("(?i).*\\.(m3u8?|pls)");
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.pubDate);
		out.writeString(this.description);
		out.writeInt(this.duration);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
