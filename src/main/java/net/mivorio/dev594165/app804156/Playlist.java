/*
 * Holds the tracks a player works through and decides which comes next. next and previous move
 * currentIndex along a play order, which is either the items' own order or, under SHUFFLE, a
 * shuffled list of indexes made when first needed. repeatMode decides what happens at either end.
 * PlaylistExpander builds lists from resource arrays and fetches M3U entries over the network,
 * while PlaylistFile saves and restores a list as JSON with its current index and modes but
 * without the shuffle queue. Both helpers carry flags that are volatile, so another thread can
 * cancel them.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and repeat and shuffle modes. The id names the
 * list across instances, so a list loaded or expanded anew matches the one it replaces.
 */
public class Playlist {

    /**
     * Track types as R.array.Audio<N>_track_types gives them. Any other type, such as "file", is a
     * file to play. A playlist entry is an M3U playlist whose tracks are known only once it is
     * fetched.
     */
    static final String TRACK_TYPE_STREAM = "stream";
    /**
     * Compared with equals against the array strings, so case matters.
     */
    static final String TRACK_TYPE_PLAYLIST = "playlist";

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * How the list came about: the screens build theirs automatically from their arrays.
     */
    enum Origin { AUTOMATIC }

    /**
     * Why next is called: MANUAL for the user's step, COMPLETED when the current track has ended.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * May be null, as in empty(); matches then pairs the list only with others whose id is null
     * too.
     */
    final String id;
    final String title;
    /**
     * The asset folder that asset uris are relative to: the part of the id before its last slash,
     * so "Audio322596/playlist" gives "Audio322596", and an id without a slash gives "".
     */
    final String folder;
    String author;
    String artwork;
    String description;
    String genre;
    Origin origin;
    String ownerClassName;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // The service's state as a screen last copied it, which the screen saves with the list
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the list given to the constructor, and nothing here adds or removes items
     * afterwards, so size() is fixed for the list's life.
     */
    private final ArrayList<AudioItem> items;
    // -1 until a track is chosen, and for an empty list
    private int currentIndex = -1;
    // The shuffle queue: the items' indexes in the order that SHUFFLE plays them; null until made
    List<Integer> order;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        // The slash must lie past index 0: /x gives "" just as an id with no slash does, while
        // a/b/c gives a/b.
        folder = ((id != null) && (id.lastIndexOf('/') > 0)) ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    /**
     * A list is expandable when one of its entries is a playlist, which only the playlist manager
     * can fetch and turn into tracks.
     */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] trackTypes = res.getStringArray(trackTypesArrayRes);
        // Only as many track types as there are files are checked, so extra values in a longer
        // track-types array are ignored.
        int entries = res.getStringArray(filesArrayRes).length;
        for (int i = 0; i < entries; ++i) {
            if (TRACK_TYPE_PLAYLIST.equals(trackTypes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A list with no id and no tracks.
     */
    static Playlist empty() {
        return new Playlist(null, null, Collections.<AudioItem>emptyList());
    }

    /**
     * The same list, though perhaps another instance: same id. False for null.
     */
    boolean matches(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /**
     * The same instance.
     */
    boolean isSame(Object other) {
        return this == other;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes, -1 among them, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Compares with AudioItem.matches, so with duplicates the first matching track wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Exact uri comparison in which null matches null; the first hit wins.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    boolean isCurrentIndex(int index) {
        // False for -1 even when no track is current, since -1 is never a valid index.
        return isValidIndex(index) && (index == currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Makes a new random play order, the shuffle queue, which next and previous follow under
     * SHUFFLE. The tracks keep their places, and so does the current index.
     */
    void shuffle() {
        // The queue is rebuilt whole on each call, so any earlier order is dropped; an empty list
        // gives an empty queue.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /**
     * True when other holds the same tracks in the same play order.
     */
    boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            // Compares positions in play order, not indexes. A SEQUENTIAL list A,B,C matches a
            // SHUFFLE list holding C,A,B with queue [1,2,0]: track(0)=1 gives A, track(1)=2 gives
            // B and track(2)=0 gives C. Calling track may create a queue on either list.
            if (!items.get(track(i)).matches(other.items.get(other.track(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps back one track in the play order. At the first track (or with none current)
     * ALL_TRACKS wraps to the last; the other modes stay on the first.
     */
    void previous() {
        int position = position(currentIndex);
        if (position > 0) {
            currentIndex = track(position - 1);
        } else if (!items.isEmpty()) {
            // position is -1 with no current track, which also lands here; with four SEQUENTIAL
            // tracks and currentIndex 0 or -1, ALL_TRACKS moves to 3 while OFF and ONE_TRACK set
            // 0.
            currentIndex = track((repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0);
        }
    }

    /**
     * Steps on one track in the play order and tells whether there is a track to play. ONE_TRACK
     * keeps a track that has COMPLETED, while a MANUAL step always moves on. Past the last track
     * ALL_TRACKS wraps to the first; the other modes stay on the last and return false.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The isValidIndex check keeps ONE_TRACK from holding on when no track is current;
        // position is then -1, and the step below moves to the first track in play order.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = position(currentIndex);
        if (position < items.size() - 1) {
            currentIndex = track(position + 1);
            return true;
        }
        // With three SEQUENTIAL tracks and currentIndex 2, a MANUAL step under OFF or ONE_TRACK
        // returns false and leaves 2, while ALL_TRACKS sets 0.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = track(0);
            return true;
        }
        return false;
    }

    // The index of the track at this place of the play order: the shuffle queue under SHUFFLE,
    // else the items' own order
    private int track(int position) {
        // The queue is as long as size(), and the items never change, so every position below
        // size() maps to a track.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder().get(position) : position;
    }

    // Where the track at index stands in the play order, -1 for none
    private int position(int index) {
        // -1 is passed through before the queue is consulted, so asking about no current track
        // never creates a queue.
        return ((shuffleMode == ShuffleMode.SHUFFLE) && (index != -1)) ? shuffleOrder().indexOf(index) : index;
    }

    // A list that has no shuffle queue yet, as one built or loaded with SHUFFLE, gets one
    private List<Integer> shuffleOrder() {
        if (order == null) {
            shuffle();
        }
        return order;
    }

    /**
     * Makes a playlist from four parallel arrays of files, titles, descriptions and track types.
     * The screens fill it as a builder; a playlist manager expands with it on its worker thread,
     * and cancel may then come from the main thread.
     */
    static class PlaylistExpander {
        String name;
        String title;
        String author;
        String artwork;
        String description;
        String genre;
        Origin origin;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        /**
         * The tracks gathered so far; build() takes whatever has been added, even after a stop
         * part-way.
         */
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel() and the state queries may run on another
         * thread than expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources res = context.getResources();
            // All four arrays are indexed by the positions of the files array, so each must be at
            // least as long as it.
            return expand(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(trackTypesArrayRes));
        }

        /**
         * Adds a track for each entry, and for a playlist entry each track that it lists. A
         * playlist that cannot be fetched fails the whole expansion, and getPlaylist gives null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // A cancel is checked before each entry and, inside a playlist entry, before each
                // line, so a cancelled expansion ends early with the tracks gathered so far while
                // failed stays false.
                for (int i = 0; (i < files.length) && !cancelled; ++i) {
                    if (TRACK_TYPE_PLAYLIST.equals(trackTypes[i])) {
                        addPlaylistTracks(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                TRACK_TYPE_STREAM.equals(trackTypes[i]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception ends the loop at this entry, so no later entries are added.
                failed = true;
            }
            // Cleared after a failure too, so isRunning is false once expand has returned.
            running = false;
            return this;
        }

        /**
         * Each M3U line that is not a # comment is a file, relative to the playlist's address. An
         * #EXTINF line before it gives its title after the comma; otherwise the entry's title
         * stands.
         */
        private void addPlaylistTracks(String playlistUri, String entryTitle, String entryDescription) throws IOException {
            URL base = new URL(playlistUri);
            // Read as UTF-8 whatever the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
            try {
                String trackTitle = entryTitle;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0)) {
                        // #EXTINF:215,Artist - Title gives Artist - Title, which names only the
                        // next file line; an #EXTINF line without a comma falls to the next branch
                        // and is skipped there for its leading #.
                        trackTitle = line.substring(line.indexOf(',') + 1);
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist's URL, so song.mp3 in a
                        // playlist at .../list/a.m3u becomes .../list/song.mp3, and absolute URLs
                        // stay as they are; a line that makes no URL throws MalformedURLException
                        // and fails the expansion.
                        items.add(new AudioItem(new URL(base, line).toString(), trackTitle, entryDescription,
                                AudioItem.TrackType.FILE));
                        trackTitle = entryTitle;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * The name becomes the list's id.
         */
        Playlist build() {
            // May be called at any time; the Playlist constructor copies the tracks, so a list
            // already built does not change if more are added.
            Playlist playlist = new Playlist(name, title, items);
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.genre = genre;
            playlist.origin = origin;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * The expanded list, or null when the expansion failed.
         */
        Playlist getPlaylist() {
            return failed ? null : build();
        }

        boolean isPending() {
            // True only while expand has not begun and no cancel has come.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads or writes a playlist as a JSON file in the app's private files, stamped with the time
     * it was written. Setting state to CANCELLED from another thread stops a read, or a write that
     * has not begun.
     */
    static class PlaylistFile {
        enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen inside the read loop and
         * before the file is written.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        // When the file was written, in milliseconds since the epoch
        long timestamp;

        /**
         * Null for a PlaylistFile made only to read; write needs a list.
         */
        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so readPlaylist needs an open that completed
         * without a cancel first.
         */
        private JSONObject json;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /**
         * Reads the file and its timestamp; readPlaylist then makes the list. Throws
         * FileNotFoundException when there is no such file. A cancelled read returns having read
         * nothing.
         */
        void open(Context context, String filename) throws IOException {
            begin();
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    // The cancel is checked once per 4096-char chunk, so a cancelled read stops
                    // within one chunk.
                    while (!isCancelled() && ((count = reader.read(buffer)) != -1)) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled read leaves json and timestamp as they were and the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which becomes an
                // IOException and marks the read FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also leaves the state
                // FAILED.
                throw failed(e);
            }
            // Reached only without an exception; a cancelled read has already returned with the
            // state CANCELLED.
            end();
        }

        Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                ArrayList<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    // type is required, and valueOf throws IllegalArgumentException for a name
                    // that is no TrackType constant; only JSONException is wrapped into
                    // IOException below.
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.composer = entry.optString("composer", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
                playlist.author = json.optString("author", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.description = json.optString("description", null);
                playlist.genre = json.optString("genre", null);
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // setCurrentIndex turns an index out of range for the restored tracks into no
                // current track; the shuffle queue is not stored and is made anew when first used.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time. A write cancelled before it begins
         * throws, so it is not taken for saved.
         */
        void write(Context context, String filename) throws IOException {
            begin();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // In org.json, put with a null value removes the key, so null fields are left
                    // out of the file and optString reads them back as null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("composer", item.composer).put("year", item.year).put("type", item.type.name()));
                }
                // Set in memory before the file is written, so timestamp changes even when the
                // write then fails.
                timestamp = System.currentTimeMillis();
                byte[] data = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("genre", playlist.genre)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items).toString().getBytes("UTF-8");
                // Checked after the JSON is built and before openFileOutput, which truncates the
                // file, so a cancel stopped here leaves the previous file whole.
                if (isCancelled()) {
                    // Caught just below as an IOException, where failed() keeps the state
                    // CANCELLED.
                    throw new InterruptedIOException("Writing " + filename + " was cancelled");
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw failed(new IOException(e));
            } catch (IOException e) {
                throw failed(e);
            }
            end();
        }

        // A cancel made before or meanwhile is kept.
        private void begin() {
            if (state != PlaylistFileState.CANCELLED) {
                state = PlaylistFileState.RUNNING;
            }
        }

        private void end() {
            if (state != PlaylistFileState.CANCELLED) {
                state = PlaylistFileState.DONE;
            }
        }

        private IOException failed(IOException e) {
            // A cancel outranks a failure: a cancelled run keeps CANCELLED even when it also
            // threw.
            if (state != PlaylistFileState.CANCELLED) {
                state = PlaylistFileState.FAILED;
            }
            return e;
        }
    }
}
