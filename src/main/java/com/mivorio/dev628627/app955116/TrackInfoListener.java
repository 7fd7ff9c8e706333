/*
 * Receives the tags that TrackInfo.read found, on the main thread.
 */
package com.mivorio.dev628627.app955116;

interface TrackInfoListener
{
	void onInfoReady(TrackInfo trackInfo);
}
