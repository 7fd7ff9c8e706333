/*
 * Keeps a map from audio URIs to locally cached files and runs as both a bound and a started
 * Android service. Requests come from binder calls or from start intents routed by onStartCommand,
 * and they end in download, deleteFile, saveCache or loadFile. Downloads, map loads, map saves and
 * cross-file updates run in separate services and report back through local broadcasts. Receivers
 * registered in onCreate turn those reports into status changes on currentMap and into this
 * service's own AudioCache broadcasts. Maps pass to the loader and saver through a static registry
 * keyed by file name. A load requested during a save waits in nextLoadFile, and change and save
 * timestamps decide whether a save is needed.
 */
package com.mivorio.dev628627.app955116;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    /**
     * Registry shared by all instances and by anything calling getMap. It is created lazily by
     * registerMap, so it stays null until the first registration with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Counts downloads begun by download() that have not yet reached onDownloadFinished. When it
     * drops to zero, the map is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    private long lastChangeTime; // Time of last change
    /**
     * Only advanced to saveStartTime when the saver reports SAVED for currentSaveFile. A cancelled
     * or failed save leaves it unchanged.
     */
    private long lastSaveTime; // Time of last save
    private long saveStartTime; // Time the save in currentSaveFile started
    /**
     * URIs with a download in flight, kept by addPending and removePending. It is null rather than
     * empty when nothing is pending, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // Lazy-loaded in getNotificationBuilder()

    // Stuff related to saving and loading map files
    String currentFile; // Name of the current map file.
    /**
     * Empty when no load is running. loadFile will not restart a load of this same name, and
     * normal LOADED, CANCELLED and ERROR results count only when they carry this name.
     */
    private String loadingFile; // File being loaded.
    private AudioCacheLoaderReceiver loaderReceiver; // Cache loader events
    /**
     * Non-empty while a save runs. startSaver skips a second save of the same name, loadFile
     * defers while it is set, and saver reports count only when they carry this name.
     */
    private String currentSaveFile; // File being saved
    private AudioCacheSaverReceiver saverReceiver; // Cache saver events
    private String nextLoadFile; // Map to load after the current save is done. Blank to not load after.
    private AudioCacheUpdaterReceiver updaterReceiver; // Updater task events
    /**
     * Set in the constructor and afterwards replaced only by non-null maps until onDestroy clears
     * it. The receivers dereference it without a null check.
     */
    AudioCacheMap currentMap;

    // Other broadcasts
    private FileDownloaderReceiver downloaderReceiver; // Downloader events
    /**
     * In-process broadcasts only; every receiver and broadcast in this class goes through it.
     */
    LocalBroadcastManager broadcastManager;

    // Interface listener
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Instance field initializers, including mapListener and broadcastStatusListener, run before
     * this body, so the map gets a non-null listener here. Its status listener is attached later,
     * in onCreate.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.nextLoadFile = "";
        this.activeDownloads = 0;
        this.pendingDownloads = null;

        this.currentMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind wraps this instance in a fresh binder, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind for clients that bind again after all
        // have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityUtil.init(this);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // id used in getNotificationBuilder, or the download notification would have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY_MAP instance, so the status listener set below
        // is never attached to the shared empty map.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY_MAP) {
            this.currentMap = new AudioCacheMap(this.mapListener);
        }

        // Every status change on the map passes through broadcastStatusListener, which stamps
        // lastChangeTime. Without this line, nothing would mark the map as changed and
        // saveIfChanged would never save.
        this.currentMap.statusListener = this.broadcastStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it. A repeated onCreate on the same instance therefore never registers a receiver
        // twice.
        if (this.downloaderReceiver == null) {

            // Downloader events are all handled by one receiver, which filters them by the
            // AUDIO_CACHE_FILENAME tag and by whether the URI is stored in currentMap.
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app955116.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app955116.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev628627.app955116.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev628627.app955116.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app955116.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting with an empty currentSaveFile keeps loadFile from deferring and lets
                // the first startSaver call pass its same-name check.
                this.currentSaveFile = "";
            }
        }

        if (this.loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // An empty loadingFile means no load is running, so the first loadFile call is
                // never mistaken for a repeat.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {

            // Reports from the updater service, which records downloads into map files other than
            // the current one (see sendSetDownloaded).
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // All receivers are unregistered before saveIfChanged below, so the result of that final
        // save is never delivered to this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.currentSaveFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // startSaver registers currentMap under currentFile before it starts the saver. The map
        // therefore stays reachable through the registry after this method clears currentMap.
        // Nothing is saved when currentFile is empty.
        saveIfChanged();

        // The map may still be held in the static registry, so detaching both listeners stops it
        // from calling back into this destroyed service.
        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.listener = null;
        }

        this.currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START only makes sure the service is created; SET_ITEM is accepted but does nothing.
        if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.START")) {
            // Nothing
        }
        else if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // receives an empty or null name and does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts. With it true, the save starts
            // only when a status change is newer than the start of the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores an empty or null name.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.SET_ITEM")) {
            // Nothing
        }
        else if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.DOWNLOAD")) {
            String uriStr = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not sent back to whoever sent the intent; outcomes
            // show up only as broadcasts.
            download(uriStr, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev628627.app955116.AudioCache.action.DELETE")) {
            String uriStr = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
            // The result of deleteFile is dropped as well; success or failure is reported through
            // the DELETED or ERROR broadcast.
            deleteFile(uriStr);
        }

        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/', and
     * otherwise the whole string. Null yields "". For example, "/data/cache/song.mp3" gives
     * "song.mp3" and "dir\\a.mp3" gives "a.mp3".
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int slash = filePath.lastIndexOf('/');
        if (slash < 0) {
            slash = filePath.lastIndexOf('\\');
        }
        if (slash >= 0) {
            filePath = filePath.substring(slash + 1);
        }
        return filePath;
    }

    /**
     * All AudioCache broadcasts are local and carry the default category. DOWNLOADED pairs the
     * source URI with its cached path.
     */
    final void broadcastDownloaded(String uriStr, String cachedPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FROM_URI", uriStr);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.TO_PATH", cachedPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uriStr, String cachedPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FROM_URI", uriStr);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.TO_PATH", cachedPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cancelled save or load name travels under the FILENAME extra, not under FILE.
     */
    final void broadcastCancelled(String uriStr) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FILENAME", uriStr);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but FILE is empty and there is no ERROR_MESSAGE
     * extra. Receivers must accept both shapes.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uriStr, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FILE", uriStr);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from broadcastStatusListener and after loads and merges. Once lastChangeTime passes
     * lastSaveTime, saveIfChanged and ONLY_IF_CHANGED saves start writing.
     */
    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Both times are System.currentTimeMillis() values. Any status change after the start of the
     * last successful save makes this true, and a later save, once completed, makes it false again.
     */
    private boolean hasUnsavedChanges() {
        // For example, a change at 1000, a save started at 1500 and another change at 1700: after
        // SAVED, lastSaveTime is 1500, and 1700 > 1500 keeps this true.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Hands a finished download for another map file to the updater service, so the item is
     * recorded in that file rather than in currentMap. It does nothing if any of the three strings
     * is null or empty.
     */
    private void sendSetDownloaded(String fileName, String uriStr, String cachedPath, Intent otherIntent) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        if (uriStr == null || uriStr.isEmpty()) {
            return;
        }

        if (cachedPath == null || cachedPath.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.mivorio.dev628627.app955116.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (otherIntent != null) {
            // All extras of the downloader broadcast are copied first, including AUTOPLAY and
            // AUTOPLAY_INTENT. The three puts below then override any copied keys of the same
            // name.
            intent.putExtras(otherIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev628627.app955116.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.KEY", uriStr);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.PATH", cachedPath);

        // ContextCompat uses startForegroundService on Android 8.0 and later, where the started
        // service must call startForeground shortly after starting.
        ContextCompat.startForegroundService(this, intent);
    }

    public final boolean queueDownload(String uriStr) {
        // A plain download: keep an existing cached file, with no autoplay.
        return this.download(uriStr, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, the device is reported offline, or the
     * URI is not cached. Otherwise it returns true, even though the actual deletion finishes later
     * in the callback and may still fail.
     */
    public final boolean deleteFile(final String uri) {

        if (this.currentMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!ConnectivityUtil.isOnline()) {
            return false;
        }

        if (!this.currentMap.isCached(uri)) {
            return false;
        }

        final String filePath = this.currentMap.getCachedPath(uri);
        // A cached entry with no path counts as success and leaves the map unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        File file = new File(filePath);
        // When the file is already gone, the entry is just reset to unpinned and READY. No DELETED
        // broadcast is sent in this case.
        if (!file.exists()) {
            currentMap.setPinned(uri, false);
            currentMap.updateStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        // The callback updates the map and broadcasts only after the delete task reports. Until
        // then, the entry keeps its previous state.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {

                if (success) {
                    currentMap.setPinned(uri, false);
                    currentMap.updateStatus(uri, CacheItem.CacheState.READY);
                    broadcastDeleted(uri, filePath);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(filePath);

        return true;
    }

    final void saveCache(String fileName) {
        // May do nothing; see the conditions in startSaver.
        startSaver(fileName, this.currentMap);
    }

    public final void updateStatus(String uri, CacheItem.CacheState status) {
        if (this.currentMap != null) {
            this.currentMap.updateStatus(uri, status);
        }
    }

    public final void updateProgress(String uri, int progress) {
        if (this.currentMap != null) {
            this.currentMap.updateProgress(uri, progress);
        }
    }

    final boolean isPending(final String uri) {
        // Null-safe: a null URI or a null set both give false.
        return (this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri));
    }

    /**
     * One builder is created and reused for every download. download() resets its text, and
     * PROGRESS events set the text and progress. setOnlyAlertOnce keeps frequent updates from
     * alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (this.notificationBuilder == null){
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a URI that is already pending has no effect, so
     * DOWNLOADING after download() does not double-count.
     */
    private void addPending(final String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    private void removePending(final String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            // Keeps the rule that pendingDownloads is either null or non-empty.
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * For example, 2 active becomes 1 and nothing else happens. 1 becomes 0, which saves if
     * changed and removes the foreground notification. Extra calls are clamped to 0, so a later
     * download starts counting from 1 again.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * These three lookups delegate to currentMap and give false or "" once onDestroy has cleared
     * it.
     */
    public final boolean isStored(final String uri) {
        if (this.currentMap == null) {
            return false;
        }
        return this.currentMap.isStored(uri);
    }

    public final boolean isCached(final String uri) {
        if (this.currentMap == null) {
            return false;
        }
        return this.currentMap.isCached(uri);
    }

    public final String getCachedPath(final String uri) {
        if (this.currentMap == null) {
            return "";
        }
        return this.currentMap.getCachedPath(uri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map, the URI is empty, or the device is offline. The
     * pending check comes first, and isPending tolerates a null URI.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        if (isPending(uri)) {
            return true;
        }

        if (this.currentMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // A cached entry whose file is missing falls through to a new download instead of
        // reporting ALREADY_IN_CACHE.
        if (!overwrite && this.currentMap.isCached(uri)) {
            String path = this.currentMap.getCachedPath(uri);
            File file = new File(path);
            if (file.exists()) {
                this.currentMap.updateStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev628627.app955116.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev628627.app955116.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectivityUtil.isOnline()) {
            return false;
        }

        // The service goes into the foreground before the downloader starts. activeDownloads
        // counts this download until a finished, cancelled or error report calls
        // onDownloadFinished.
        Notification note = getNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, note);

        // Setting QUEUED goes through broadcastStatusListener, so it also marks the map changed
        // and broadcasts STATUS_CHANGE.
        this.currentMap.updateStatus(uri, CacheItem.CacheState.QUEUED);
        File dir = new File(this.currentMap.getDirectory());
        // Creates the cache directory if it is absent; the result is not checked.
        dir.mkdirs();
        // The path is stored before the intent reads it back through getCachedPath, so TO_PATH is
        // the newly made path.
        String storedPath = this.currentMap.makePath(uri);
        this.currentMap.setPath(uri, storedPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.TO_PATH", this.currentMap.getCachedPath(uri));
        intent.putExtra("com.mivorio.dev628627.app955116.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY", autoplay);
        // Tags the request with the map file current at this moment. Events arriving after a
        // switch to another file can then be routed to the updater for the original file.
        intent.putExtra("com.mivorio.dev628627.app955116.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader always gets false.
        intent.putExtra("com.mivorio.dev628627.app955116.extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<String>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev628627.app955116.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        startService(intent);
        addPending(uri);

        return true;
    }

    private void startSaver(final String fileName, AudioCacheMap map) {
        // Skips when the name is empty, the map is null, or a save of this same name is still
        // running. A save of a different name replaces currentSaveFile, so reports from the
        // earlier save no longer match and are ignored.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.currentSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is given only the file name, and the map is put in the registry under that
            // name so getMap can find it.
            registerMap(fileName, map);
            intent.putExtra("com.mivorio.dev628627.app955116.extra.FILENAME", fileName);
            this.currentSaveFile = fileName;
            // Recorded at the start, not at completion, so changes made during the write stay
            // newer than lastSaveTime.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. Registering again under
     * the same name replaces the earlier map.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getMap(String fileName) {
        // Null when nothing is registered under the name or the registry was never created.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Persists a notfound_ flag for the name in private SharedPreferences. apply() writes it
     * asynchronously, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "notfound_" + fileName;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    static boolean isNotFound(Context context, String fileName) {
        // Requires a non-null name, because length() is called without a null check.
        if (fileName.length() <= 0) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "notfound_" + fileName;
            return prefs.getBoolean(key, false);
        }
        return false;
    }

    final void loadFile(final String fileName) {
        // A different name while another load is running replaces loadingFile. Results of the
        // earlier load then fail the name check in the loader receiver and are ignored.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFile)) {
            return;
        }

        // While a save is under way the load waits for it; the saver receiver starts it.
        if (this.currentSaveFile != null && this.currentSaveFile.length() > 0) {
            this.nextLoadFile = fileName;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev628627.app955116.extra.FILENAME", fileName);
        this.loadingFile = fileName;
        // The loader reports back through AudioCacheLoaderReceiver; that result, not this call,
        // switches currentMap.
        startService(intent);

        // Clear nextLoadFile if it's the same as the one we're loading
        if (fileName.equals(this.nextLoadFile)) {
            this.nextLoadFile = "";
        }
    }

    final void setCurrentFile(final String fileName, boolean mergeWithCurrent) {
        // This has two cases. With no registered map, a new empty map becomes current and is
        // registered, and a load is requested. A registered map becomes current, optionally after
        // absorbing the old current map.
        AudioCacheMap newMap = getMap(fileName);

        if (newMap == null) {
            newMap = new AudioCacheMap(mapListener);
            this.currentMap = newMap;
            newMap.statusListener = broadcastStatusListener;
            registerMap(fileName, newMap);
            // When called from a LOADED result, loadingFile still equals fileName at this point,
            // so this loadFile returns at once instead of loading again.
            loadFile(fileName);
        } else {
            // A map taken from the registry may have been built without this service's listeners,
            // so both are attached before it becomes current.
            newMap.listener = mapListener;
            newMap.statusListener = broadcastStatusListener;
            if (mergeWithCurrent && this.currentMap != null && newMap != this.currentMap) {
                newMap.mergeFrom(this.currentMap);
            }
            this.currentMap = newMap;

        }

        this.currentFile = fileName;
    }

    /**
     * Folds a registered map file into the current one. Its map absorbs currentMap, becomes
     * current and is registered under currentFile. Its file is then deleted, flagged not found and
     * dropped from the registry. For example, with currentFile "a" and fileName "b", the "b" map
     * ends up saved as "a" and "b" disappears. Returns false for the current name or an
     * unregistered name.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFile)) {
            return false;
        }

        AudioCacheMap resultMap = getMap(fileName);
        if (resultMap == null) {
            return false;
        }

        if (resultMap != null) {
            resultMap.listener = mapListener;
            resultMap.statusListener = broadcastStatusListener;
            if (resultMap != this.currentMap && this.currentMap != null) {
                resultMap.mergeFrom(this.currentMap);
            }
            this.currentMap = resultMap;
            // Registered under currentFile rather than fileName, so the next save of currentFile
            // writes the merged map.
            registerMap(this.currentFile, this.currentMap);
        }

        // Delete file without saving
        File file = getFileStreamPath(fileName);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The result is ignored
                }
            }).execute(filePath);
        }
        // Persisting the flag lets isNotFound report this name as gone from now on.
        markNotFound(this, fileName);

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(fileName);
        }

        return true;
    }

    private void saveIfChanged() {
        // Nothing is saved when currentFile is empty, because startSaver rejects empty names.
        if (hasUnsavedChanges()) {
            startSaver(this.currentFile, this.currentMap);
        }
    }

    public final CacheItem getItem(final String uri) {
        if (this.currentMap != null) {
            return this.currentMap.getItem(uri);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final void setPinned(String uri, boolean pinned) {
        if (this.currentMap != null) {
            this.currentMap.setPinned(uri, pinned);
        }
    }

    /**
     * Holds one external listener, which a new call replaces and null removes. It is called after
     * the STATUS_CHANGE broadcast has been sent.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Attached to currentMap in onCreate, setCurrentFile and mergeAndDelete. Each status change
     * marks the map changed, broadcasts the enum name with the URI, and then forwards to the
     * external listener.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void updateStatus(final String uri, final CacheItem.CacheState status) {
            markChanged();

            // Broadcast status changes
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev628627.app955116.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev628627.app955116.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.updateStatus(uri, status);
            }
        }
    };

    /**
     * Relays delete results that the map reports on its own as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Handles an event when it is tagged with currentFile or its URI is stored in currentMap. A
     * DOWNLOADED event tagged with another file is also forwarded to the updater. Each action has
     * its own if, and at most one matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.AUDIO_CACHE_FILENAME");
            // This is false when the request was tagged with a different map file, for example
            // before a switch, or when the tag is missing.
            final boolean currentCacheFile = (fileName != null && fileName.equals(currentFile));

            if ("com.mivorio.dev628627.app955116.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCacheFile && !currentMap.isStored(uri))) {
                    return;
                }
                String cachedPath = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.TO_PATH");
                currentMap.updateStatus(uri, CacheItem.CacheState.DOWNLOADING);
                // Re-adding is a no-op for URIs that download() already added.
                addPending(uri);

                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.DOWNLOADING");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.mivorio.dev628627.app955116.extra.FROM_URI", uri);
                bcast.putExtra("com.mivorio.dev628627.app955116.extra.TO_PATH", cachedPath);
                broadcastManager.sendBroadcast(bcast);
            }
            if ("com.mivorio.dev628627.app955116.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // This block and the one at the next check can both run. A URI tagged with
                    // another file but also stored in currentMap is updated here and forwarded to
                    // the updater as well.
                    if (currentCacheFile || currentMap.isStored(uri)) {
                        String cachedPath = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.TO_PATH");
                        // A completed download is pinned here; deleteFile is what unpins it again.
                        currentMap.setPinned(uri, true);
                        currentMap.updateStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }

                        // Read before removePending, which would otherwise make isPending false
                        // and skip the decrement below.
                        boolean wasActive = currentCacheFile || isPending(uri);
                        removePending(uri);

                        broadcastDownloaded(uri, cachedPath);

                        if (wasActive) {
                            onDownloadFinished();
                        }
                    }

                    // sendSetDownloaded returns at once for a null or empty tag, so untagged
                    // events stop here.
                    if (!currentCacheFile) {
                        String cachedPath = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.TO_PATH");
                        sendSetDownloaded(fileName, uri, cachedPath, intent);
                    }
                }
            }
            if ("com.mivorio.dev628627.app955116.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCacheFile && !currentMap.isStored(uri))) {
                    return;
                }
                final long progress = intent.getLongExtra("com.mivorio.dev628627.app955116.extra.PROGRESS_BYTES", 0L);
                final long total = intent.getLongExtra("com.mivorio.dev628627.app955116.extra.TOTAL_BYTES", 0L);
                final String filePath = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.TO_PATH");
                // For example, TO_PATH "/x/cache/song.mp3" shows "song.mp3" in the notification.
                // Progress changes only the notification, never the map status.
                final String fileShortName = (filePath != null) ? AudioCacheService.getFileName(filePath) : "";

                Notification note = getNotificationBuilder().setContentText(fileShortName).setProgress((int) total, (int) progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, note);
            }
            if ("com.mivorio.dev628627.app955116.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCacheFile && !currentMap.isStored(uri))) {
                    return;
                }
                // The status change broadcasts STATUS_CHANGE through the listener; no separate
                // CANCELLED broadcast is sent for downloads.
                currentMap.updateStatus(uri, CacheItem.CacheState.CANCELLED);

                if (currentCacheFile || isPending(uri)) {
                    removePending(uri);
                    onDownloadFinished();
                }
            }
            if ("com.mivorio.dev628627.app955116.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!currentCacheFile && !currentMap.isStored(uri))) {
                    return;
                }
                currentMap.updateStatus(uri, CacheItem.CacheState.ERROR);

                String message = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // A downloader message is passed on with the URI; otherwise the generic ERROR
                    // without FILE is sent.
                    broadcastErrorMessage(uri, message);
                } else {
                    broadcastError();
                }

                // Only downloads counted in activeDownloads are finished, so the counter is not
                // decremented for events that were never counted.
                if (currentCacheFile || isPending(uri)) {
                    removePending(uri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Reports for any name other than currentSaveFile are ignored. All three outcomes clear
     * currentSaveFile and start any deferred load. Only SAVED advances lastSaveTime, so after a
     * cancel or error hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                if (fileName == null || !fileName.equals(currentSaveFile)) {
                    return;
                }

                // Successfully saved map; changes made while it was written stay unsaved.
                lastSaveTime = saveStartTime;

                Intent bcast = new Intent();
                bcast.setAction("com.mivorio.dev628627.app955116.AudioCache.broadcast.SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra("com.mivorio.dev628627.app955116.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(bcast);

                // Cleared before loadFile, because loadFile defers while currentSaveFile is
                // non-empty and would otherwise only re-queue the name.
                currentSaveFile = "";

                // Load file?
                if (nextLoadFile != null && nextLoadFile.length() > 0) {
                    loadFile(nextLoadFile);
                    nextLoadFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                if (fileName == null || !fileName.equals(currentSaveFile)) {
                    return;
                }

                broadcastCancelled(fileName);
                // Cleared before the deferred load for the same reason as in the SAVED branch.
                currentSaveFile = "";

                // Load file?
                if (nextLoadFile != null && nextLoadFile.length() > 0) {
                    loadFile(nextLoadFile);
                    nextLoadFile = "";
                }
            }
            else if ("com.mivorio.dev628627.app955116.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                if (fileName == null || !fileName.equals(currentSaveFile)) {
                    return;
                }

                broadcastError();
                // Cleared before the deferred load for the same reason as in the SAVED branch.
                currentSaveFile = "";

                // Load file?
                if (nextLoadFile != null && nextLoadFile.length() > 0) {
                    loadFile(nextLoadFile);
                    nextLoadFile = "";
                }
            }
        }
    }

    /**
     * Normal loads are matched against loadingFile. MERGE_AND_DELETE results follow their own path
     * and never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");

                // A merge-and-delete result skips the loadingFile check. mergeAndDelete itself
                // refuses the current file and unregistered names, and such a result is then
                // dropped without a broadcast.
                boolean forMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.MERGE_AND_DELETE", false);
                // markChanged makes the merged map count as unsaved, so the next saveIfChanged
                // writes it under currentFile.
                if (forMergeAndDelete) {
                    if (mergeAndDelete(fileName)) {
                        markChanged();
                        broadcastLoaded(fileName);
                        return;
                    }
                } else {
                    // A normal load is accepted only for the file being loaded; results for any
                    // other name are ignored.
                    if (fileName == null || fileName.length() <= 0 || !fileName.equals(loadingFile)) {
                        return;
                    }

                    // Successfully loaded map
                    setCurrentFile(fileName, true);

                    // Clear nextLoadFile if it's the same as the one we're loading
                    if (fileName.equals(nextLoadFile)) {
                        nextLoadFile = "";
                    }
                    // A load counts as a change, so the merged result is saved back by the next
                    // saveIfChanged.
                    markChanged();

                    broadcastLoaded(fileName);

                    // Cleared last, because setCurrentFile relies on loadingFile still equalling
                    // fileName to keep its own loadFile call from restarting the load.
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                boolean forMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.MERGE_AND_DELETE", false);
                if (forMergeAndDelete) {
                    // A missing merge source is only flagged in preferences; no broadcast is sent.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    // A missing file for a normal load is reported as the generic ERROR.
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev628627.app955116.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FILENAME");
                boolean forMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.MERGE_AND_DELETE", false);
                // Errors for merge requests are dropped without a broadcast.
                if (!forMergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives the updater's outcomes for SET_DOWNLOADED requests made by sendSetDownloaded. SAVED
     * runs autoplay and broadcasts DOWNLOADED, while CANCELLED and ERROR only release a pending
     * URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                String cachedPath = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY", false);
                // AUTOPLAY and its PendingIntent arrive here because sendSetDownloaded copied the
                // downloader's extras into the request.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev628627.app955116.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }

                // Both branches broadcast DOWNLOADED. Only a URI still pending here also finishes
                // its slot in activeDownloads.
                if (isPending(uri)) {
                    removePending(uri);
                    broadcastDownloaded(uri, cachedPath);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(uri, cachedPath);
                }
            }
            if ("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.KEY");
                // Non-pending URIs are ignored, so activeDownloads changes only for downloads this
                // instance still counts.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    onDownloadFinished();
                }
            }
            if ("com.mivorio.dev628627.app955116.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.KEY");
                // Same rule as CANCELLED: only a pending URI releases its slot.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePending(uri);
                    onDownloadFinished();
                }
            }
        }
    }
}
