/*
 * Immutable outcome that AudioLoader hands to its listener.
 */
package com.mivorio.dev628627.app955116;

/**
 * What loading a track gave: a source to play (a cached path or the track's address), or a
 * download that was queued or that failed to start.
 */
final class AudioLoadResult
{
	enum Type
	{
		PLAY,
		DOWNLOAD_QUEUED,
		DOWNLOAD_FAILED
	}

	final Type type;
	/**
	 * null for both download types; set only for PLAY.
	 */
	final String source;

	AudioLoadResult(Type type, String source)
	{
		this.type = type;
		this.source = source;
	}

}
