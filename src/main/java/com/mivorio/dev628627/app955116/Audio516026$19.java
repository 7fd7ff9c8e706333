package com.mivorio.dev628627.app955116;

import android.widget.Toast;

final class Audio516026$19 implements Runnable
{
	final Audio516026 owner;

	Audio516026$19(Audio516026 owner)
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
