/*
 * Bound interface of the audio cache service: per-URI status queries, downloads, pin flags, and
 * one status listener.
 */
package com.mivorio.dev628627.app955116;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache service.
 */
public interface AudioCacheApi
{
    interface StatusListener {
        void updateStatus(String uri, CacheItem.CacheState state);
    }

    boolean queueDownload(String uri);

    /**
     * AudioLoader calls this with overwrite false and autoplay true, and treats a false return as
     * a download that failed to start.
     */
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String uri);

    void updateStatus(String uri, CacheItem.CacheState status);

    void updateProgress(String uri, int progress);

    boolean isStored(String uri);

    boolean isCached(String uri);

    String getCachedPath(String uri);

    CacheItem getItem(String uri);

    void setPinned(String uri, boolean pinned);

    /**
     * Holds one listener at a time. The main screen sets it on connect and sets null on destroy.
     */
    void setStatusListener(StatusListener listener);
}
