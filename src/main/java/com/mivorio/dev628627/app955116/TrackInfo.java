/*
 * Holds the artist, album and genre tags of a media file, and reads them off the main thread with
 * MediaMetadataRetriever, handing the result or the failure back to the main thread through a
 * Handler.
 */
package com.mivorio.dev628627.app955116;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of a cached track that its playlist entry does not hold.
 */
final class TrackInfo
{
	/**
	 * Any of the three may be null when extractMetadata finds no such tag.
	 */
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the tags of the file at path on a new thread. The listener, or onError when the file
	 * can't be read, then runs on the main thread.
	 */
	static Thread read(final String path, final TrackInfoListener listener, final Runnable onError)
	{
		// Bound to the main looper whatever thread calls read, so both callbacks run there.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread reader = new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				retriever.setDataSource(path);
				final TrackInfo info = new TrackInfo(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
				handler.post(() -> listener.onInfoReady(info));
			}
			catch (RuntimeException ex)
			{
				// A bad path or an unreadable file makes setDataSource throw a RuntimeException
				// such as IllegalArgumentException; onError then runs in place of the listener.
				handler.post(onError);
			}
			finally
			{
				try
				{
					// Runs on success and failure alike; release is declared to throw IOException,
					// which is dropped here.
					retriever.release();
				}
				catch (IOException ignored)
				{
				}
			}
		}, "TrackInfo");
		reader.start();
		return reader;
	}

}
