/*
 * Saves the map registered under a file name into that private file, so the cache's in-memory
 * state survives. It runs as a foreground worker and reports the result by local broadcast with
 * the request's extras.
 */
package com.mivorio.dev628627.app955116;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file; SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Checked before writing, so a stopped service leaves the file as it was.
        if (this.cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            // Having no registered map counts as an error and is reported like a failed write.
            if (map == null) {
                throw new IOException("No map registered as " + fileName);
            }
            map.write(this, fileName);
            broadcast("SAVED", intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
