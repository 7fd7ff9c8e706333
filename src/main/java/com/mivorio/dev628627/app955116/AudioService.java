/*
 * Plays one source at a time with a single MediaPlayer that is kept across PLAY requests. The
 * playlist is a static field shared by all instances; the two static hooks set it, and a PLAY
 * request reads it. The service only moves the playlist's position and never plays from it on its
 * own. It offers no binding and is not restarted if killed.
 */
package com.mivorio.dev628627.app955116;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. PLAY plays SOURCE (a cached path or a track's address) and makes
 * POSITION the position of the playlist that the manager last loaded or expanded.
 */
public class AudioService extends Service
{

	public static final String ACTION_PLAY =
			"com.mivorio.dev628627.app955116.AudioService.action.PLAY";
	public static final String EXTRA_SOURCE = "com.mivorio.dev628627.app955116.extra.SOURCE";
	public static final String EXTRA_POSITION = "com.mivorio.dev628627.app955116.extra.POSITION";

	/**
	 * volatile so that a playlist set through the hooks is seen by the next PLAY.
	 */
	private static volatile Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
		{
			Playlist current = playlist;
			// With no playlist yet, the position is dropped; a missing extra keeps the current
			// position.
			if (current != null)
				current.position = intent.getIntExtra(EXTRA_POSITION, current.position);
			play(intent.getStringExtra(EXTRA_SOURCE));
		}
		return START_NOT_STICKY;
	}

	private void play(String source)
	{
		if (player == null)
			player = new MediaPlayer();
		// reset lets the same player take a new source and stops any track that is playing.
		player.reset();
		try
		{
			player.setDataSource(source);
			// prepareAsync returns at once, and playback starts in the prepared callback.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (IOException ex)
		{
			// A source that cannot be opened is only logged, and nothing plays.
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

}
