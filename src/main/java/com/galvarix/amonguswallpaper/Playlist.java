package com.galvarix.amonguswallpaper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is, and its entries in playing order. It is kept as a JSON file in the
 * app's files folder.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String description = "";
    public String type = "";
    public String category = "";
    public int version;
    public final List<Entry> entries = new ArrayList<Entry>();

    public static class Entry {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Entry(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * For the loader and expander, which fill the fields themselves.
     */
    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        description = loaded.description;
        type = loaded.type;
        category = loaded.category;
        version = loaded.version;
        // Copies the list but not the entries. Entry fields are final, so shared entries cannot
        // change.
        entries.addAll(loaded.entries);
    }

    /**
     * Loads a playlist from a file, or saves one to a file. Another thread may set state to
     * CANCELLED to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, RUNNING, CANCELLED, FINISHED
        }

        /**
         * Volatile, so a cancel set from another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded playlist was saved, in wall-clock millis.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStopped() {
            return state == LoaderState.CANCELLED;
        }

        private void finish() {
            // Only RUNNING moves on, so a cancel made during the work is not overwritten.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // Set before reading. A thrown error leaves it RUNNING, since finish is reached only
            // on success.
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                // Cancellation is checked between lines. The newline that readLine strips is put
                // back, and JSON ignores it between tokens.
                while (!isStopped() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            if (isStopped()) {
                // A cancelled load keeps the previous playlist and timestamp, and state stays
                // CANCELLED.
                return;
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // id, entries and timestamp are required and throw when absent. The other fields
                // default to an empty string or 0.
                loaded.id = json.getString("id");
                loaded.name = json.optString("name");
                loaded.description = json.optString("description");
                loaded.type = json.optString("type");
                loaded.category = json.optString("category");
                loaded.version = json.optInt("version");
                JSONArray array = json.getJSONArray("entries");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    loaded.entries.add(new Entry(entry.optString("file"), entry.optString("title"),
                            entry.optString("description"), entry.optString("trackType")));
                }
                // Read last, so a failed parse changes neither timestamp nor playlist.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + filename, e);
            }
            finish();
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (Entry entry : playlist.entries) {
                    array.put(new JSONObject()
                            .put("file", entry.file)
                            .put("title", entry.title)
                            .put("description", entry.description)
                            .put("trackType", entry.trackType));
                }
                // Set before the write, so it holds the new time even when writing fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("type", playlist.type)
                        .put("category", playlist.category)
                        .put("version", playlist.version)
                        .put("entries", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Can't write playlist " + filename, e);
            }
            finish();
        }
    }

    /**
     * Builds a playlist from four parallel arrays, one entry per index. Another thread may cancel
     * it.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            IDLE, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpanderState state = ExpanderState.IDLE;
        public String description = "";
        public String type = "";
        public String category = "";
        public int version;
        private final String id;
        private final String name;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept as given, not copied.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isStopped() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Returns null when cancelled, or when the arrays differ in length.
         */
        public Playlist build() {
            // A cancel before the start returns null and leaves state CANCELLED.
            if (isStopped()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = null;
            int count = files.length;
            // Mismatched lengths, for example 3 files and 2 titles, give null, yet state still
            // becomes FINISHED.
            if (titles.length == count && descriptions.length == count && trackTypes.length == count) {
                playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.description = description;
                playlist.type = type;
                playlist.category = category;
                playlist.version = version;
                // Checked per entry, so a cancel partway through stops adding.
                for (int i = 0; i < count && !isStopped(); i++) {
                    playlist.entries.add(new Entry(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            // Catches a cancel during the loop, so a partly built playlist is never returned.
            if (isStopped()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
