/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports the outcomes
 * through local broadcasts. Requests carry one of the ACTION_ constants, often built by the static
 * factories, and onHandleIntent dispatches on the action. A loaded or expanded playlist is kept in
 * a static field that callers read through getCurrentPlaylist. Every status change is stored in a
 * volatile field and also committed to private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers. Cancel requests are handled in onStartCommand on the
 * main thread: they flag the live cache or expander, and the worker checks those flags after each
 * step.
 */
package com.mivorio.dev628627.app955116;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev628627.app955116.Playlist.PlaylistCache;
import com.mivorio.dev628627.app955116.Playlist.PlaylistExpander;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio516026_PlaylistManager extends IntentService
{
	
	public static final String ACTION_PREFIX =
			"com.mivorio.dev628627.app955116.Audio516026.PlaylistManager.";
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_BROADCAST =
			ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from the actions, so senders must use these constants rather
	 * than rebuild the names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev628627.app955116.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
	/**
	 * The preferences file is named after the action prefix minus its trailing dot.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_NAME_STATUS = "STATUS";
	
	
	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistCache cache;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
					context, Audio516026_PlaylistManager.class);
		intent.putExtra(Audio516026_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// cached file of any age. Without the extra the default is one day.
		intent.putExtra(Audio516026_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Track i of the current playlist takes entry i of each string array. With saveIt and a file
	 * name, the expanded playlist is then saved there.
	 */
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String fileName, boolean saveIt)
	{
		Intent intent = new Intent(ACTION_EXPAND, null,
					context, Audio516026_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveIt);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both saving and loading, so callers see an expansion as busy under
		// either check.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the persisted status, which may have been written by an earlier run, or UNKNOWN if
	 * none was ever stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_NAME_STATUS))
			playlistStatus =
					PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
		
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	public Audio516026_PlaylistManager()
	{
        super("Audio516026_PlaylistManager");
    }
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would wait behind the current job. The cancel intent is still queued, but
		// onHandleIntent ignores its action.
		if (intent!= null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (cache != null)
					cache.state = PlaylistCache.CacheState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Marks a read or write in progress as cancelled unless the status is SAVING, so a save is
		// left to finish writing.
		if (status != PlaylistStatus.SAVING && cache != null &&
				(cache.state == PlaylistCache.CacheState.READING ||
				cache.state == PlaylistCache.CacheState.WRITING))
			cache.state = PlaylistCache.CacheState.CANCELLED;
		if (expander != null &&
				(expander.state == PlaylistExpander.ExpanderState.PENDING ||
				 expander.state == PlaylistExpander.ExpanderState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms when the intent lacks the extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (cache != null && cache.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist == null)
						{
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; otherwise the request ends in ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name is not caught here, and
					// savePlaylist later rejects it with ERROR_SAVING.
					boolean saveIt =
							"".equals(fileName) ? false :
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist updatedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								// All four ids must name string arrays; a missing extra leaves id
								// 0, which getStringArray rejects with
								// Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// These copies let the expanded playlist keep the source
								// playlist's options, flags, mode and position.
								expander.options = playlist.options;
								expander.flags = playlist.flags;
								expander.mode = playlist.mode;
								expander.position = playlist.position;
								updatedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (updatedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the expansion before the shared playlist is
							// replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(updatedPlaylist);
							if (updatedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = updatedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs after the expanded broadcast and moves the status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveIt)
							    savePlaylist(updatedPlaylist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			
		}
		
	}

	// Handle action LOAD in the provided background thread with the
	// provided parameters.
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist p = null;
		// A new cache is made for each load and stored in the field so a cancel request can reach
		// it.
		cache = new PlaylistCache();
		if (cache != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				cache.read(this, fileName);
				if (!cache.isCancelled() && cache.state != PlaylistCache.CacheState.FAILED)
				{
					// now was taken before the read, e.g. a maxAge of 86,400,000 and a timestamp
					// 90,000,000 ms before now make the cache STALE and null is returned. A
					// negative age, meaning a future timestamp, is also stale.
					long age = now - cache.timestamp;
					boolean useIt = true;
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						useIt = false;
					}
					if (useIt)
					{
						// Only this path returns a playlist. A FAILED cache returns null and
						// leaves the status at LOADING.
						p = new Playlist(cache, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			cache = new PlaylistCache(playlist);
			if (cache != null) {
				try {
					// WRITING marks an active write on the cache. onDestroy leaves it alone while
					// the status is SAVING.
					cache.state = PlaylistCache.CacheState.WRITING;
					DataOutputStream out = null;
					try {
						out = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(fileName, Context.MODE_PRIVATE)));
						cache.write(out);
						cache.state = PlaylistCache.CacheState.DONE;
					} catch (IOException ex) {
						// The cache is marked failed and the exception rethrown; the finally block
						// still closes the stream, and the outer catch reports the error.
						cache.state = PlaylistCache.CacheState.FAILED;
						throw ex;
					} finally {
						if (out != null) {
							// flush sits in a try so close still runs if flush throws.
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus ps)
	{
		status = ps;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_NAME_STATUS, ps.name());
				// commit writes synchronously, so the status is persisted before setStatus
				// returns.
				spe.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so every caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
