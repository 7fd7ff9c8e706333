package com.mivorio.dev628627.app955116;

import android.app.Dialog;

/**
 * Load listener for one item. Positive and neutral buttons store the dialog text on the owner; any
 * other button discards it.
 */
final class Audio516026$16 implements AudioLoader.ResultListener
{
	final Audio516026 owner;
	final AudioItem item;

	Audio516026$16(Audio516026 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadResult(AudioLoadResult result)
	{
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
