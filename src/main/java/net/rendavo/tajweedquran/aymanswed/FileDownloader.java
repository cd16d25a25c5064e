/*
 * onStartCommand runs on the main thread as each intent arrives and marks or clears the
 * cancellation of its FROM_URI. onHandleIntent works through the queued downloads one by one on
 * the worker thread and checks those marks. Data goes to TO_PATH plus ".part" and is renamed to
 * TO_PATH only when complete, so a partial download is not left at TO_PATH. reply and progress
 * build every broadcast from the request's extras.
 */
package net.rendavo.tajweedquran.aymanswed;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, off the main thread. It asks with
 * ACCEPT_HEADER, refuses a reply whose type is in UNACCEPTABLE_MIME_TYPES, and keeps an existing
 * TO_PATH unless OVERWRITE is set. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR, each with all the request's extras. The CANCEL action stops the download of FROM_URI:
 * a queued one before it starts, a running one at its next read.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Static and concurrent, because the main thread adds marks while the worker thread reads and
	 * removes them.
	 */
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String fromUri;
		fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
		if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			FileDownloader.cancelled.add(fromUri);
		}
		else
		{
			// A fresh request clears an older cancel mark for the same URI, so that mark cannot
			// cancel the new download.
			FileDownloader.cancelled.remove(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("net.rendavo.tajweedquran.aymanswed.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// CANCEL intents are queued as well, but their work was already done in
			// onStartCommand.
			return;
		}
		final String fromUri;
		fromUri = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.FROM_URI");
		final File target;
		target = new File(intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.TO_PATH"));
		final File part;
		part = new File(target.getPath() + ".part");
		// remove both tests and clears the mark, so a request cancelled while queued replies
		// CANCELLED without touching the network.
		if (FileDownloader.cancelled.remove(fromUri))
		{
			this.reply(intent, "CANCELLED");
			return;
		}
		this.reply(intent, "DOWNLOADING");
		// An existing file still gets DOWNLOADING first, then DOWNLOADED at once.
		if (target.exists() && !intent.getBooleanExtra("net.rendavo.tajweedquran.aymanswed.extra.OVERWRITE", false))
		{
			this.reply(intent, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection;
		connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept;
			accept = intent.getStringExtra("net.rendavo.tajweedquran.aymanswed.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Example: 206 / 100 is 2 and passes, while 404 / 100 is 4 and becomes ERROR with the
			// status line as its message.
			if (connection.getResponseCode() / 100 != 2)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			final String type;
			// "audio/mpeg; charset=x" becomes "audio/mpeg", and a missing type becomes the text
			// "null".
			type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			final ArrayList<String> refused;
			refused = intent.getStringArrayListExtra("net.rendavo.tajweedquran.aymanswed.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			final long total;
			// An unknown length, reported as -1, becomes 0 in TOTAL_BYTES.
			total = Math.max(connection.getContentLengthLong(), 0);
			long done;
			done = 0;
			long lastProgress;
			lastProgress = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				final byte[] buffer;
				buffer = new byte[16384];
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
				{
					if (FileDownloader.cancelled.contains(fromUri))
					{
						// Thrown so that the catch below deletes the partial file and, finding the
						// mark, replies CANCELLED.
						throw new IOException("Cancelled");
					}
					out.write(buffer, 0, read);
					done += read;
					// Progress after the first chunk, then every half second
					if (done == read || SystemClock.uptimeMillis() - lastProgress >= 500)
					{
						lastProgress = SystemClock.uptimeMillis();
						this.progress(intent, done, total);
					}
				}
			}
			if (!part.renameTo(target))
			{
				throw new IOException("Unable to write " + target);
			}
			// A final report after the rename gives the full byte count, which the throttled
			// reports may have skipped.
			this.progress(intent, done, total);
			this.reply(intent, "DOWNLOADED");
		}
		catch (IOException ex)
		{
			// Every failure, the cancel thrown above included, removes the partial file.
			part.delete();
			if (FileDownloader.cancelled.remove(fromUri))
			{
				this.reply(intent, "CANCELLED");
				return;
			}
			final Intent error;
			// A null exception message becomes "null", and the request's extras are added after
			// ERROR_MESSAGE.
			error = new Intent().putExtra("net.rendavo.tajweedquran.aymanswed.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
			this.reply(error.putExtras(intent), "ERROR");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void progress(Intent request, long progressBytes, long totalBytes)
	{
		final Intent intent;
		// The byte counts go on a copy, so the request itself does not carry them into later
		// broadcasts.
		intent = new Intent(request);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("net.rendavo.tajweedquran.aymanswed.extra.TOTAL_BYTES", totalBytes);
		this.reply(intent, "PROGRESS");
	}

	private void reply(Intent request, String result)
	{
		final Intent intent;
		// The action is the class's broadcast prefix plus the result, such as
		// ...broadcast.PROGRESS, and it carries every extra of the given intent.
		intent = new Intent("net.rendavo.tajweedquran.aymanswed.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
