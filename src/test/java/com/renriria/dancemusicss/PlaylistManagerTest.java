/*
 * Tests PlaylistManager's load, expand, save and cancel requests by starting them as service
 * intents and reading the local broadcasts that they send back. Each test gets a fresh AppHost and
 * a cleared current playlist, which is static and would otherwise carry over from one test to the
 * next. run() reduces a request's last broadcast to "ACTION STATUS", for example
 * "PLAYLIST_NOT_LOADED NOT_FOUND". Playlists are first written into the app's files with
 * Playlist.PlaylistFile, so loads read what the tests wrote. Status is also kept in shared
 * preferences, where readStatus and the isLoading, isExpanding and isSaving checks read it.
 */
package com.renriria.dancemusicss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix plus a name, so run() strips it to leave names such as
     * PLAYLIST_LOADED.
     */
    private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";

    private AppHost host;

    @Before
    public void startHost() {
        host = new AppHost();
        // Without this, a playlist loaded by one test would still be current in the next, and the
        // checks for a missing playlist would pass or fail by test order.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopHost() {
        host.close();
    }

    private Intent request(String action) {
        return new Intent(action, null, host.app, PlaylistManager.class);
    }

    /**
     * Only the files and titles arrays vary, so a test can pass arrays that don't line up;
     * descriptions and track types are always the app's own.
     */
    private Intent expand(int filesResourceID, int titlesResourceID) {
        return request(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, filesResourceID)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, titlesResourceID)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Starts the request, runs it and returns the status that its last broadcast carries.
     */
    private String run(Intent intent) {
        // Clearing first makes the last broadcast this request's own; a request that broadcasts
        // nothing leaves the list empty, and get(-1) throws.
        host.broadcasts.clear();
        host.app.startService(intent);
        host.settle();
        Intent last = host.broadcasts.get(host.broadcasts.size() - 1);
        // An absent status extra is null and prints as "null", so "PLAYLIST_LOADED null" means the
        // load succeeded and sent no status.
        return last.getAction().substring(BROADCAST.length()) + " "
                + last.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private void savePlaylist(String filename) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "dance";
        playlist.name = "Dance";
        playlist.baseFolder = "/music";
        // A single track, so the tests can tell a playlist that was expanded to three tracks from
        // one that still has one.
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "first", "audio"));
        new Playlist.PlaylistFile(playlist).save(host.app, filename);
    }

    private String load(String filename) {
        return run(PlaylistManager.createLoadIntent(host.app, filename));
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws IOException {
        savePlaylist("dance.json");

        assertEquals("PLAYLIST_LOADED null", load("dance.json"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Dance", current.name);
        assertEquals("a.mp3", current.tracks.get(0).file);
        // Loading also hands the playlist to AudioService's static field, so playback uses the
        // same object.
        assertEquals(current, AudioService.playlist);
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("absent.json"));
        // A missing file and an empty name fail differently: the first is NOT_FOUND, the second a
        // general ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", load(""));

        savePlaylist("old.json");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the load is
        // refused as STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request(PlaylistManager.ACTION_LOAD)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L)));
        // A refused load leaves no current playlist behind.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheAppsTracksAndSaves() throws IOException {
        savePlaylist("expand.json");
        load("expand.json");

        // One request both expands and saves: its first broadcast is PLAYLIST_EXPANDED and its
        // last PLAYLIST_SAVED, and the expansion keeps the loaded base folder.
        assertEquals("PLAYLIST_SAVED null", run(expand(R.array.playlist_files, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json")));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("/music", expanded.baseFolder);
        assertEquals(expanded, AudioService.playlist);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)),
                Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title, expanded.tracks.get(2).title));

        load("expanded.json");
        // The saved file reloads with three tracks, the same three whose titles are compared
        // above.
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutAPlaylistOrWithArraysThatDontLineUpFails() throws IOException {
        // With no current playlist the expansion fails at once.
        assertEquals("ERROR ERROR_EXPANDING", run(expand(R.array.playlist_files, R.array.playlist_titles)));

        savePlaylist("uneven.json");
        load("uneven.json");
        // A platform array whose entries don't line up with the files is passed as titles; the
        // failure leaves the loaded playlist at its one track.
        assertEquals("ERROR ERROR_EXPANDING", run(expand(R.array.playlist_files, android.R.array.emailAddressTypes)));
        assertEquals(1, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        Intent save = request(PlaylistManager.ACTION_SAVE);
        // Saving needs both a current playlist and a file name: this one has no playlist, and the
        // next failing save has no name.
        assertEquals("ERROR ERROR_SAVING", run(new Intent(save)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "none.json")));

        savePlaylist("source.json");
        load("source.json");
        assertEquals("ERROR ERROR_SAVING", run(new Intent(save)));
        assertEquals("PLAYLIST_SAVED null", run(new Intent(save)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "copy.json")));
        // The copy loads back, which shows the save wrote a whole playlist file.
        assertEquals("PLAYLIST_LOADED null", load("copy.json"));
    }

    @Test
    public void cancelEndsTheRunningLoadOrExpansion() throws IOException {
        savePlaylist("cancel.json");
        // There is no constant for this action, so it is built from the same prefix that the
        // manager uses.
        Intent cancel = request(PlaylistManager.getActionPrefix() + "action.CANCEL");

        for (Intent work : new Intent[] {
                PlaylistManager.createLoadIntent(host.app, "cancel.json"),
                expand(R.array.playlist_files, R.array.playlist_titles)}) {
            // A new manager, as Android makes one after a cancel has stopped the last.
            host.close();
            host = new AppHost();
            Looper worker = AppHost.looper(host.service(PlaylistManager.class));
            // Pausing the manager's worker looper keeps the work from starting until the cancel
            // has been delivered too, so the cancel always finds it queued or running.
            shadowOf(worker).pause();
            host.app.startService(work);
            host.app.startService(cancel);
            host.startServices();
            shadowOf(worker).unPause();
            host.settle();
            // A cancelled request sends exactly one broadcast, an ERROR, and no success broadcast.
            assertEquals(1, host.broadcasts.size());
            assertEquals(BROADCAST + "ERROR", host.broadcasts.get(0).getAction());
            PlaylistStatus status = PlaylistManager.readStatus(host.app);
            // The status in the broadcast matches the one stored for readStatus, and both name a
            // CANCELLED_ value.
            assertEquals(status.name(), host.broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
            assertTrue(status.name().startsWith("CANCELLED_"));
            // The cancelled load leaves no current playlist, and the expansion in the next pass
            // would then fail for lack of one rather than be cancelled.
            PlaylistManager.setCurrentPlaylist(new Playlist());
        }
    }

    @Test
    public void anyComponentReadsTheStatus() throws IOException {
        savePlaylist("status.json");
        load("status.json");
        // A completed load leaves FRESH, which isLoading doesn't count as loading.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));

        // A manager that is expanding, with a save to follow, leaves EXPANDING.
        String prefs = ReflectionHelpers.getStaticField(PlaylistManager.class, "PREFS_NAME");
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isSaving(host.app));
    }
}
