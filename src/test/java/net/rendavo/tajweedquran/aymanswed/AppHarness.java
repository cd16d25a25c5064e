package net.rendavo.tajweedquran.aymanswed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the services as the host runs them (created from the intents the code
 * sent, bound to their real instances), the app's screens, and a local HTTP server for episodes.
 */
class AppHarness
{
	final Application app = RuntimeEnvironment.getApplication();
	final byte[] audio = new byte[40000];
	/** Released when a test lets the held download (a path with "hold") finish. */
	volatile CountDownLatch release = new CountDownLatch(1);
	/** For a path with "step" too: released when the held download may finish after a second part. */
	final CountDownLatch finish = new CountDownLatch(1);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private int startId;

	AppHarness()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String name : new String[]{"audio_cache.dat", "Podcast31298_cache.dat", "other.dat"})
		{
			AudioCacheService.registerCache(name, null);
		}
		Podcast31298_PlaylistManager.setCurrentPlaylist(null);
		for (int index = 0; index < this.audio.length; index++)
		{
			this.audio[index] = (byte) index;
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		if (!this.services.containsKey(type))
		{
			final ServiceController<T> controller;
			controller = Robolectric.buildService(type).create();
			this.services.put(type, controller);
			// The screen binds with these intents
			for (String action : new String[]{"net.rendavo.tajweedquran.aymanswed.audio.action.START", "net.rendavo.tajweedquran.aymanswed.audio.action.PLAY", "net.rendavo.tajweedquran.aymanswed.AudioCache.action.START"})
			{
				shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, this.app, type), new ComponentName(this.app, type), controller.get().onBind(null));
			}
		}
		return (T) this.services.get(type).get();
	}

	/** Hands each intent the code started to its service, as the host would. */
	private boolean deliver() throws Exception
	{
		boolean delivered;
		delivered = false;
		for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService())
		{
			final Class<? extends Service> type;
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			this.service(type);
			this.services.get(type).withIntent(intent).startCommand(0, ++this.startId);
			delivered = true;
		}
		return delivered;
	}

	/** Destroys the service, as a new process would start without it. */
	void forget(Class<? extends Service> type) throws Exception
	{
		this.services.remove(type).destroy();
		this.settle();
	}

	/** Every local broadcast of these actions, in order. */
	List<Intent> record(String... actions)
	{
		final List<Intent> received;
		received = new ArrayList<>();
		final IntentFilter filter;
		filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents)
	{
		final List<String> actions;
		actions = new ArrayList<>();
		for (Intent intent : intents)
		{
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Runs the main thread, the started services and their worker threads until all is quiet. */
	void settle() throws Exception
	{
		for (int quiet = 0; quiet < 5; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			quiet = this.deliver() ? 0 : quiet + 1;
			// Real time for the worker threads: Thread.sleep called here would move the fake clock
			TimeUnit.MILLISECONDS.sleep(15);
		}
	}

	void waitFor(BooleanSupplier condition) throws Exception
	{
		final long end;
		end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			this.settle();
		}
	}

	/** Serves the audio bytes as audio/mpeg, or as text/html for a path ending in .html. */
	String serve() throws Exception
	{
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange ->
		{
			this.requests.incrementAndGet();
			final String path;
			path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, this.audio.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(this.audio, 0, 1000);
				out.flush();
				int sent;
				sent = 1000;
				if (path.contains("hold"))
				{
					this.release.await();
				}
				if (path.contains("step"))
				{
					out.write(this.audio, sent, 15000);
					out.flush();
					sent += 15000;
					this.finish.await();
				}
				out.write(this.audio, sent, this.audio.length - sent);
			}
			catch (Exception ex)
			{
				// The client went away
			}
		});
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.start();
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	/** The media player of the host plays each data source for a minute. */
	static void media(String url)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	<T extends Activity> T screen(Class<T> type, Intent intent) throws Exception
	{
		final T screen;
		screen = this.build(type, intent);
		this.settle();
		return screen;
	}

	/** A screen set up before the services it started have run. */
	<T extends Activity> T build(Class<T> type, Intent intent)
	{
		final ActivityController<T> controller;
		controller = Robolectric.buildActivity(type, intent).setup();
		this.screens.add(controller);
		return controller.get();
	}

	/** The launcher, which makes the playlist current, then the episode at track, bound to both services. */
	Podcast31298_Episode episode(int track, String... urls) throws Exception
	{
		this.screen(Podcast31298.class, null);
		final Playlist playlist;
		playlist = Podcast31298_PlaylistManager.getCurrentPlaylist();
		for (int index = 0; index < urls.length; index++)
		{
			playlist.getItem(index).url = urls[index];
			AppHarness.media(urls[index]);
		}
		this.service(AudioService.class);
		this.service(AudioCacheService.class);
		return this.open(track);
	}

	/** Another episode screen of the current playlist. */
	Podcast31298_Episode open(int track) throws Exception
	{
		return this.screen(Podcast31298_Episode.class, new Intent(this.app, Podcast31298_Episode.class).putExtra("TRACK_INDEX", track));
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	ActivityController<?> controller(Activity activity)
	{
		for (ActivityController<?> controller : this.screens)
		{
			if (controller.get() == activity)
			{
				return controller;
			}
		}
		return null;
	}

	void close()
	{
		this.release.countDown();
		this.finish.countDown();
		for (ActivityController<?> controller : this.screens)
		{
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> controller : this.services.values())
		{
			controller.destroy();
		}
		if (this.server != null)
		{
			this.server.stop(0);
		}
	}
}
