/*
 * Keeps one current playlist in a static field and moves it through load, expand and save
 * requests. A load reads an app-private file through Playlist.PlaylistFile, rejects it when it is
 * older than the allowed age, and makes the result current. An expand builds a new playlist
 * through Playlist.Expander from the current one's settings and four string-array resources, makes
 * it current, and may save it. A save writes the current playlist. Each outcome goes to setStatus
 * before it is broadcast, so EXTRA_STATUS and the stored status agree. A CANCEL intent flags the
 * running work from the main thread, and the worker checks those flags after each step.
 */
package com.renriria.dancemusicss;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest status is also written to shared
 * preferences, so the static is* helpers can answer without a running instance.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this string, which getActionPrefix returns.
     * Receivers must match the full names exactly.
     */
    private static final String ACTION_BASE         = "com.renriria.dancemusicss.Audioplayer_1578875178_67de7761da_b2ceef3225.PlaylistManager.";
    /**
     * Private; its value is getActionPrefix() followed by "action.CANCEL".
     */
    private static final String ACTION_CANCEL       = ACTION_BASE + "action.CANCEL";
    public  static final String ACTION_LOAD         = ACTION_BASE + "action.LOAD";
    public  static final String ACTION_SAVE         = ACTION_BASE + "action.SAVE";
    public  static final String ACTION_EXPAND       = ACTION_BASE + "action.EXPAND";
    /**
     * Sent for every failure and cancellation. EXTRA_STATUS names which one, such as ERROR_LOADING
     * or CANCELLED_EXPANDING. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when known.
     */
    public  static final String BROADCAST_ERROR     = ACTION_BASE + "broadcast.ERROR";
    public  static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent instead of BROADCAST_ERROR when a load ends without a playlist. EXTRA_STATUS is STALE,
     * NOT_FOUND or ERROR_LOADING, or LOADING when the file did not parse, because a failed parse
     * sets no status.
     */
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    
    // Intent extras
    public  static final String EXTRA_FILENAME              = "com.renriria.dancemusicss.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. A value of 0 or less turns the age check off, and a missing extra means
     * 86400000, one day.
     */
    public  static final String EXTRA_MAX_AGE_MILLISECS     = "com.renriria.dancemusicss.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name(), which receivers can turn back into the constant with
     * valueOf.
     */
    public  static final String EXTRA_STATUS                = "com.renriria.dancemusicss.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_PLAYLIST_ID           = "com.renriria.dancemusicss.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras name string-array resources that are passed together to the
     * expander's addTracks. A missing extra reads as 0.
     */
    public  static final String EXTRA_FILES_RES_ID          = "com.renriria.dancemusicss.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID         = "com.renriria.dancemusicss.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.renriria.dancemusicss.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID    = "com.renriria.dancemusicss.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not ""; the save then goes to that file.
     */
    public  static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.renriria.dancemusicss.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Constants used in storing information in Shared Prefs
    private static final String PREFS_NAME       = "com.renriria.dancemusicss.Audioplayer_1578875178_67de7761da_b2ceef3225.PlaylistManager";
    /**
     * The only key ever written to these preferences.
     */
    private static final String PREF_STATUS      = "STATUS";
    
    /**
     * Set on the worker thread. broadcastError and the not-loaded broadcast send its name as
     * EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. Every action and every caller of getCurrentPlaylist shares it.
     */
    private static Playlist         currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean        cancelled;
    /**
     * Replaced by every load and save, so onDestroy and a cancel act on the latest file operation.
     * It stays set after the operation ends.
     */
    private volatile Playlist.PlaylistFile            playlistFile;
    /**
     * Set only by an expand and never cleared.
     */
    private volatile Playlist.Expander     playlistExpander;
    /**
     * Set in onCreate. Every broadcast goes through it, so none can be sent before onCreate runs.
     */
    private LocalBroadcastManager          broadcastManager;


    public PlaylistManager() {
        super("PlaylistManager");
    }
    
    /**
     * Builds a LOAD request for which a readable file is accepted at any age.
     */
    static final Intent createLoadIntent(Context packageContext, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD, null, packageContext,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so any readable file is used whatever its
        // timestamp. Without this extra the service uses a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Null until a load, an expand or a setCurrentPlaylist call stores a playlist. Receivers of
     * LOADED and EXPANDED read the new playlist from here.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These read the persisted status rather than the field, so any component with a context can
     * use them, even when no service instance exists. EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True only while an expansion runs, as read from the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING is included because an expansion is followed by savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. Failed and
     * cancelled loads set no status of their own and keep the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Create a Playlist File object from stored playlist file, if there is one
        playlistFile = new Playlist.PlaylistFile();
        // First load the playlist file
        try {
            // Taken before the load, so time spent reading the file doesn't count toward its
            // age.
            final long now = System.currentTimeMillis();
            // playlistFile is already in the field while this reads, so onStartCommand and
            // onDestroy can mark it CANCELLED midway.
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled()
                    && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
                final long age = now - playlistFile.timestamp;  // age of file in milliseconds
                // A timestamp in the future gives a negative age and is also treated as stale.
                // Example: a limit of 86400000 (one day) and a file written 90000000 ms ago
                // give STALE.
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)
                ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set before the playlist goes to AudioService. The caller then makes it
                // current and broadcasts it.
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // openFileInput reports a missing file this way. The caller then sends the not-loaded
            // broadcast with NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Any other read failure. It is also sent as not-loaded, not as BROADCAST_ERROR.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Moves the status to SAVING, then to SAVED or ERROR_SAVING, and sends
     * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR. Both the save request and expand-then-save use
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before SAVING is set, so the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Create a Playlist File object from the given Playlist
        playlistFile = new Playlist.PlaylistFile(playlist);
        // Store the playlist file
        try {
            // save stamps the file with the current time, so a saved playlist starts a new age for
            // the next load's check.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // ERROR_SAVING is set first because broadcastError sends the current status.
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is persisted with commit(), which writes synchronously, so a readStatus call
     * made afterward sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first and then the preferences, so a broadcast sent right after sees
        // the same value in both.
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }
    
    /**
     * Missing preferences or a missing key give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws for a name that isn't a PlaylistStatus constant. setStatus
                // only ever writes name(), so stored values stay valid as long as constants keep
                // their names.
                final String statusFromPrefs = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusFromPrefs);
            }
        }
        return playlistStatus;
    }
    
    
    /**
     * Stores the constant's name() as a string, which readStatus turns back with valueOf.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * filename and playlistID are left out when null, so receivers must allow for either to be
     * missing.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs when the queue is empty or after a cancel's stopSelf. A file operation
        // still PENDING or RUNNING is marked CANCELLED, so the worker stops at its next check.
        if (status != PlaylistStatus.SAVING          // a running save is not cancelled
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.State.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)
        ) {
            // cancel the pending file operation
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; 
        }
        // An expansion still PENDING or RUNNING is cancelled whatever the status; unlike the file
        // check, SAVING does not exempt it.
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.Expander.State.PENDING
                    || playlistExpander.state == Playlist.Expander.State.RUNNING)
        ) {
            // cancel the pending expansion
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // Actions are matched with equals on the constant strings, and any other action does
        // nothing.
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            // Set before the name is checked, so isLoading turns true as soon as the worker takes
            // the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name ends at once with ERROR_LOADING and BROADCAST_ERROR. When the
            // name is null, the broadcast has no EXTRA_FILENAME.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Returns null for every outcome except a fresh, fully read playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because a cancel arriving mid-load only marks state flags, and
            // the load still returns normally.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())
            ) {
                // Sent as BROADCAST_ERROR with CANCELLED_LOADING, even when the playlist had been
                // read in full before the cancel.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Broadcast not loaded status
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason that loadPlaylist left, such as STALE or NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            // Broadcast loaded status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so that receivers can fetch the playlist with
            // getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // Receivers get only the id; the playlist itself comes from getCurrentPlaylist.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING makes isLoading, isExpanding and isSaving all true until the next status
            // is set.
            setStatus(PlaylistStatus.EXPANDING);
            
            String minimalPlaylistID = null;
            // Expansion works on whatever playlist is current, so a load or a setCurrentPlaylist
            // call must come first.
            Playlist playlist = getCurrentPlaylist();
            // Captured before expanding so that error broadcasts can still name the playlist being
            // expanded.
            if (playlist != null) { minimalPlaylistID = playlist.id; }
            
            // Each ID must name a string-array resource. getStringArray throws
            // Resources.NotFoundException for 0 or an unknown ID.
            final int filesResourceID = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            final int titlesResourceID = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceID = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceID = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean toBeSaved = false;
            // Only an empty name turns saving off here. A null name with the flag set reaches
            // savePlaylist, which then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                // Example: a filename of "pl.json" with the flag set saves after expanding. A
                // filename of "" never saves, and a missing flag means false.
                toBeSaved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // No current playlist ends the request with ERROR_EXPANDING and a broadcast with
            // neither filename nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            // A cancel flagged before the work starts stops the request here, before any resource
            // is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, minimalPlaylistID);
                return;
            } else {
                Resources resources = getResources();
                // When getResources returns null, no expander is made and expandedPlaylist stays
                // null, so the request ends with ERROR_EXPANDING below.
                if (resources != null) {
                    // Construct a new playlist expander
                    playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                    // playlistExpander already holds the new expander here, so a cancel can reach
                    // it while the arrays are read.
                    final String[] files = resources.getStringArray(
                            filesResourceID);
                    final String[] titles = resources.getStringArray(
                            titlesResourceID);
                    final String[] descriptions = resources.getStringArray(
                            descriptionsResourceID);
                    final String[] trackTypes = resources.getStringArray(
                            trackTypesResourceID);
                    // Playback settings are copied so the expanded playlist keeps the
                    // original's folders and modes.
                    playlistExpander.baseFolder = playlist.baseFolder;
                    playlistExpander.repeatMode = playlist.repeatMode;
                    playlistExpander.alternateBaseFolder = playlist.alternateBaseFolder;
                    playlistExpander.shuffleMode = playlist.shuffleMode;
                    // build gives null when addTracks found arrays of different lengths or the
                    // expander was cancelled.
                    expandedPlaylist = playlistExpander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
            // Exit if expanding has been cancelled
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, minimalPlaylistID);
                return;
            }
            // Exit if expanding has failed
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, minimalPlaylistID);
                return;
            }
            // EXPANDED is set before AudioService is told and before the broadcast. A save that
            // follows then moves the status on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // Broadcast expanded status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, stored before the broadcast so that receivers see the expanded
            // playlist.
            setCurrentPlaylist(expandedPlaylist);
            // The id is the original playlist's, since the expander keeps its id and name.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Save the playlist if requested to do so
            if (toBeSaved) {
                // The save's outcome is broadcast separately, after BROADCAST_PLAYLIST_EXPANDED.
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, unless the playlist or name is missing; then
            // ERROR_SAVING replaces it.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }
    
    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can flag work already
        // running on the worker thread. The CANCEL intent still goes to super and is queued, and
        // onHandleIntent ignores it there.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared on this instance. Only a new instance, made after stopSelf, starts
                // with it false.
                cancelled = true;
                if (playlistFile != null) {
                    // Set directly rather than through cancel(), with the same effect.
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping also ends the service's queue, so requests waiting behind the current
                // one are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
