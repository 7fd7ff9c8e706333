package com.mivorio.dev628627.app955116;

final class Audio516026$17 implements TrackInfoListener
{
	final Audio516026 owner;
	final AudioItem item;

	Audio516026$17(Audio516026 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. Artist, album and genre come from the fetched info, or are
	 * empty when there is none. Title and description always come from the item.
	 */
	@Override
	public final void onInfoReady(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio516026.removeTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null)
		{
		    owner.trackArtist = trackInfo.artist;
		    owner.trackAlbum = trackInfo.album;
		    owner.trackGenre = trackInfo.genre;
		}
		else
		{
		    owner.trackArtist = "";
		    owner.trackAlbum = "";
		    owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio516026.blankMissingTrackFields(owner);
		owner.trackInfoChanged = true;
		Audio516026.forgetTrackInfoReader(owner);
		owner.showDialog(2);
	}

}
