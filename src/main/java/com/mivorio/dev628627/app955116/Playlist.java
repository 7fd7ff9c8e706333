/*
 * Holds a playlist's settings and tracks, and moves them through two helpers. PlaylistExpander
 * collects tracks from parallel string arrays, and build turns it into a Playlist. PlaylistCache
 * copies a Playlist and writes it to a DataOutputStream, or reads one back from an app-private
 * file, which the Playlist(cache, ...) constructor then turns into a Playlist. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, which stops a long loop between tracks.
 * Only position can change after construction.
 */
package com.mivorio.dev628627.app955116;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its playback settings. position is the index of the track being
 * played.
 */
public class Playlist
{

	final String id;
	final String name;
	final int options;
	final int flags;
	final int mode;
	/**
	 * Volatile so a position set on one thread is seen by others; PlaylistCache reads it once when
	 * it is built, so later moves are not in a cache made earlier.
	 */
	volatile int position;
	final List<AudioItem> tracks;

	private Playlist(String id, String name, int options, int flags, int mode, int position,
			List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.options = options;
		this.flags = flags;
		this.mode = mode;
		this.position = position;
		// Copies the list, so adding to or removing from the source list later leaves this
		// playlist's tracks unchanged.
		this.tracks = new ArrayList<AudioItem>(tracks);
	}

	/**
	 * Builds the playlist that the cache has read. The manager passes its context and kind 0; a
	 * read cache needs neither.
	 */
	Playlist(PlaylistCache cache, Context context, byte kind)
	{
		// Takes the cache's private fields directly; a cache whose read stopped on cancel gives a
		// playlist with only the tracks read so far.
		this(cache.id, cache.name, cache.options, cache.flags, cache.mode, cache.position, cache.tracks);
	}


	/**
	 * The saved form of a playlist. write and read share one format: timestamp, id, name,
	 * options, flags, mode, position, track count, then file, title, description and type of
	 * each track.
	 */
	static final class PlaylistCache
	{

		enum CacheState
		{
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * read itself only ever sets READING on entry and DONE after the last track; an exception
		 * thrown while reading leaves it at READING.
		 */
		volatile CacheState state;
		/**
		 * Milliseconds since the epoch, stamped by write and restored by read.
		 */
		long timestamp;
		private String id = "";
		private String name = "";
		private int options;
		private int flags;
		private int mode;
		private int position;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistCache()
		{
		}

		PlaylistCache(Playlist playlist)
		{
			this.id = playlist.id;
			this.name = playlist.name;
			this.options = playlist.options;
			this.flags = playlist.flags;
			this.mode = playlist.mode;
			this.position = playlist.position;
			this.tracks.addAll(playlist.tracks);
		}

		boolean isCancelled()
		{
			return state == CacheState.CANCELLED;
		}

		/**
		 * Reads fileName from the app's private files; a missing file throws
		 * FileNotFoundException. Reading stops between tracks once the state turns CANCELLED.
		 */
		void read(Context context, String fileName) throws IOException
		{
			state = CacheState.READING;
			DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(fileName)));
			try
			{
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				options = in.readInt();
				flags = in.readInt();
				mode = in.readInt();
				position = in.readInt();
				// A count of zero or less reads no tracks and still ends DONE.
				int count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					// Checked before each track, so a cancel stops after the current track, skips
					// DONE and keeps the tracks read so far; the finally still closes the stream.
					if (isCancelled())
						return;
					// Java evaluates arguments left to right, so the four strings are taken in the
					// order write puts them.
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				state = CacheState.DONE;
			}
			finally
			{
				in.close();
			}
		}

		/**
		 * Stamps the current time and writes the playlist.
		 */
		void write(DataOutputStream out) throws IOException
		{
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			// writeUTF needs a non-null string of at most 65535 encoded bytes, for this and every
			// field and track below.
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(options);
			out.writeInt(flags);
			out.writeInt(mode);
			out.writeInt(position);
			out.writeInt(tracks.size());
			for (AudioItem item : tracks)
			{
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}

	}


	/**
	 * Builds a playlist's tracks from parallel arrays, keeping the settings given to it.
	 */
	static final class PlaylistExpander
	{

		enum ExpanderState
		{
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * Set by the caller before build; expand never touches them, and they stay 0 if never set.
		 */
		int options;
		int flags;
		int mode;
		int position;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Track i takes entry i of each array; an array shorter than files gives "". Stops early
		 * once cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpanderState.RUNNING;
			// Example: files of length 3 with titles of length 2 gives the third track the title
			// ""; an empty types array, as the tests pass, makes every type "".
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			// A cancel during the loop keeps CANCELLED; the tracks added so far stay, and build
			// still uses them.
			if (!isCancelled())
				state = ExpanderState.DONE;
			return this;
		}

		private static String entry(String[] array, int i)
		{
			return (i < array.length) ? array[i] : "";
		}

		Playlist build()
		{
			return new Playlist(id, name, options, flags, mode, position, tracks);
		}

		void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

	}

}
