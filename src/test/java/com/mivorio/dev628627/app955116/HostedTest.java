/*
 * Base for the app's Robolectric tests. It creates the cache service and hands its binder to
 * bindService, runs started services one by one on the test thread, idles or polls the main looper
 * for work done on other threads, serves fixed HTTP responses from loopback, and collects local
 * broadcasts. tearDown stops the server and clears two statics so that each test starts fresh.
 */
package com.mivorio.dev628627.app955116;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app in Robolectric as the system would: the bound cache service, each service the app
 * starts, the main looper, and a local HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by bindCache; a later call replaces it.
	 */
	AudioCacheService cache;
	/**
	 * The AudioService that runServices built last; null until one has been started.
	 */
	AudioService audio;
	private HttpServer server;

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.stop(0);
		// Statics outlive a test in Robolectric's sandbox.
		for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("cacheMaps")})
		{
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Creates the cache service and hands its binder to whoever binds it.
	 */
	AudioCacheService bindCache()
	{
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	/**
	 * Runs the services that the app has started, in order, until none is left.
	 */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception
	{
		idle();
		// Idles after each service, so the broadcasts and posts it made are delivered before the
		// next one runs.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
		{
			String name = intent.getComponent().getClassName();
			// Robolectric records a bindService intent, which has no action, among them.
			if (name.equals(AudioCacheService.class.getName()))
			{
				// Start commands go to the bound instance, so its state is shared with the test's
				// direct calls.
				if (intent.getAction() != null)
					cache.onStartCommand(intent, 0, 1);
			}
			else if (name.equals(AudioService.class.getName()))
				audio = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
			else
				Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
						.create().handleIntent();
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, for work done on other threads.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 tries 10 ms apart, about 5 s, after which the test fails if the condition
		// still doesn't hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Serves body with the status and content type at every path; returns the server's address.
	 */
	String serve(int status, String type, byte[] body) throws IOException
	{
		if (server != null)
			server.stop(0);
		// Port 0 picks a free port; a new server stops the previous one, so only the latest body
		// is served.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// For an empty body, a length of 0 makes this server use chunked encoding, with
			// nothing written.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/**
	 * The local broadcasts of these actions, in the order they are heard.
	 */
	List<Intent> listen(String... actions)
	{
		final List<Intent> heard = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Receivers run when the main looper is idled, so callers idle before reading the
				// list.
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

}
