/*
 * Keeps cache entries in memory, one CacheItem per URI; the cache workers read and write them to
 * the app's private files. Setters create a missing entry on demand through obtain. Queries answer
 * false, "" or an empty item for an unknown or null URI. updateStatus also tells the optional
 * statusListener, and mergeFrom uses listener to report files it deletes when two maps disagree.
 * read and write share one binary layout, so their field order must stay in step.
 */
package com.mivorio.dev628627.app955116;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by source URI. The files live in the device's shared music folder; the map
 * itself is saved to and read from one of the app's private files.
 */
public class AudioCacheMap
{
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    interface MapListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    MapListener listener;
    AudioCacheApi.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so a setter called with a null URI throws
     * NullPointerException. The queries check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * A new entry starts with path "", READY status, unpinned and progress 0, as set by the
     * CacheItem constructor.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    public boolean isStored(String uri) {
        return (uri != null && this.items.containsKey(uri));
    }

    /**
     * True while the entry is pinned: downloaded and not deleted since.
     */
    public boolean isCached(String uri) {
        CacheItem item = (uri != null) ? this.items.get(uri) : null;
        return (item != null && item.pinned);
    }

    public String getCachedPath(String uri) {
        CacheItem item = (uri != null) ? this.items.get(uri) : null;
        // An unknown URI gives "", the same as a known entry that has no file yet.
        return (item != null) ? item.path : "";
    }

    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? this.items.get(uri) : null;
        // The empty item is new on every call and is never stored, so changes made to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    public void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public void updateStatus(String uri, CacheItem.CacheState status) {
        obtain(uri).status = status;
        // The entry is updated first, so a listener that reads the map back sees the new status.
        if (this.statusListener != null) {
            this.statusListener.updateStatus(uri, status);
        }
    }

    public void updateProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the URI's last path segment.
     */
    String makePath(String uri) {
        // Example: a URI whose path ends in /album/song.mp3 becomes song.mp3 in the music folder.
        // URIs with the same last segment share one path.
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks. Where both hold a different file for one
     * URI, this map keeps its own and the other's file is deleted, reported through listener.
     */
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = this.items.get(theirs.uri);
            if (mine == null) {
                // The other map's CacheItem object itself is taken over, not a copy of it.
                this.items.put(theirs.uri, theirs);
            } else if (mine.path.length() > 0 && theirs.path.length() > 0 && !theirs.path.equals(mine.path)) {
                boolean deleted = new File(theirs.path).delete();
                if (this.listener != null) {
                    this.listener.onDeleteResult(theirs.uri, theirs.path, deleted);
                }
            }
        }
    }

    /**
     * Adds the entries saved in the app's private file fileName; a missing file throws
     * FileNotFoundException.
     */
    void read(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which callers handle
        // apart from other IOExceptions.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Layout: the entry count, then for each entry its URI, path, pinned flag, status name
            // and progress, in the same order write uses.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // An entry already here with the same URI is replaced. Entries read before a
                // failure stay in the map.
                this.items.put(item.uri, item);
            }
        } finally {
            in.close();
        }
    }

    void write(Context context, String fileName) throws IOException {
        // A snapshot is taken first, so the count written matches the entries written even if the
        // map changes meanwhile.
        List<CacheItem> entries = new ArrayList<CacheItem>(this.items.values());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (CacheItem item : entries) {
                out.writeUTF(item.uri);
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
