/*
 * Runs the app's services from the command line under a single AppHost: first the downloads and
 * the cache save for the given URLs, then the load and the expansion of the given playlist. Every
 * request goes through settle, which runs it to completion, prints what it broadcast and clears
 * the list. Either part is skipped when its property is empty, so with neither set the host is
 * only started and closed. The expansion saves back under the copied file's name, so results end
 * up in the app's file storage, whose paths are printed.
 */
package com.renriria.dancemusicss;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs the app's services under Robolectric, which plays Android's part, on the input
 * given on the command line, and prints every local broadcast they send (see README.md):
 * mvn -q test -Dtest=RunApp -Durls=URL[,URL...] [-Dcache=NAME] [-Dplaylist=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private AppHost host;

    @Test
    public void run() throws IOException {
        host = new AppHost();
        // Both properties default to empty, which is what the two ifs below test.
        String urls = System.getProperty("urls", "");
        String playlist = System.getProperty("playlist", "");

        if (!urls.isEmpty()) {
            String cache = System.getProperty("cache", "audio_cache");
            // Each URL is trimmed, so a list such as "a, b" still gives clean URLs.
            for (String url : urls.split(",")) {
                settle(new Intent(host.app, AudioCacheService.class)
                        .setAction(AudioCacheService.ACTION_DOWNLOAD)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, url.trim()));
            }
            // The cache is saved only after every download has settled, so the file holds them
            // all.
            settle(new Intent(host.app, AudioCacheService.class)
                    .setAction(AudioCacheService.ACTION_SAVE_CACHE)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, cache));

            // The service instance the host is running is queried directly, and only URLs it
            // reports as cached are printed.
            AudioCacheService service = host.service(AudioCacheService.class);
            for (String url : urls.split(",")) {
                if (service.isItemCached(url.trim())) {
                    System.out.println("cached " + url.trim() + " at " + service.getItemPath(url.trim()));
                }
            }
            System.out.println("cache file " + host.app.getFileStreamPath(cache));
        }

        if (!playlist.isEmpty()) {
            String name = new File(playlist).getName();
            // The playlist is copied into the app's file storage because loads take a name there;
            // REPLACE_EXISTING lets a rerun overwrite the copy, and the expansion's save writes
            // over the copy, never the given file.
            Files.copy(new File(playlist).toPath(), host.app.getFileStreamPath(name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            settle(PlaylistManager.createLoadIntent(host.app, name));
            settle(new Intent(PlaylistManager.ACTION_EXPAND, null, host.app, PlaylistManager.class)
                    .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                    .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                    .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                    .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                    .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                    .putExtra(PlaylistManager.EXTRA_FILENAME, name));
            System.out.println("playlist file " + host.app.getFileStreamPath(name));
        }
        // Closed only at the end, so every request above shares one running host.
        host.close();
    }

    /**
     * Starts the request, runs the app until its work settles and prints what it broadcast.
     */
    private void settle(Intent request) {
        host.app.startService(request);
        host.settle();
        // One line per broadcast: the action, then each extra as key=value.
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
        }
        // Cleared so that the next request prints only its own broadcasts.
        host.broadcasts.clear();
    }
}
