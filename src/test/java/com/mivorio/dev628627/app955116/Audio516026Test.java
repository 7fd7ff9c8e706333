/*
 * Drives the main activity Audio516026 against the real cache service and the playlist manager. It
 * covers loading the sample or a saved playlist, playing a cached track on tap, the download,
 * stream and cancel choices of the track dialog with their toasts, cancelling a load on exit, and
 * the track info dialog on long press. Dialogs, toasts and the media player are read through
 * Robolectric shadows.
 */
package com.mivorio.dev628627.app955116;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class Audio516026Test extends HostedTest
{
	/**
	 * No local server ever serves this address; tests only stream it, mark it cached, or try to
	 * download it without a network.
	 */
	private static final String A = "https://example.com/a.mp3";
	private ActivityController<Audio516026> controller;
	private ListView list;

	@Before
	public void setUp()
	{
		bindCache();
	}

	private void start() throws Exception
	{
		// setup runs the activity through create, start and resume; runServices then runs the
		// services it started, before the list is read.
		controller = Robolectric.buildActivity(Audio516026.class).setup();
		runServices();
		list = controller.get().findViewById(R.id.playlist);
	}

	/**
	 * Saves a playlist of these tracks where the app keeps its own, then starts the app.
	 */
	private void startWith(String... files) throws Exception
	{
		// With titles of length 2 and no types, the files take "First" and "Second" and every type
		// is ""; a third file would get an empty title and description.
		Audio516026_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mine", "Mine").expand(files,
				new String[] {"First", "Second"}, new String[] {"About first", "About second"}, new String[0]).build());
		// Only queued here: the runServices in start runs it first, ahead of the services the new
		// activity starts, because services run in the order they were started.
		app.startService(new Intent(Audio516026_PlaylistManager.ACTION_SAVE, null, app, Audio516026_PlaylistManager.class)
				.putExtra(Audio516026_PlaylistManager.EXTRA_FILENAME, Audio516026.PLAYLIST_FILE));
		start();
	}

	private void cached(String uri, String path)
	{
		// A path alone only makes the entry stored; pinning is what makes isCached true, as
		// AudioCacheServiceTest shows.
		cache.currentMap.setPath(uri, path);
		cache.setPinned(uri, true);
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add((String) list.getItemAtPosition(i));
		return titles;
	}

	private static void playable(String source)
	{
		// Duration 1000 ms and no preparation delay; the shadow player needs this for a source
		// before that source is set.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private void assertPlaying(String source)
	{
		assertEquals(DataSource.toDataSource(source), shadowOf(audio.player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
	}

	private static void click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private void longPress(int position)
	{
		// Calls the listener directly, with no view and the position as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private static List<String> trackFields(Dialog dialog)
	{
		List<String> fields = new ArrayList<String>();
		for (int id : new int[] {R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre,
				R.id.track_comment, R.id.track_description})
			fields.add(((TextView) dialog.findViewById(id)).getText().toString());
		return fields;
	}

	@Test
	public void firstRunListsTheSampleTracksAndALaterRunTheSavedPlaylist() throws Exception
	{
		start();
		// A first run has no saved playlist, so it shows the sample tracks and saves them to
		// PLAYLIST_FILE.
		assertEquals(asList("Morning", "Harbour", "Night Train"), titles());
		assertTrue(app.getFileStreamPath(Audio516026.PLAYLIST_FILE).exists());

		// A second activity in the same test reads the file that startWith has just overwritten.
		startWith(A);
		assertEquals(asList("First"), titles());
	}

	@Test
	public void leavingWhileThePlaylistLoadsCancelsTheLoad() throws Exception
	{
		startWith(A);
		// Makes the manager's stored status claim that a load is in progress, so destroying the
		// activity asks for a cancel.
		app.getSharedPreferences("com.mivorio.dev628627.app955116.Audio516026.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		controller.get().finish();
		controller.destroy();
		assertEquals(Audio516026_PlaylistManager.ACTION_CANCEL, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void tapPlaysACachedTrackAtOnce() throws Exception
	{
		startWith(A, "https://example.com/b.mp3");
		cached("https://example.com/b.mp3", "/music/b.mp3");
		playable("/music/b.mp3");
		// Position 1 is b, which has a cached path, so the service plays the local file without
		// asking.
		list.performItemClick(null, 1, 1);
		runServices();
		assertPlaying("/music/b.mp3");
		assertEquals(1, Audio516026_PlaylistManager.getCurrentPlaylist().position);
	}

	@Test
	public void downloadChoiceFetchesTheTrackThenPlaysIt() throws Exception
	{
		String uri = serve(200, "audio/mpeg", "ID3 frames".getBytes()) + "/song.mp3";
		startWith(uri);
		list.performItemClick(null, 0, 0);
		// An uncached track opens a dialog whose message is its address.
		assertEquals(uri, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(uri, controller.get().dialogText);
		assertEquals(app.getString(R.string.download_queued), ShadowToast.getTextOfLatestToast());

		// The cache path is known before the download runs, so the shadow player can be told about
		// it in advance.
		String path = cache.getCachedPath(uri);
		playable(path);
		runServices();
		// The download's autoplay intent is delivered to the running activity, which then starts
		// playback.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		runServices();
		assertPlaying(path);
	}

	@Test
	public void streamPlaysTheAddressCancelDoesNothingAndFailedDownloadsAreTold() throws Exception
	{
		String missing = serve(404, "text/plain", new byte[0]) + "/missing.mp3";
		startWith(A, missing);

		list.performItemClick(null, 0, 0);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(controller.get().dialogText);
		assertNull(shadowOf(app).peekNextStartedService());

		playable(A);
		list.performItemClick(null, 0, 0);
		// Neutral streams the address as it is, without caching it.
		click(DialogInterface.BUTTON_NEUTRAL);
		runServices();
		assertEquals(A, controller.get().dialogText);
		assertPlaying(A);

		// A download that fails later is told through the cache's status listener.
		list.performItemClick(null, 1, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowToast.reset();
		runServices();
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// With no active network the download is refused at once, so the toast shows without
		// running any service.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		list.performItemClick(null, 0, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsTheCachedTracksTagsAfterTheProgressDialog() throws Exception
	{
		startWith(A);
		cached(A, "/music/a.mp3");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		longPress(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The tags are read on another thread, so the main looper is idled until the progress
		// dialog gives way.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Genre and comment have no metadata, so they show empty; the description comes from the
		// playlist.
		assertEquals(asList("First", "Artist", "Album", "", "", "About first"), trackFields(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void trackInfoWithoutACachedFileOrWhenTheReadFails() throws Exception
	{
		startWith(A, "https://example.com/b.mp3");
		longPress(1);
		// An uncached track needs no read, so its dialog shows at once with only the playlist's
		// fields.
		assertEquals(asList("Second", "", "", "", "", "About second"), trackFields(ShadowDialog.getLatestDialog()));

		cached(A, "/music/broken.mp3");
		// The shadow retriever throws on setDataSource; TrackInfo.read catches this and reports it
		// through onError.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
		longPress(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
