/*
 * Runs the main screen. It asks the playlist manager service to load the saved playlist, then
 * learns by local broadcast whether that playlist was loaded, expanded or not found, and fills the
 * list from it. It starts and binds the audio cache service. While the service is bound, a tap
 * runs AudioLoader with it and passes PLAY results to AudioService along with the track's index. A
 * long press reads the cached file's tags on a thread and fills the info dialog through the
 * owner's six track fields; trackInfoChanged tells onPrepareDialog to copy those fields in. The
 * static helpers and nested listener classes all act on the owner they are given.
 */
package com.mivorio.dev628627.app955116;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the playlist's titles under the cover art. A tap loads a track to play, a
 * long press shows its info. On a first run the bundled sample tracks become the playlist.
 */
public class Audio516026 extends Activity
{

	/**
	 * Name of the playlist the manager loads, and also the one the sample tracks are expanded into
	 * on a first run.
	 */
	static final String PLAYLIST_FILE = "playlist";
	/**
	 * Map file name the cache service is told to use once it is bound.
	 */
	static final String CACHE_FILE = "audio_cache";
	/**
	 * Extra of the autoplay intent that holds the file of the track to play; onNewIntent matches
	 * it against item.file.
	 */
	static final String EXTRA_PLAY_FILE = "com.mivorio.dev628627.app955116.extra.PLAY_FILE";

