/*
 * Robolectric tests that drive the playlist manager service through intents and check three
 * results: the broadcasts it sends, the current playlist it keeps, and the status it persists in
 * shared preferences. Each case sets or clears the current playlist, starts the service, and calls
 * runServices so the queued work actually runs. Only then does it read the latest broadcast.
 * Saving, loading and expanding are chained, so a playlist written by one request must come back
 * intact from a later load.
 */
package com.mivorio.dev628627.app955116;

import static com.mivorio.dev628627.app955116.Audio516026_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class PlaylistManagerTest extends HostedTest
{
	/**
	 * Every test reads its outcomes from this list, which records the five playlist broadcasts in
	 * the order they arrive.
	 */
	private final List<Intent> heard = listen(PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST,
			PLAYLIST_EXPANDED_BROADCAST, PLAYLIST_SAVED_BROADCAST, PLAYLIST_ERROR_BROADCAST);

	/**
	 * The settings 1, 2 and 3 differ so that assertSameSettings catches swapped fields. Position
	 * is the last index: three tracks give position 2, and zero tracks give -1. The file URLs
	 * double as titles. There is only one description and no types, so loading must pad the
	 * missing entries.
	 */
	private static Playlist playlist(String id, int tracks)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name " + id);
		expander.options = 1;
		expander.flags = 2;
		expander.mode = 3;
		expander.position = tracks - 1;
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "https://example.com/" + i + ".mp3";
		return expander.expand(files, files, new String[] {"first"}, new String[0]).build();
	}

	/**
	 * An empty list throws IndexOutOfBoundsException here, which fails the test instead of hiding
	 * a missing broadcast.
	 */
	private Intent last()
	{
		return heard.get(heard.size() - 1);
	}

	/**
	 * The current playlist is set first because the save request carries only a file name.
	 */
	private void save(Playlist current, String fileName) throws Exception
	{
		setCurrentPlaylist(current);
		app.startService(new Intent(ACTION_SAVE, null, app, Audio516026_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, fileName));
		runServices();
	}

	private static void assertSameSettings(Playlist expected, Playlist actual)
	{
		assertEquals(expected.options, actual.options);
		assertEquals(expected.flags, actual.flags);
		assertEquals(expected.mode, actual.mode);
		assertEquals(expected.position, actual.position);
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTracksAndSettings() throws Exception
	{
		Playlist saved = playlist("p1", 3);
		save(saved, "one");
		assertEquals(PLAYLIST_SAVED_BROADCAST, last().getAction());
		// Clearing the current playlist makes the load repopulate it, so leftover state cannot
		// pass the checks.
		setCurrentPlaylist(null);

		app.startService(createLoadIntent(app, "one"));
		runServices();
		assertEquals(PLAYLIST_LOADED_BROADCAST, last().getAction());
		assertEquals("p1", last().getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist loaded = getCurrentPlaylist();
		assertEquals("Name p1", loaded.name);
		assertSameSettings(saved, loaded);
		assertEquals(3, loaded.tracks.size());
		AudioItem second = loaded.tracks.get(1);
		assertEquals("https://example.com/1.mp3", second.file);
		// The title equals the file because playlist() passes the same array for both.
		assertEquals("https://example.com/1.mp3", second.title);
		// Entries missing from the shorter arrays are empty.
		assertEquals("first", loaded.tracks.get(0).description);
		assertEquals("", second.description);
		assertEquals("", second.type);
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
	}

	@Test
	public void loadRefusesMissingStaleAndUnnamedFiles() throws Exception
	{
		app.startService(createLoadIntent(app, "missing"));
		runServices();
		assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, last().getAction());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

		save(playlist("p2", 2), "old");
		setCurrentPlaylist(null);
		// Sleeping 20 ms and allowing only 10 ms of age makes the saved file too old, so the load
		// reports STALE and sets no playlist.
		Thread.sleep(20);
		app.startService(new Intent(createLoadIntent(app, "old"))
				.putExtra("com.mivorio.dev628627.app955116.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
		runServices();
		assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, last().getAction());
		assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));
		assertNull(getCurrentPlaylist());

		// An empty file name is reported as a loading error, not as NOT_FOUND.
		app.startService(createLoadIntent(app, ""));
		runServices();
		assertEquals(PLAYLIST_ERROR_BROADCAST, last().getAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandFillsTracksFromArraysKeepsSettingsAndSaves() throws Exception
	{
		// With zero tracks the position is -1, and expansion must keep that along with the other
		// settings.
		Playlist empty = playlist("p3", 0);
		setCurrentPlaylist(empty);
		// The last two arguments ask for the result to be saved as "expanded". The expanded
		// broadcast is therefore first in the list and the saved broadcast is last.
		app.startService(createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
				R.array.playlist_descriptions, R.array.playlist_track_types, "expanded", true));
		runServices();
		assertEquals(PLAYLIST_EXPANDED_BROADCAST, heard.get(0).getAction());
		assertEquals(PLAYLIST_SAVED_BROADCAST, last().getAction());
		Playlist expanded = getCurrentPlaylist();
		assertEquals("p3", expanded.id);
		assertSameSettings(empty, expanded);
		assertEquals(3, expanded.tracks.size());
		assertEquals("Harbour", expanded.tracks.get(1).title);
		assertEquals("Sample track two", expanded.tracks.get(1).description);
		assertEquals("audio/mpeg", expanded.tracks.get(1).type);

		// AudioService keeps the expanded playlist: playing track 2 makes it its position.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/night.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_SOURCE, "/music/night.mp3").putExtra(AudioService.EXTRA_POSITION, 2));
		runServices();
		// The check reads the same object that was fetched before playback, so AudioService must
		// update the current playlist in place.
		assertEquals(2, expanded.position);

		// Reloading from the file shows that the expanded tracks were written to disk.
		setCurrentPlaylist(null);
		app.startService(createLoadIntent(app, "expanded"));
		runServices();
		assertEquals(3, getCurrentPlaylist().tracks.size());
	}

	@Test
	public void expandAndSaveFailWithoutPlaylistOrFileName() throws Exception
	{
		setCurrentPlaylist(null);
		app.startService(createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
				R.array.playlist_descriptions, R.array.playlist_track_types, "x", true));
		runServices();
		assertEquals(PLAYLIST_ERROR_BROADCAST, last().getAction());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA_STATUS));

		save(playlist("p4", 1), null);
		assertEquals(PLAYLIST_ERROR_BROADCAST, last().getAction());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void cancelStopsALoadAndStatusFollowsThePersistedOne() throws Exception
	{
		save(playlist("p5", 2), "five");
		// Building the service by hand lets the cancel arrive through onStartCommand before the
		// queued load is handled. The load then ends as CANCELLED_LOADING.
		IntentServiceController<Audio516026_PlaylistManager> controller =
				Robolectric.buildIntentService(Audio516026_PlaylistManager.class, createLoadIntent(app, "five")).create();
		controller.get().onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio516026_PlaylistManager.class), 0, 1);
		controller.handleIntent();
		idle();
		assertEquals(PLAYLIST_ERROR_BROADCAST, last().getAction());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
		assertFalse(isLoading(app));

		// Each row holds a status name followed by the expected isLoading, isSaving and
		// isExpanding.
		String[][] cases = {{"LOADING", "true", "false", "false"}, {"SAVING", "false", "true", "false"},
				{"EXPANDING", "true", "true", "true"}, {"SAVED", "false", "false", "false"}};
		for (String[] c : cases)
		{
			// Writing STATUS straight into the preferences checks that the helpers follow only the
			// persisted value.
			app.getSharedPreferences("com.mivorio.dev628627.app955116.Audio516026.PlaylistManager",
					Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
			assertEquals(PlaylistStatus.valueOf(c[0]), readStatus(app));
			// The status name is the assertion message, so a failure names its row.
			assertEquals(c[0], Boolean.parseBoolean(c[1]), isLoading(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), isSaving(app));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), isExpanding(app));
		}
	}
}
