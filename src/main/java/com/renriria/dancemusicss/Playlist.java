/*
 * Models a playlist and the two ways PlaylistManager gets one. PlaylistFile reads or writes it as
 * JSON in an app-private file, and Expander builds it from parallel string arrays. Both extend
 * Task, whose volatile state lets the service's main thread cancel work running on its worker
 * thread. The work checks the state between steps and stops, keeping whatever it had done. Callers
 * must check isCancelled or FAILED before using the result.
 */
package com.renriria.dancemusicss;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the folders its track files lie in, its repeat and shuffle modes
 * and its tracks.
 */
public class Playlist {
    /**
     * The defaults of "" and 0 are also what load gives when an optional JSON field is missing.
     */
    public String id = "";
    public String name = "";
    public String baseFolder = "";
    public String alternateBaseFolder = "";
    public int repeatMode;
    public int shuffleMode;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Track fields are all final, so one Track can be shared by several playlists, as the copying
     * constructor and build do.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist() {
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Copies the fields and makes a new track list holding the same Track objects, so changing
        // either list leaves the other unchanged.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        baseFolder = loaded.baseFolder;
        alternateBaseFolder = loaded.alternateBaseFolder;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Work that another thread may cancel: setting state to CANCELLED stops it at its next step.
     */
    abstract static class Task {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread is seen at the next check. cancel
         * overwrites any state, FINISHED included.
         */
        public volatile State state = State.PENDING;

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist as the app keeps it in one of its files: JSON with the time it was saved.
     */
    public static class PlaylistFile extends Task {
        public long timestamp;
        /**
         * The playlist that load fills or save writes. The no-argument constructor starts it
         * empty.
         */
        final Playlist playlist;

        public PlaylistFile() {
            playlist = new Playlist();
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read; content that doesn't parse leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the load starts leaves the state CANCELLED and nothing read.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput opens a file in the app's private files folder, so the name is a plain
            // file name.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        // Returning here leaves the state CANCELLED and the playlist untouched,
                        // because parsing has not started.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }

            try {
                // timestamp, id, name, tracks and each track's file are required. getX throws
                // JSONException when one is missing, which leaves the state FAILED. The other
                // fields fall back to "" or 0.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist.id = json.getString("id");
                playlist.name = json.getString("name");
                playlist.baseFolder = json.optString("baseFolder");
                playlist.alternateBaseFolder = json.optString("alternateBaseFolder");
                playlist.repeatMode = json.optInt("repeatMode");
                playlist.shuffleMode = json.optInt("shuffleMode");

                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        // A cancel here leaves the tracks read so far in the playlist, with the
                        // state CANCELLED.
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                // Fields parsed before the failure stay set; only the state tells callers to
                // discard them.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Set before the JSON is built, so the saved timestamp matches this field.
            // PlaylistManager's age check in a later load measures from it.
            timestamp = System.currentTimeMillis();

            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }

                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("baseFolder", playlist.baseFolder)
                        .put("alternateBaseFolder", playlist.alternateBaseFolder)
                        .put("repeatMode", playlist.repeatMode)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("tracks", tracks);

                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped so that callers handle JSON failures the same way as I/O failures.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and name, with the settings set on its fields, from the
     * tracks' four parallel arrays.
     */
    public static class Expander extends Task {
        public final String id;
        public final String name;
        /**
         * The constructor does not take these; build copies them, so set them before calling it.
         */
        public String baseFolder;
        public String alternateBaseFolder;
        public int repeatMode;
        public int shuffleMode;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of different lengths leave the state FAILED.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            // Checked before anything is added. For example, 3 files with 2 titles adds no track
            // and leaves the state FAILED.
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = State.FAILED;
                return this;
            }
            // Each call appends, and calls can be chained. A later call with matching lengths sets
            // RUNNING again after an earlier FAILED.
            state = State.RUNNING;

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // With no addTracks call the state is still PENDING, and the result is a playlist with
            // no tracks.
            if (isCancelled() || state == State.FAILED) {
                return null;
            }

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.baseFolder = baseFolder;
            playlist.alternateBaseFolder = alternateBaseFolder;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.tracks.addAll(tracks);
            state = State.FINISHED;
            return playlist;
        }
    }
}