	/**
	 * Text of the load dialog's last Download or Stream choice.
	 */
	String dialogText;
	/**
	 * These six fields are what dialog 2 shows. The tag listener and the fallback both set all
	 * six, then turn any null into "".
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	/**
	 * Set when the track fields changed, so dialog 2 shows them when next prepared.
	 */
	boolean trackInfoChanged;
	/**
	 * Holds the thread doing the tag read while it runs; forgetTrackInfoReader clears it when the
	 * info arrives or when the fallback runs.
	 */
	private Thread trackInfoReader;
	private AudioCacheService cacheService;
	/**
	 * titles mirrors tracks one to one, so a list position is also an index into tracks.
	 * showPlaylist rebuilds both together.
	 */
	private ArrayAdapter<String> titles;
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Only failed downloads are reported; every other state change is ignored.
	 */
	private final AudioCacheApi.StatusListener statusListener = (uri, state) -> {
		if (state == CacheItem.CacheState.ERROR)
			Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both fall through to the else branch, which shows the manager's
			// current playlist.
			if (Audio516026_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction()))
			{
				// No saved playlist: the bundled sample tracks become the playlist, saved once
				// expanded.
				Audio516026_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistExpander(PLAYLIST_FILE, getString(R.string.app_name)).build());
				startService(Audio516026_PlaylistManager.createExpandIntent(Audio516026.this,
						R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
						R.array.playlist_track_types, PLAYLIST_FILE, true));
			}
			else
				showPlaylist();
		}
	};

	/**
	 * cacheService is null until this connection arrives, and again after a disconnect. The load
	 * and info paths check for null and then treat every track as not cached.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast needs the service's binder to be a ServiceBinder of AudioCacheService.
			cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
			cacheService.setStatusListener(statusListener);
			cacheService.setCurrentFile(CACHE_FILE, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	/**
	 * Plays a loaded source through AudioService, or tells whether its download was queued.
	 */
	static void handleLoadResult(Audio516026 owner, AudioItem item, AudioLoadResult result)
	{
		switch (result.type)
		{
			case PLAY:
				// indexOf matches by identity, because AudioItem does not override equals. The
				// result is the item's index in the list shown at the tap, or -1 if tracks has
				// been replaced since.
				owner.startService(new Intent(AudioService.ACTION_PLAY, null, owner, AudioService.class)
						.putExtra(AudioService.EXTRA_SOURCE, result.source)
						.putExtra(AudioService.EXTRA_POSITION, owner.tracks.indexOf(item)));
				return;
			case DOWNLOAD_QUEUED:
				Toast.makeText(owner, R.string.download_queued, Toast.LENGTH_SHORT).show();
				return;
			// DOWNLOAD_FAILED lands here: either the cache was not bound or it refused the
			// download.
			default:
				Toast.makeText(owner, R.string.download_failed, Toast.LENGTH_LONG).show();
				return;
		}
	}

	/**
	 * Drops an earlier dialog 2, so that it is built again for this item.
	 */
	static void removeTrackInfoDialog(Audio516026 owner)
	{
		owner.removeDialog(2);
	}

	/**
	 * Turns missing track fields into "".
	 */
	static void blankMissingTrackFields(Audio516026 owner)
	{
		// Example: if the tag reader gives a null album, trackAlbum becomes "", and setText then
		// shows an empty field.
		owner.trackTitle = (owner.trackTitle != null) ? owner.trackTitle : "";
		owner.trackArtist = (owner.trackArtist != null) ? owner.trackArtist : "";
		owner.trackAlbum = (owner.trackAlbum != null) ? owner.trackAlbum : "";
		owner.trackGenre = (owner.trackGenre != null) ? owner.trackGenre : "";
		owner.trackComment = (owner.trackComment != null) ? owner.trackComment : "";
		owner.trackDescription = (owner.trackDescription != null) ? owner.trackDescription : "";
	}

	/**
	 * Forgets the tag reader, which has finished.
	 */
	static void forgetTrackInfoReader(Audio516026 owner)
	{
		owner.trackInfoReader = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.playlist);
		list.setAdapter(titles);
		// The position indexes tracks directly. This holds because showPlaylist adds titles in the
		// same order as tracks.
		list.setOnItemClickListener((parent, view, position, id) -> loadTrack(tracks.get(position)));
		// Returning true consumes the long press, so no click follows it.
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(tracks.get(position));
			return true;
		});

		// Registered before the load is started below, so the result broadcast cannot arrive
		// before a receiver exists.
		IntentFilter filter = new IntentFilter(Audio516026_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
		filter.addAction(Audio516026_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
		filter.addAction(Audio516026_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Started as well as bound, so that downloads go on when this activity is gone.
		startService(new Intent("com.mivorio.dev628627.app955116.AudioCache.action.START", null, this, AudioCacheService.class));
		// cacheService is set only later, when the connection arrives. Until then a tap or long
		// press runs the unbound path.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audio516026_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	/**
	 * The autoplay intent of a finished download: plays that track.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// If no track matches, for example while tracks is still empty before the playlist is
		// shown, the intent is ignored. A missing extra gives null, which equals no file.
		String file = intent.getStringExtra(EXTRA_PLAY_FILE);
		for (AudioItem item : tracks)
		{
			if (item.file.equals(file))
			{
				loadTrack(item);
				return;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// A playlist still loading for this screen is not wanted any more. An expansion may end in
		// a save, so it goes on.
		if (isFinishing() && Audio516026_PlaylistManager.isLoading(this) && !Audio516026_PlaylistManager.isSaving(this))
			startService(new Intent(Audio516026_PlaylistManager.ACTION_CANCEL, null, this, Audio516026_PlaylistManager.class));
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// The listener is cleared before unbinding, because the service was also started and may
		// live on after this activity.
		if (cacheService != null)
			cacheService.setStatusListener(null);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist()
	{
		// tracks becomes the manager's own list. titles is refilled from it in the same order so
		// that positions keep matching.
		tracks = Audio516026_PlaylistManager.getCurrentPlaylist().tracks;
		titles.clear();
		for (AudioItem item : tracks)
			titles.add(item.title);
	}

	private void loadTrack(AudioItem item)
	{
		// The request code comes from the file's hash, so each file gets its own pending intent.
		// FLAG_UPDATE_CURRENT refreshes the extra when an intent with that code already exists,
		// and FLAG_IMMUTABLE stops the sender from changing it.
		Intent play = new Intent(this, Audio516026.class).putExtra(EXTRA_PLAY_FILE, item.file);
		PendingIntent autoplayIntent = PendingIntent.getActivity(this, item.file.hashCode(), play,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// cacheService may be null here. AudioLoader then shows its dialog, and a Download choice
		// ends as DOWNLOAD_FAILED.
		AudioLoader.load(this, cacheService, item, autoplayIntent, new ItemLoadListener(this, item));
	}

	/**
	 * Dialog 3 shows while the cached file's tags are read; a track with no cached file goes
	 * straight to dialog 2.
	 */
	private void showTrackInfo(AudioItem item)
	{
		// Not bound counts as not cached, so the item's own title and description are shown
		// without reading any tags.
		if (cacheService == null || !cacheService.isCached(item.file))
		{
			new ItemInfoFallback(this, item).run();
			return;
		}
		// Dialog 3 is shown before the read starts; both the ready callback and the error callback
		// remove it.
		showDialog(3);
		trackInfoReader = TrackInfo.read(cacheService.getCachedPath(item.file),
				new TrackInfoDialogListener(this, item), new TrackInfoError(this));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 is only built here. Its text is set in onPrepareDialog, which runs on every
			// showDialog.
			case 2:
				Dialog info = new Dialog(this);
				info.setTitle(R.string.track_info);
				info.setContentView(R.layout.track_info);
				return info;
			// Indeterminate, because the tag read reports no progress.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.reading_track_info));
				progress.setIndeterminate(true);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The flag makes the copy happen once per change. Clearing it means a later prepare of the
		// same dialog keeps the text as it is.
		if (id == 2 && trackInfoChanged)
		{
			((TextView) dialog.findViewById(R.id.track_title)).setText(trackTitle);
			((TextView) dialog.findViewById(R.id.track_artist)).setText(trackArtist);
			((TextView) dialog.findViewById(R.id.track_album)).setText(trackAlbum);
			((TextView) dialog.findViewById(R.id.track_genre)).setText(trackGenre);
			((TextView) dialog.findViewById(R.id.track_comment)).setText(trackComment);
			((TextView) dialog.findViewById(R.id.track_description)).setText(trackDescription);
			trackInfoChanged = false;
		}
	}

	/**
	 * Load listener for one item. Positive and neutral buttons store the dialog text on the owner; any
	 * other button discards it.
	 */
	static final class ItemLoadListener implements AudioLoader.ResultListener
	{
		final Audio516026 owner;
		final AudioItem item;

		ItemLoadListener(Audio516026 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onLoadResult(AudioLoadResult result)
		{
			// Goes through the static helper so that play results carry the item's index in
			// owner.tracks.
			Audio516026.handleLoadResult(owner, item, result);
		}

		@Override
		public final void onDialogResult(String text, int which)
		{
			switch (which)
			{
				case Dialog.BUTTON_POSITIVE:
				case Dialog.BUTTON_NEUTRAL:
					owner.dialogText = text;
					return;
				default:
					return;
			}
		}

	}

	/**
	 * Tag-read listener for one long-pressed item; it fills the owner's track fields from the info
	 * that was read.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener
	{
		final Audio516026 owner;
		final AudioItem item;

		TrackInfoDialogListener(Audio516026 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Replaces dialog 3 with dialog 2. Artist, album and genre come from the fetched info, or are
		 * empty when there is none. Title and description always come from the item.
		 */
		@Override
		public final void onInfoReady(TrackInfo trackInfo)
		{
			// Both dialogs are removed first, so showDialog(2) below builds a fresh info dialog.
			owner.removeDialog(3);
			Audio516026.removeTrackInfoDialog(owner);
			owner.trackTitle = item.title;
			if (trackInfo != null)
			{
			    owner.trackArtist = trackInfo.artist;
			    owner.trackAlbum = trackInfo.album;
			    owner.trackGenre = trackInfo.genre;
			}
			else
			{
			    owner.trackArtist = "";
			    owner.trackAlbum = "";
			    owner.trackGenre = "";
			}
			owner.trackComment = "";
			owner.trackDescription = item.description;
			// Still needed: the tag fields, item.title and item.description can each be null.
			Audio516026.blankMissingTrackFields(owner);
			owner.trackInfoChanged = true;
			Audio516026.forgetTrackInfoReader(owner);
			owner.showDialog(2);
		}

	}

	/**
	 * Run directly by showTrackInfo when the track has no cached file, on the calling thread.
	 */
	static final class ItemInfoFallback implements Runnable
	{
		final Audio516026 owner;
		final AudioItem item;

		ItemInfoFallback(Audio516026 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Fallback with no track info: only the item's title and description are kept, and the other
		 * track fields are cleared before dialog 2 is shown.
		 */
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Audio516026.removeTrackInfoDialog(owner);
			Audio516026.forgetTrackInfoReader(owner);
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
			owner.trackComment = "";
			owner.trackDescription = item.description;
			Audio516026.blankMissingTrackFields(owner);
			owner.trackInfoChanged = true;
			owner.showDialog(2);
		}

	}

	/**
	 * Error callback of the tag read. It leaves the track fields and dialog 2 as they were.
	 */
	static final class TrackInfoError implements Runnable
	{
		final Audio516026 owner;

		TrackInfoError(Audio516026 owner)
		{
			this.owner = owner;
		}

		/**
		 * Closes dialog 3 and reports the failure. Toast needs a thread with a Looper, so this has to
		 * run there.
		 */
		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner,
						R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}

}
