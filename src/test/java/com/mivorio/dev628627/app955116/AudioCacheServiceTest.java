/*
 * Tests AudioCacheService through its calls, its start commands and the local broadcasts it sends.
 * It covers downloading from a loopback server into the cache; refusing bad content types, error
 * statuses, empty addresses and a missing network; deleting a cached file; saving and loading the
 * map file; deferring a load asked for during a save; merging another map file; recording a
 * download under the map that was current when it began; and the bound client API.
 */
package com.mivorio.dev628627.app955116;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends HostedTest
{
	/**
	 * Each broadcast action is this prefix plus a result name; results strips the prefix back off.
	 */
	private static final String BROADCAST = "com.mivorio.dev628627.app955116.AudioCache.broadcast.";
	private static final String EXTRA = "com.mivorio.dev628627.app955116.extra.";
	private static final byte[] AUDIO = "ID3 and some audio frames".getBytes();
	/**
	 * Every listed broadcast, in the order sent, added as the main looper delivers them.
	 */
	private List<Intent> heard;

	@Before
	public void setUp()
	{
		bindCache();
		heard = listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
	}

	private List<String> results()
	{
		List<String> results = new ArrayList<String>();
		for (Intent intent : heard)
			results.add(intent.getAction().substring(BROADCAST.length()));
		return results;
	}

	private Intent action(String name, String fileName)
	{
		return new Intent("com.mivorio.dev628627.app955116.AudioCache.action." + name, null, app,
				AudioCacheService.class).putExtra(EXTRA + "FILENAME", fileName);
	}

	private PendingIntent autoplay()
	{
		// Sent when a download that asked for it finishes; assertAutoplaySent checks its target as
		// the next started activity.
		return PendingIntent.getActivity(app, 0, new Intent(app, Audio516026.class), PendingIntent.FLAG_IMMUTABLE);
	}

	private void assertAutoplaySent()
	{
		assertEquals(Audio516026.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadCachesTheFileThenFindsItInTheCache() throws Exception
	{
		String uri = serve(200, "audio/mpeg", AUDIO) + "/music/track.mp3";
		// The foreground notification is up as soon as the download is accepted, before any
		// service runs.
		assertTrue(cache.download(uri, false, true, autoplay()));
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		runServices();
		assertEquals(asList("DOWNLOADING", "DOWNLOADED"), results());
		String path = cache.getCachedPath(uri);
		// The cached file keeps the last path segment of the address.
		assertTrue(path.endsWith("/track.mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).status);
		// The notification is gone once the download ends.
		assertNull(shadowOf(cache).getLastForegroundNotification());
		assertAutoplaySent();

		assertTrue(cache.queueDownload(uri));
		// Already cached: idling alone gives the answer, with no download service started.
		idle();
		assertEquals("ALREADY_IN_CACHE", results().get(2));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void refusedDownloadsEndInErrorAndLeaveNoNotification() throws Exception
	{
		// An HTML content type is refused even though the status is 200.
		String page = serve(200, "text/html; charset=utf-8", "<html></html>".getBytes()) + "/page.mp3";
		assertTrue(cache.queueDownload(page));
		runServices();
		String missing = serve(404, "audio/mpeg", new byte[0]) + "/missing.mp3";
		assertTrue(cache.queueDownload(missing));
		runServices();
		assertEquals(asList("ERROR", "ERROR"), results());
		for (String uri : asList(page, missing))
		{
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).status);
			assertFalse(cache.isCached(uri));
			// A path is still reported for a failed item, but no file is left at it.
			assertFalse(new File(cache.getCachedPath(uri)).exists());
		}
		assertNull(shadowOf(cache).getLastForegroundNotification());

		// An empty address and a missing network are both refused at once, with no broadcast or
		// notification.
		assertFalse(cache.queueDownload(""));
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(cache.queueDownload(page));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		String uri = serve(200, "audio/mpeg", AUDIO) + "/gone.mp3";
		cache.queueDownload(uri);
		runServices();
		File file = new File(cache.getCachedPath(uri));
		assertTrue(file.exists());

		assertTrue(cache.deleteFile(uri));
		// DELETED comes from another thread, so waitFor idles until it arrives.
		waitFor(() -> results().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertFalse(cache.deleteFile("https://example.com/unknown.mp3"));
	}

	@Test
	public void savedMapLoadsBackWhenItsFileIsMadeCurrent() throws Exception
	{
		// The file does not exist yet, which the service reports as ERROR.
		cache.setCurrentFile("maps", false);
		runServices();
		assertEquals(asList("ERROR"), results());
		cache.updateStatus("u1", CacheItem.CacheState.READY);
		cache.setPinned("u1", true);
		app.startService(action("SAVE_CACHE", null));
		runServices();
		assertEquals(asList("ERROR", "SAVED"), results());

		// Restarted: the map comes back from its file, merged with what changed meanwhile.
		cache.onDestroy();
		AudioCacheService.registerMap("maps", null);
		bindCache();
		cache.setCurrentFile("maps", false);
		// This changes before the load runs; after LOADED, both u1 from the file and u2 from here
		// are present.
		cache.updateStatus("u2", CacheItem.CacheState.QUEUED);
		runServices();
		assertEquals("LOADED", results().get(2));
		assertTrue(cache.isCached("u1"));
		assertTrue(cache.isStored("u2"));
	}

	@Test
	public void loadAskedForDuringASaveStartsAfterIt() throws Exception
	{
		cache.setCurrentFile("maps", false);
		runServices();
		cache.updateStatus("u1", CacheItem.CacheState.READY);
		// Both commands arrive before any service runs; the load waits, and only the saver is
		// started.
		cache.onStartCommand(action("SAVE_CACHE", "maps"), 0, 1);
		cache.onStartCommand(action("LOAD_CACHE", "maps"), 0, 1);
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		runServices();
		// The first ERROR comes from making the missing file current; the load follows the save.
		assertEquals(asList("ERROR", "SAVED", "LOADED"), results());
		assertTrue(cache.isStored("u1"));
	}

	@Test
	public void loadOfAnotherMapFileMakesItCurrent() throws Exception
	{
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("u9", "/music/u9.mp3");
		other.setPinned("u9", true);
		other.write(app, "other");
		// Loading a file other than the current one reads it and makes it current.
		cache.onStartCommand(action("LOAD_CACHE", "other"), 0, 1);
		runServices();
		assertEquals(asList("LOADED"), results());
		assertTrue(cache.isCached("u9"));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherMapFile() throws Exception
	{
		File mine = new File(app.getFilesDir(), "mine.mp3");
		File theirs = new File(app.getFilesDir(), "theirs.mp3");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		cache.currentMap.setPath("u1", mine.getPath());
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("u1", theirs.getPath());
		other.setPath("u9", "/music/u9.mp3");
		other.setPinned("u9", true);
		other.write(app, "other");

		Intent loader = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "MERGE_AND_DELETE", true);
		app.startService(new Intent(loader).putExtra(EXTRA + "FILENAME", "other"));
		// A file that doesn't exist is recorded as not found and sends no broadcast.
		app.startService(new Intent(loader).putExtra(EXTRA + "FILENAME", "absent"));
		runServices();
		// The other file is deleted on another thread after the merge.
		waitFor(() -> !app.getFileStreamPath("other").exists());
		assertEquals(asList("DELETED", "LOADED"), results());
		// Where both maps hold u1, the merged-in path wins and the current map's file is deleted.
		assertEquals(theirs.getPath(), cache.getCachedPath("u1"));
		assertFalse(mine.exists());
		assertTrue(cache.isCached("u9"));
		assertTrue(AudioCacheService.isNotFound(app, "other"));
		assertTrue(AudioCacheService.isNotFound(app, "absent"));
	}

	@Test
	public void downloadFinishedUnderAnotherMapFileIsRecordedInThatFile() throws Exception
	{
		String uri = serve(200, "audio/mpeg", AUDIO) + "/later.mp3";
		cache.setCurrentFile("first", false);
		runServices();
		cache.download(uri, false, true, autoplay());
		// The current map switches before the download runs; the download still completes.
		cache.setCurrentFile("second", false);
		runServices();
		// The new current map doesn't hold the track, but the first map's file does.
		assertFalse(cache.isStored(uri));
		AudioCacheMap first = new AudioCacheMap(null);
		first.read(app, "first");
		assertTrue(first.isCached(uri));
		// The updater's KEY and PATH come back as the service's DOWNLOADED broadcast.
		Intent downloaded = heard.get(results().indexOf("DOWNLOADED"));
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(first.getCachedPath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getCachedPath(uri)).toPath()));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		assertAutoplaySent();
	}

	@Test
	public void boundClientQueriesTheCurrentMap()
	{
		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
		List<String> statuses = new ArrayList<String>();
		// The listener records status changes only: the progress and pin calls below add nothing
		// to it.
		api.setStatusListener((uri, state) -> statuses.add(uri + " " + state));
		assertFalse(api.isStored("u"));
		// Unknown addresses give empty strings and an item with an empty uri, not null.
		assertEquals("", api.getCachedPath("u"));
		assertEquals("", api.getItem("u").uri);

		api.updateStatus("u", CacheItem.CacheState.QUEUED);
		api.updateProgress("u", 40);
		assertTrue(api.isStored("u"));
		// Stored once it has a status, but cached only once it is pinned.
		assertFalse(api.isCached("u"));
		api.setPinned("u", true);
		assertTrue(api.isCached("u"));
		assertEquals(CacheItem.CacheState.QUEUED, api.getItem("u").status);
		assertEquals(40, api.getItem("u").progress);
		assertEquals(asList("u QUEUED"), statuses);
	}
}
