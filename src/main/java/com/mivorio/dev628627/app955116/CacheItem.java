/*
 * Mutable record of one cached URI. Its public fields are written directly by AudioCacheMap and
 * the cache workers.
 */
package com.mivorio.dev628627.app955116;

/**
 * One entry of an audio cache map: the cached file of a URI and its download state.
 */
public class CacheItem
{
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String uri;
    public String path;
    public boolean pinned;
    public CacheState status;
    public int progress;

    /**
     * A new entry has no file (path ""), READY status, is not pinned and has progress 0.
     */
    CacheItem(String uri) {
        this.uri = uri;
        this.path = "";
        this.status = CacheState.READY;
    }

    /**
     * A fresh item with an empty URI that is never stored; AudioCacheMap returns it for unknown
     * lookups.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
