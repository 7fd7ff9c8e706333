/*
 * Loads a saved cache map in the background and publishes it for the cache service. The file is
 * read into a fresh map with no listener. The map is registered with AudioCacheService only if the
 * worker was not stopped meanwhile, and the outcome goes out as a local broadcast carrying the
 * request's extras.
 */
package com.mivorio.dev628627.app955116;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name; LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED, each with the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader() {
        // false: runs as a plain background service, with no notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
        // A local map, so a read that fails or is cancelled registers nothing.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.read(this, fileName);
            // Checked after the read: a map read while the service was stopping is dropped and
            // reported as CANCELLED.
            if (this.cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerMap(fileName, map);
            broadcast("LOADED", intent);
        } catch (FileNotFoundException ex) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
