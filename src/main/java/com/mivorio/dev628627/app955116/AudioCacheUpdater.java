/*
 * Records one finished download in a cache map and saves that map. It uses the map registered
 * under the given file name when there is one, so that map's status listener hears DOWNLOADED.
 * Otherwise it uses a map read from the file, or a new one, and then writes the file back.
 */
package com.mivorio.dev628627.app955116;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the map file AUDIO_CACHE_FILENAME, which need
 * not be the current one; SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev628627.app955116.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.KEY");
        try {
            // The registered map if there is one, else the one saved in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, fileName);
                } catch (FileNotFoundException ex) {
                    // Nothing saved yet: the new map is written below.
                }
            }
            // Example: KEY u and PATH p give entry u path p, pinned true and status DOWNLOADED,
            // even if no entry for u existed before.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev628627.app955116.extra.PATH"));
            map.setPinned(key, true);
            map.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the changes, so a registered map keeps them in memory even when the
            // write is skipped.
            if (this.cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            map.write(this, fileName);
            broadcast("SAVED", intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
