/*
 * Saves one registered AudioCacheMap to the app-private file of the same name on the IntentService
 * worker thread. It runs in the foreground with a shared notification while requests are handled,
 * and reports SAVED or ERROR by local broadcast.
 */
package com.renriria.dancemusicss;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name. Broadcasts SAVED
 * or ERROR with EXTRA_FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_PREFIX = "com.renriria.dancemusicss.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground services show, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // AudioCacheUpdater uses this too, under the same notification id, so both services show
        // one notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance. IntentService stops itself when its queue empties, and
        // stopping also ends the foreground state.
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // A name with no registered map also ends in ERROR, and then no file is written.
        String result = "ERROR";

        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
