/*
 * Decides how a tapped track is played and reports through a ResultListener instead of returning a
 * value. If a bound cache holds the file, it answers PLAY at once. Otherwise it shows an
 * AlertDialog and answers later, from the chosen button's click handler on the main thread.
 */
package com.mivorio.dev628627.app955116;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Loads one track. A cached track gives its file at once; otherwise a dialog showing the track's
 * address offers Download, Stream or Cancel.
 */
final class AudioLoader
{

	interface ResultListener
	{
		void onLoadResult(AudioLoadResult result);

		void onDialogResult(String text, int which);
	}

	private AudioLoader()
	{
	}

	/**
	 * The chosen button is reported to onDialogResult first. Download queues the track with
	 * autoplay, so autoplayIntent is sent once it is cached; Stream gives the address to play;
	 * Cancel gives nothing.
	 */
	static void load(Context context, final AudioCacheApi cache, final AudioItem item,
			final PendingIntent autoplayIntent, final ResultListener listener)
	{
		// A null cache, meaning not yet bound, is treated as not cached.
		if (cache != null && cache.isCached(item.file))
		{
			listener.onLoadResult(new AudioLoadResult(AudioLoadResult.Type.PLAY, cache.getCachedPath(item.file)));
			return;
		}
		// The text reported to onDialogResult is the address shown in the dialog.
		final String text = item.file;
		new AlertDialog.Builder(context)
				.setTitle(item.title)
				.setMessage(text)
				.setPositiveButton(R.string.download, (dialog, which) -> {
					listener.onDialogResult(text, which);
					// Without a cache no download can be requested, so the result is reported as
					// DOWNLOAD_FAILED.
					boolean queued = cache != null && cache.download(item.file, false, true, autoplayIntent);
					listener.onLoadResult(new AudioLoadResult(queued ?
							AudioLoadResult.Type.DOWNLOAD_QUEUED : AudioLoadResult.Type.DOWNLOAD_FAILED, null));
				})
				.setNeutralButton(R.string.stream, (dialog, which) -> {
					listener.onDialogResult(text, which);
					listener.onLoadResult(new AudioLoadResult(AudioLoadResult.Type.PLAY, item.file));
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) ->
						listener.onDialogResult(text, which))
				.show();
	}

}
