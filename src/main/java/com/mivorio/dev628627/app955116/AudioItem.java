/*
 * Immutable record of one playlist track, read by the main screen and by the loader.
 */
package com.mivorio.dev628627.app955116;

/**
 * One track of a playlist: its address, title, description and track type.
 */
final class AudioItem
{
	/**
	 * Serves both as the cache key and as the address to download or stream.
	 */
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}

}
