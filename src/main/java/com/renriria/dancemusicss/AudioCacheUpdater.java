/*
 * Marks one key as cached and downloaded in a named cache file, on the IntentService worker
 * thread. A loaded file is changed through its registered map, so the change also shows in memory.
 * Otherwise a temporary map is read from the file, changed, written back and dropped without being
 * registered.
 */
package com.renriria.dancemusicss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the key is marked
 * cached and DOWNLOADED at its path, in the registered map when that file is loaded, else in the
 * file's own contents, and the file is saved. Broadcasts SAVED or ERROR with the request's extras
 * (EXTRA_KEY, EXTRA_PATH and the autoplay ones). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.renriria.dancemusicss.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_PREFIX = "com.renriria.dancemusicss.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILE);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";

        // A null or empty cache file name or key ends in ERROR, and then no file is touched.
        if (cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0) {
            File file = getFileStreamPath(cacheFile);
            AudioCacheMap map = AudioCacheService.findMap(cacheFile);

            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);

                    // If the file does not exist yet, the new map starts empty and writeTo creates
                    // the file holding only this item. A file that fails to read ends in ERROR
                    // before anything is written.
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }

                // The first setter creates the item when the key is absent, and the other two then
                // find it. A temporary map has no status listener, so its status change is not
                // reported.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // There is no separate result extra; the action's suffix tells SAVED from ERROR.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
