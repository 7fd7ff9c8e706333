package com.mivorio.dev628627.app955116;

final class Audio516026$18 implements Runnable
{
	final Audio516026 owner;
	final AudioItem item;

	Audio516026$18(Audio516026 owner, AudioItem item)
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
