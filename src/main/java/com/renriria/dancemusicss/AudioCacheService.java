/*
 * Runs the Android service that owns the active AudioCacheMap for currentFilename, plus a static
 * registry of maps keyed by cache filename that registerMap and findMap maintain. download()
 * raises activeDownloads, keeps a notification in the foreground, and starts FileDownloader tagged
 * with the cache filename current at that moment. The four receivers registered in onCreate match
 * replies from the downloader, loader, saver and updater against currentFilename,
 * pendingDownloads, savingFilename and loadingFilename. When a finished, cancelled or failed
 * download lowers the count to zero, the service saves if lastChangeTime is newer than
 * lastSaveTime and leaves the foreground. statusListener is attached to each map made active; it
 * dates each status change it is told of and re-broadcasts it locally.
 */
package com.renriria.dancemusicss;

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

// AudioCacheService manages the cache of downloaded audio files. It keeps
// a single AudioCacheMap of the cached audio for the current cache file.
//
// Downloads are handed to the FileDownloader; the service tracks their
// status and broadcasts status updates.
//
// Cache files are loaded and saved by the AudioCacheLoader and
// AudioCacheSaver services. The cache is saved when the last pending
// download finishes and when the service is destroyed, if it has changed.
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Handles the five FileDownloader broadcasts. A broadcast concerns this service when its cache
     * file is currentFilename or the active map already holds the URI. For those, it updates the
     * item's status, the pending set and the active download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            // nop
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file is the currentFilename that download() put into the downloader intent
            // when the download started. If the service has switched files since then, this value
            // no longer equals currentFilename.
            String cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILE);

            // A null or missing cache file makes isCurrent false. Such a download is then handled
            // only if the active map holds the URI or, for CANCELLED and ERROR, if it is pending.
            boolean isCurrent = (cacheFile != null && cacheFile.equals(currentFilename));

            // DOWNLOADING puts the URI back into the pending set (a set, so a repeat adds nothing)
            // but does not raise activeDownloads. Only download() raises that count.
            if ("com.renriria.dancemusicss.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 && (isCurrent || activeMap.contains(fromuri))) {
                    String topath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    activeMap.setStatus(fromuri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromuri);
                    broadcastDownloading(fromuri, topath);
                }
            }

            if ("com.renriria.dancemusicss.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0) {
                    if (isCurrent || activeMap.contains(fromuri)) {
                        String topath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The item is marked cached before its status becomes DOWNLOADED, so
                        // anything reacting to the status change already sees it cached.
                        activeMap.setCached(fromuri, true);
                        activeMap.setStatus(fromuri, CacheItem.Status.DOWNLOADED);

                        // When autoplay is requested, the PendingIntent carried from download() is
                        // fired here. A cancelled PendingIntent is ignored, so the download still
                        // completes normally.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nop
                                }
                            }
                        }

                        // Decrement the pending count for the service.
                        boolean invalidate = (isCurrent || isPending(fromuri));

                        // invalidate was read before this removal, because isPending(fromuri)
                        // turns false once the URI leaves the set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromuri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPending treats null as
                                // "nothing pending", and addPendingDownload creates a fresh
                                // ArraySet on the next add.
                                pendingDownloads = null;
                            }
                        }

                        // Listeners get DOWNLOADED only after the map holds the cached flag and
                        // status, so a lookup made in response sees the new state.
                        broadcastDownloaded(fromuri, topath);

                        if (invalidate) {
                            // Only downloads that were current or pending are counted down here,
                            // matching the increment that download() made for them.
                            activeDownloads--;

                            // The clamp keeps the count at zero or above when more completions
                            // arrive than download() counted. At zero, a save starts only if there
                            // are unsaved changes, and stopForeground(true) also removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to a cache file that is not current now, so
                    // AudioCacheUpdater records it in that file instead. When the active map also
                    // holds the URI, both this branch and the one above run.
                    if (!isCurrent) {
                        String topath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // All four strings must be non-empty; otherwise nothing is forwarded and
                        // the other cache file is left unchanged.
                        if (cacheFile != null && !cacheFile.isEmpty() && fromuri != null && !fromuri.isEmpty() && topath != null && !topath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.renriria.dancemusicss.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All incoming extras, including the autoplay flag and intent, are
                            // copied first. The three puts below then overwrite or add the cache
                            // file, key and path the updater needs.
                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra(AudioCacheService.EXTRA_CACHE_FILE, cacheFile);
                            updateIntent.putExtra(AudioCacheService.EXTRA_KEY, fromuri);
                            updateIntent.putExtra(AudioCacheService.EXTRA_PATH, topath);

                            // On API 26 and later, a service started this way must call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.renriria.dancemusicss.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0 && (isCurrent || activeMap.contains(fromuri))) {
                    // A missing extra gives 0 for both values. With max 0, the progress bar has no
                    // range to show.
                    long progress = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                    long max = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                    String topath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    String filename = "";
                    if (topath != null) {
                        // fileNameOf keeps only the last path component, so
                        // "/data/cache/a/track.mp3" is shown as "track.mp3".
                        filename = fileNameOf(topath);
                    }

                    // The byte counts are cast to int, so they keep their value only up to
                    // Integer.MAX_VALUE, about 2 GB. The builder is shared, so this content text
                    // stays on it until download() resets it to "".
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress(
                                    (int) max,
                                    (int) progress,
                                    false
                            )
                            .build();
                    // This uses the same id as startForeground, so it replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                    );
                }
            }

            if ("com.renriria.dancemusicss.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // A pending download of another cache file is handled too, so that it is released.
                if (fromuri != null && fromuri.length() > 0 && (isCurrent || activeMap.contains(fromuri) || isPending(fromuri))) {
                    // Only the map that holds the item is marked.
                    if (isCurrent || activeMap.contains(fromuri)) {
                        // CANCELLED is written only to the active map, because no other map is
                        // touched from this receiver.
                        activeMap.setStatus(fromuri, CacheItem.Status.CANCELLED);
                    }

                    // Only a download that this service counted (current, or still pending) lowers
                    // activeDownloads. This keeps the count in step with download().
                    if (isCurrent || isPending(fromuri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromuri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // As with DOWNLOADED, the count is clamped at zero, which triggers a save
                        // of pending changes and ends the foreground state.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.renriria.dancemusicss.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // As for CANCELLED, a pending download of another cache file is handled too.
                if (fromuri != null && fromuri.length() > 0 && (isCurrent || activeMap.contains(fromuri) || isPending(fromuri))) {
                    if (isCurrent || activeMap.contains(fromuri)) {
                        // The ERROR status is written only to the active map. A pending URI from
                        // another cache file only gets the broadcast and the count release below.
                        activeMap.setStatus(fromuri, CacheItem.Status.ERROR);
                    }

                    // A non-empty message goes through broadcastErrorMessage. A null or empty one
                    // gives a plain error broadcast, with only the URI in EXTRA_FILE.
                    String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // EXTRA_FILE names the URI; a non-empty message goes in EXTRA_ERROR_MESSAGE.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromuri, error);
                    } else {
                        broadcastError(fromuri);
                    }

                    // The release follows the same rule as CANCELLED: the pending entry is removed
                    // and the count lowered only for a counted download.
                    if (isCurrent || isPending(fromuri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromuri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receive broadcasts from the AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only replies whose filename equals savingFilename are acted on, so SAVED, CANCELLED
            // or ERROR for a save this service did not start leave its state alone.
            String action = intent.getAction();

            if ("com.renriria.dancemusicss.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // When the current cache has been saved, re-broadcast the
                // SAVED message from this service.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it started, so changes made while it ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    // lastSaveTime was set from saveStartTime before this broadcast, so a listener
                    // asking about unsaved changes gets the updated answer.
                    broadcastSaved(filename);
                    // Clearing savingFilename lets startSaver start a new save of the same name.
                    // startSaver refuses while the name is still equal.
                    savingFilename = "";

                    // Load another file if one is queued.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // startLoad sends the load. It already clears queuedLoadFilename when the
                        // names match, so the assignment below only confirms an empty queue.
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // Unlike SAVED, a cancelled save leaves lastSaveTime as it was, so the changes still
            // count as unsaved.
            if ("com.renriria.dancemusicss.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // When saving the current cache was cancelled, re-broadcast the
                // CANCELLED message from this service.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Load another file if one is queued.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.renriria.dancemusicss.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // When the current cache has encountered an error, re-broadcast
                // the ERROR message from this service.
                String cacheFile = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (cacheFile != null && cacheFile.equals(savingFilename)) {
                    // broadcastError sends an empty EXTRA_FILE, which tells listeners this is a
                    // cache-level failure rather than one tied to a URI.
                    broadcastError();
                    // A failed save leaves lastSaveTime unchanged, so the next saveIfChanged
                    // tries again.
                    savingFilename = "";

                    // Load another file if one is queued.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    // Receive broadcasts from the AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loader reports loads of the current file, loads of other files, and
            // merge-and-delete loads. The EXTRA_MERGE_AND_DELETE flag on each reply picks the
            // branch.
            String action = intent.getAction();

            if ("com.renriria.dancemusicss.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // When the current cache has been loaded, re-broadcast the
                // LOADED message from this service.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    // mergeAndDelete succeeds only for a name other than currentFilename whose map
                    // is registered. On failure, nothing is dated or broadcast. This branch does
                    // not clear loadingFilename.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            // The merged map is now active under currentFilename, so dating the
                            // change makes the next saveIfChanged write it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, switchToFile folds the map that was active into the map
                        // registered under this name and makes that map active.
                        switchToFile(filename, true);
                        // The load that was queued under this name is done, so the queue is
                        // emptied to keep the SAVED, CANCELLED and ERROR saver replies from
                        // loading it again.
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // Marks the merged result as unsaved so the next saveIfChanged writes it
                        // out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only after switchToFile, so any startLoad of
                        // the same name made during the switch is still treated as a repeat.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's load only fills the map registered under its name.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.renriria.dancemusicss.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // When loading the current cache was cancelled, re-broadcast the
                // CANCELLED message from this service.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Only the load this service started is reported. A cancelled load of a name other
                // than loadingFilename produces no broadcast.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.renriria.dancemusicss.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // For a merge-and-delete load, the missing file is recorded in preferences
                // whatever loadingFilename is. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // A missing file for the tracked load is reported as a cache-level error with
                    // an empty EXTRA_FILE.
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.renriria.dancemusicss.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // When the current cache has failed to load, re-broadcast the
                // ERROR message from this service.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Errors from merge-and-delete loads are dropped completely, so they neither
                // broadcast nor clear loadingFilename.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * belongs to a cache file that is not current. The key is the downloaded URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When an item has been set to downloaded, broadcast the
            // DOWNLOADED message from this service.
            if ("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String topath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                    // The updater reply is expected to carry the extras forwarded from the
                    // DOWNLOADED broadcast. This autoplay intent is therefore the one download()
                    // attached.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nop
                            }
                        }
                    }

                    // Decrement the pending count for the service.
                    if (isPending(key)) {
                        // isPending(key) returned true, so pendingDownloads is known to be
                        // non-null here.
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast in both branches; only the pending release and
                        // the count change differ. The broadcast comes before the count drop,
                        // which may stop the foreground state.
                        broadcastDownloaded(key, topath);

                        activeDownloads--;

                        // As in the downloader receiver, reaching zero starts a save if needed and
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still produces DOWNLOADED. It leaves the count
                        // untouched because this service never counted it.
                        broadcastDownloaded(key, topath);
                    }
                }
            }

            // When setting an item to downloaded was cancelled, release its
            // pending download.
            else if ("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases only a pending key. No broadcast is sent, so
                // listeners get no DOWNLOADED for that URI.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        // Decrement the pending count for the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // When setting an item to downloaded failed, release its
            // pending download.
            else if ("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the key is released if pending
                // and the count lowered, with no error broadcast.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        // Decrement the pending count for the service.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Broadcast actions
    public static final String BROADCAST_PREFIX = "com.renriria.dancemusicss.AudioCache.broadcast.";
    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT added, so a
     * receiver's IntentFilter must list that category as well as the action.
     */
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    /**
     * Sent by download() when the item is cached and its file still exists, instead of starting a
     * new download.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";

    /**
     * STATUS_CHANGE carries the status name in EXTRA_STATUS and the URI in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";

    // Service actions
    public static final String ACTION_PREFIX = "com.renriria.dancemusicss.AudioCache.action.";
    /**
     * onStartCommand matches these actions. START and SET_ITEM are accepted but do nothing there.
     */
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";

    // Intent extras
    public static final String EXTRA_PREFIX = "com.renriria.dancemusicss.extra.";
    /**
     * The same extra keys are used on intents to and from FileDownloader, AudioCacheLoader,
     * AudioCacheSaver and AudioCacheUpdater, so changing a key string changes what both sides
     * read.
     */
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * In error and status broadcasts, EXTRA_FILE holds the URI. It is "" when a load or save of
     * the whole cache failed.
     */
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    /**
     * Holds the cache filename that was current when download() started the download. Receivers
     * compare it with currentFilename.
     */
    public static final String EXTRA_CACHE_FILE = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    /**
     * KEY and PATH hold the URI and the local file path on intents to and from AudioCacheUpdater.
     */
    public static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    public static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Map of AudioCacheMaps, for externally querying all the caches.
    private static Map<String, AudioCacheMap> mapsByName = null;

    /**
     * The capacity passed to each AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Raised once per showForegroundNotification call and lowered by the receivers, or by download
     * when it sends no download on. At zero the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads this service is waiting on. The field is null rather than empty when
     * none are waiting. It is used only from service callbacks and LocalBroadcastManager
     * receivers, which run on the main thread.
     */
    private Set<String> pendingDownloads;
    /**
     * The saveStartTime of the last save confirmed by SAVED. A cancelled or failed save leaves it
     * unchanged.
     */
    private long lastSaveTime;
    /**
     * Stamped when a save starts. For example, a save starts at 1000 and a status change at 1500
     * sets lastChangeTime to 1500. SAVED then sets lastSaveTime to 1000, and 1500 > 1000 keeps the
     * change unsaved.
     */
    private long saveStartTime;
    /**
     * Set by statusListener and after a load or merge. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the save in progress, or "" when none. It is set to "" in onCreate and onDestroy,
     * and each saver reply must match it.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or "" when none. startLoad refuses to restart a load of the
     * same name.
     */
    private String loadingFilename;
    /**
     * Cache file of the active map, "" until switchToFile sets it. download() sends it with each
     * download so that replies can be matched to it.
     */
    String currentFilename = "";
    /**
     * A non-empty name here is loaded once the tracked save replies with SAVED, CANCELLED or
     * ERROR.
     */
    private String queuedLoadFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager = null;
    /**
     * Created lazily by getNotificationBuilder and shared by the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Every call counts one more active download. Some receiver event, or download when it sends no
     * download on, must later lower it, or the foreground notification stays.
     */
    private void showForegroundNotification(Notification notification) {
        // The count is raised before startForeground, so a receiver event that runs afterwards
        // always has a matching increment to lower.
        activeDownloads++;

        // The id matches the one used by notify() for progress, so progress updates change this
        // same notification.
        startForeground(
                R.id.audio_download_notification,
                notification
        );
    }

    /**
     * Folds the active map into the already loaded map of loadedFilename, which then becomes the
     * active map under currentFilename. Afterwards loadedFilename's file is deleted and its name
     * unregistered. Returns false, changing nothing, when loadedFilename is empty, is the current
     * file, or has no registered map.
     */
    private boolean mergeAndDelete(String loadedFilename) {
        if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
            AudioCacheMap loadedMap = findMap(loadedFilename);

            if (loadedMap != null) {
                // Switch the map listeners.
                loadedMap.deleteListener = deleteListener;
                loadedMap.statusListener = statusListener;

                // Add the active file to the loaded one.
                if (loadedMap != activeMap) {
                    if (activeMap != null) {
                        loadedMap.merge(activeMap);
                    }
                }

                // Register the merged cache under the current file.
                activeMap = loadedMap;
                // Registering the loaded map under currentFilename replaces the map previously
                // registered under that name.
                registerMap(currentFilename, activeMap);

                // Delete the merged cache file.
                File cacheFile = getFileStreamPath(loadedFilename);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is expected.
                String cachePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    DeleteFileTask deleteTask = new DeleteFileTask(
                            new AudioCacheDeleteCallback(this, cachePath)
                    );
                    // AudioCacheDeleteCallback ignores the result, so a failed delete is neither
                    // reported nor retried.
                    deleteTask.execute(cachePath);
                }

                // Remember that the cache file no longer exists.
                markNotFound(this, loadedFilename);

                // Remove the cache from the list of loaded caches.
                if (mapsByName != null) {
                    // The loaded name is removed last, after its map is registered under
                    // currentFilename, so the map stays reachable through findMap throughout.
                    mapsByName.remove(loadedFilename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * An empty or null filename is ignored. A null map removes the entry, because
     * ConcurrentHashMap does not accept null values. The registry is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapsByName == null) {
                mapsByName = new ConcurrentHashMap<>();
            }

            if (map != null) {
                mapsByName.put(filename, map);
            } else {
                mapsByName.remove(filename);
            }
        }
    }

    /**
     * Records the name under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Remember that the cache file does not exist.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putBoolean("notfound_" + filename, true);
                    settingsEditor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered first so findMap(filename) returns it. savingFilename is set before the start so
     * the saver's reply can be matched, and saveStartTime so the reply can date the save.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFilename)) {
                Intent msgIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                msgIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, msgIntent);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or for an unknown name.
     * Callers such as switchToFile treat null as "no map".
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (mapsByName != null) {
                map = mapsByName.get(filename);
            }
        }

        return map;
    }

    /**
     * Starts a save of the current cache when it has unsaved changes.
     */
    private void saveIfChanged() {
        // Saves only currentFilename and activeMap. startSaver also refuses if that name is
        // already being saved.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, activeMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped at exactly the save's start time counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once, then only setters are applied. Each setter changes the shared builder for all
     * later builds. The channel id must match the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A forward slash takes priority. A backslash is used only when no forward slash exists, so
     * "a/b\\c.mp3" gives "b\\c.mp3" and "a\\c.mp3" gives "c.mp3". A null path gives "".
     */
    private static String fileNameOf(String filepath) {
        String filename = "";

        if (filepath != null) {
            filename = filepath;

            int slash;

            slash = filename.lastIndexOf('/');

            if (slash < 0) {
                slash = filename.lastIndexOf('\\');
            }

            if (slash >= 0) {
                filename = filename.substring(slash + 1);
            }
        }

        return filename;
    }

    /**
     * The set is created lazily, matching the null-when-empty rule kept by the receivers.
     */
    private void addPendingDownload(String fromuri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromuri);
    }

    /**
     * Handed to each map this service creates or adopts. It turns a delete result into DELETED, or
     * into ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromuri, String topath, boolean status) {
            if (status) {
                broadcastDeleted(fromuri, topath);
            } else {
                broadcastErrorMessage(fromuri, getString(R.string.unable_to_delete_file, topath));
            }
        }
    };

    /**
     * Field initializers run in source order. deleteListener is declared above, so it already
     * exists when this map is built. statusListener is attached later, in onCreate.
     */
    AudioCacheMap activeMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Dates every status change reported to it, so the next saveIfChanged writes the map, then
     * re-broadcasts the change and forwards it to listener when one is set.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(filename, status);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Saves under the given name whatever map is active. An empty name makes startSaver do
     * nothing.
     */
    final void startSave(String filename) {
        startSaver(filename, activeMap);
    }

    /**
     * An unregistered name gets a new empty map that replaces the active one without merging,
     * whatever merge is, and a load is started for it. A registered name reuses its map, merging
     * the old active map in only when merge is true.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);

        if (map == null) {
            // Create an empty cache.
            activeMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            activeMap.statusListener = statusListener;
            registerMap(filename, activeMap);

            // Restore the cached files from disk.
            startLoad(filename);
        } else {
            // Wire up the listeners for the existing cache.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // Switch to this cache and add the active file to it.
            if (merge) {
                if (map != activeMap) {
                    if (activeMap != null) {
                        map.merge(activeMap);
                    }
                }
            }

            activeMap = map;
        }

        // currentFilename changes last, so downloads started after the switch carry the new name
        // while earlier replies no longer count as current.
        currentFilename = filename;
    }

    /**
     * A load of the name already in progress is not sent again. The loader is started with
     * startService, not as a foreground service.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                this.startService(loadIntent);

                // A queued load of the same name is covered by this load, so it is dropped from
                // the queue.
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    final void broadcastStatusChange(String fromuri, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, not as a serializable value.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromuri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromuri, String topath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromuri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, topath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The empty EXTRA_FILE marks an error of a whole load or save rather than of one URI.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both the URI and the message, so a listener can tell which item failed and show why.
     */
    final void broadcastErrorMessage(String fromuri, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastIntent.putExtra(EXTRA_FILE, fromuri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromuri, String topath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromuri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, topath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast that a file has been downloaded.
    final void broadcastDownloaded(String fromuri, String topath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromuri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, topath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered with it and
        // before any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Low importance with lights, vibration and
        // badge off keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";

            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced, so statusListener is never attached
        // to the shared EMPTY instance.
        if (activeMap == null || activeMap == AudioCacheMap.EMPTY) {
            activeMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }

        activeMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so repeated setup does not
        // register it twice. onDestroy clears the fields again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.renriria.dancemusicss.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.renriria.dancemusicss.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.renriria.dancemusicss.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.renriria.dancemusicss.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.renriria.dancemusicss.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.renriria.dancemusicss.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renriria.dancemusicss.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renriria.dancemusicss.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // savingFilename starts as "" here so that the first startSaver comparison and saver
            // replies work on a non-null value.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.renriria.dancemusicss.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renriria.dancemusicss.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renriria.dancemusicss.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renriria.dancemusicss.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // loadingFilename starts as "" for the same reason, so startLoad's repeat check has a
            // value to compare with.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renriria.dancemusicss.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null. Each known action is matched with equals, and an unknown
        // one falls through to the return.
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {
            // nop
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Without a filename the current file is saved. If both are empty, startSave gets an
            // empty or null name and startSaver does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime. Otherwise it is forced.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSave(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // The same fallback applies as for saving. startLoad then ignores an empty name and a
            // repeat of the load in progress.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoad(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // nop
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // A missing EXTRA_FROM_URI reaches download() as null. download() still shows and then
            // withdraws the notification.
            download(fromuri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The URI extra is used as the map key of the item to delete.
            deleteItem(fromuri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // without a new start request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so any saver reply for that save is no
        // longer delivered to this service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps startSaver from refusing the
            // final save because a save of the same name was still in flight.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run while activeMap is still set. It is cleared just below.
        saveIfChanged();

        if (activeMap != null) {
            // The map may stay registered in the static registry after the service is gone, so its
            // listeners are detached to stop it calling into this instance.
            activeMap.statusListener = null;
            activeMap.deleteListener = null;
        }

        activeMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, through which clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    final boolean isPending(String fromuri) {
        // Safe for a null URI and for the null-when-empty pending set.
        return (pendingDownloads != null && fromuri != null && (pendingDownloads.contains(fromuri)));
    }

    public final boolean downloadItem(String fromuri) {
        // A plain download with no overwrite, autoplay or autoplay intent.
        return download(fromuri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was sent. It returns false for an empty URI, a missing map, or unavailable storage.
     */
    public final boolean download(String fromuri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean isStarted = false;

        // A pending URI already holds a counted download, so no second notification, count or
        // downloader start is made.
        if (isPending(fromuri)) {
            isStarted = true;
        } else {
            // The shared builder may still hold the last progress file name, so the content text
            // is cleared before building.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            showForegroundNotification(notification);

            if (activeMap != null) {
                if (fromuri != null && fromuri.length() > 0) {
                    // An item marked cached whose file has vanished falls through and is
                    // downloaded again. With overwrite true, the check is skipped entirely.
                    if (!overwrite && activeMap.isCached(fromuri)) {
                        String topath = activeMap.getPath(fromuri);
                        File file = new File(topath);

                        if (file.exists()) {
                            activeMap.setStatus(fromuri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromuri, topath);
                            isStarted = true;
                        }
                    }

                    // Download when the file is not already in the cache.
                    if (!isStarted && Storage.isAvailable()) {
                        // QUEUED is set before the downloader starts; the downloader's DOWNLOADING
                        // broadcast later moves the status on.
                        activeMap.setStatus(fromuri, CacheItem.Status.QUEUED);

                        File dir = new File(activeMap.getDirectory());
                        // The result of mkdirs is ignored, so an existing directory and one just
                        // created are treated alike.
                        dir.mkdirs();

                        // A fresh path is created and stored for each download, replacing any
                        // earlier path of the item.
                        String filepath = activeMap.createPath(fromuri);
                        activeMap.setPath(fromuri, filepath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromuri);
                        downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, activeMap.getPath(fromuri));
                        downloadIntent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                        // The receivers compare this name with currentFilename to decide whether
                        // the reply is for the active cache.
                        downloadIntent.putExtra(AudioCacheService.EXTRA_CACHE_FILE, currentFilename);
                        downloadIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }

                        // The downloader always gets overwrite false. The overwrite argument only
                        // controls the cached-file check above.
                        downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                        ArrayList<String> filter = new ArrayList<String>();
                        // Responses typed text/html are listed as unacceptable, so an HTML page is
                        // not cached as audio.
                        filter.add("text/html");
                        downloadIntent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, filter);

                        startService(downloadIntent);

                        // The URI is marked pending only after the downloader has been started,
                        // and the check below depends on that.
                        addPendingDownload(fromuri);

                        isStarted = true;
                    }
                }
            }

            // No download was sent on, so no receiver event will lower the count raised above.
            if (!isPending(fromuri)) {
                // Reached for an empty URI, a missing map, unavailable storage, or a file already
                // in cache. No save is started here, unlike in the receivers.
                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return isStarted;
    }

    // Broadcast that a file is already in the cache.
    private void broadcastAlreadyInCache(String fromuri, String topath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromuri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, topath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true whenever the item is cached in the active map and storage is available, even
     * when its path is empty and nothing is deleted.
     */
    public final boolean deleteItem(String filename) {
        boolean started = false;

        if (activeMap != null) {
            if (filename != null) {
                if (filename.length() > 0) {
                    if (Storage.isAvailable()) {
                        if (activeMap.isCached(filename)) {
                            // Nothing happens for an empty path: the item stays marked cached,
                            // though the method still returns true.
                            String path = activeMap.getPath(filename);

                            if (path != null && path.length() > 0) {
                                File file = new File(path);
                                if (file.exists()) {
                                    // The result applies to the map the delete started in, even
                                    // when another map is active or none is by the time it ends.
                                    final AudioCacheMap map = activeMap;
                                    // The callback captures filename and path as well as map, so
                                    // the result is reported for the item the delete started with.
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                            if (result) {
                                                // The item stays in the map, uncached with status
                                                // READY, so it can be downloaded again.
                                                map.setCached(filename, false);
                                                map.setStatus(filename, CacheItem.Status.READY);
                                                broadcastDeleted(filename, path);
                                            } else {
                                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });

                                    deleteTask.execute(path);
                                } else {
                                    // When the file is already gone, the item is reset at once and
                                    // no DELETED broadcast is sent.
                                    activeMap.setCached(filename, false);
                                    activeMap.setStatus(filename, CacheItem.Status.READY);
                                }
                            }

                            started = true;
                        }
                    }
                }
            }
        }

        return started;
    }

    /**
     * The accessors below act on whichever map is active now. After onDestroy they return empty
     * values instead of reaching a null map.
     */
    public final CacheItem getItem(String key) {
        if (activeMap != null) {
            return activeMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (activeMap != null) {
            return activeMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isItemCached(String key) {
        if (activeMap != null) {
            return activeMap.isCached(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(String key) {
        if (activeMap != null) {
            return activeMap.getPath(key);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (activeMap != null) {
            return activeMap.getDirectory();
        } else {
            return "";
        }
    }

    public final String getItemKey(String key) {
        if (activeMap != null) {
            return activeMap.getKey(key);
        } else {
            return "";
        }
    }

    /**
     * keep is stored as the item's cached flag.
     */
    public final void setItemKeep(String key, boolean keep) {
        if (activeMap != null) {
            activeMap.setCached(key, keep);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (activeMap != null) {
            activeMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (activeMap != null) {
            activeMap.setStatus(key, status);
        }
    }

    /**
     * Sets progress and status in one call on the active map.
     */
    public final void setItemProgressState(String key, int progress, CacheItem.Status status) {
        if (activeMap != null) {
            activeMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Forwarded every status change by statusListener when non-null, after the local broadcast has
     * been sent.
     */
    private AudioCacheProvider.StatusListener listener = null;
}
