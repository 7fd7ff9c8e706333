/*
 * Base of the cache's background services. IntentService handles each request on its own worker
 * thread, one at a time, and each request ends in a local broadcast. Subclasses poll cancelled
 * between steps so they can end as CANCELLED once the service is being destroyed. Each subclass
 * also chooses at construction whether it runs in the foreground with a download notification.
 */
package com.mivorio.dev628627.app955116;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache. Its results go out as local broadcasts named
 * "com.mivorio.dev628627.app955116.<name>.broadcast.<RESULT>", each carrying the request's extras.
 */
abstract class AudioCacheWorker extends IntentService
{
    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Set once the service is stopped, so a request under way can end as CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        // Example: name FileDownloader gives the prefix
        // "com.mivorio.dev628627.app955116.FileDownloader.broadcast.", and a PROGRESS result is
        // that prefix followed by PROGRESS.
        this.broadcastPrefix = "com.mivorio.dev628627.app955116." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to call startForeground at once.
        if (this.foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    final void broadcast(String result, Intent request) {
        Intent intent = new Intent(this.broadcastPrefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which file or URI a
        // result is about; the request's action is not copied.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
