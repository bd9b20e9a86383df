/*
 * Loads one cache file into memory on the IntentService worker thread, so the caller is not
 * blocked. It reuses the map already registered under the file's name, or makes a new one with the
 * default capacity and no delete listener. It reads the file into that map, registers the map only
 * on success, and ends every request with one local broadcast. The broadcast carries the filename
 * and passes EXTRA_MERGE_AND_DELETE back unchanged.
 */
package com.renriria.dancemusicss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app into the map registered under its name, making and registering
 * that map when there is none. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with EXTRA_FILENAME, and
 * EXTRA_MERGE_AND_DELETE as it came.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_PREFIX = "com.renriria.dancemusicss.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR, so a null or empty name and any read failure other than a missing file
        // all end in ERROR.
        String result = "ERROR";

        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = AudioCacheService.findMap(filename);

            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }

            try {
                map.readFrom(getFileStreamPath(filename));
                // Reached only after readFrom succeeds, so a new map is never registered for an
                // unreadable file. readFrom throws before merging, so an existing map is left
                // unchanged on failure.
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
