/*
 * Tests Playlist and AudioItem on their own. The tests cover stepping through a list under each
 * repeat and shuffle mode, parcelling an item, expanding remote playlist entries against a local
 * HTTP server, and checking the screens' resource arrays against the bundled assets. Lists come
 * from PlaylistExpander through getPlaylist. The tests move through them with setCurrentIndex,
 * next and previous, reading getCurrentIndex and the order field after each step.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * All four arrays hold the same names t0.wav, t1.wav and so on, so URI and title both show the
     * index; playlist(3) gives t0.wav to t2.wav.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; ++i)
            files[i] = "t" + i + ".wav";
        return new Playlist.PlaylistExpander("Audio/list", "List").expand(files, files, files, files).getPlaylist();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist list = playlist(3);
        // A fresh list has no current track, and the first MANUAL next starts it at 0.
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // OFF stays at either end, and next says there is nothing more to play.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last track with OFF, next returns false and leaves the index where it was.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK keeps a completed track, but a manual step moves on, and stays at the end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        // ONE_TRACK does not wrap backwards either: previous from 0 stays at 0.
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // An empty list has nothing to start, so even a MANUAL next returns false.
        assertFalse(Playlist.empty().next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStepsThroughANewPlayOrderAndLeavesTheTracksInPlace() {
        Playlist list = playlist(30);
        Playlist original = playlist(30);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle is called with track 7 current, and that track stays current under the new
        // order.
        list.setCurrentIndex(7);
        list.shuffle();
        assertFalse(list.hasSameOrder(original));
        assertEquals("t7.wav", list.getCurrentItem().uri);
        for (int i = 0; i < list.size(); ++i)
            assertEquals(original.getUrl(i), list.getUrl(i));
        assertTrue(list.matches(original));
        // matches holds while isSame does not, so isSame checks more than matches does.
        assertFalse(list.isSame(original));

        // From the first of the play order, next plays every track once, then stops at the end
        List<Integer> order = new ArrayList<>(list.order);
        list.setCurrentIndex(order.get(0));
        List<Integer> played = new ArrayList<>(Arrays.asList(order.get(0)));
        while (list.next(Playlist.AdvanceReason.MANUAL))
            played.add(list.getCurrentIndex());
        // The walk gives 30 entries, the start plus 29 MANUAL steps; at the end of the order, OFF
        // makes next return false.
        assertEquals(order, played);
        list.previous();
        // previous also walks the play order, here backwards from its last entry, order.get(29),
        // to order.get(28).
        assertEquals((int) order.get(28), list.getCurrentIndex());
        // ALL_TRACKS wraps both ways
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(order.get(29));
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals((int) order.get(0), list.getCurrentIndex());
        list.previous();
        assertEquals((int) order.get(29), list.getCurrentIndex());

        // Back to SEQUENTIAL, the items' own order
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(7);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(8, list.getCurrentIndex());
        // Leaving SHUFFLE brings hasSameOrder back to true, so the play order matches the
        // unshuffled list again.
        assertTrue(list.hasSameOrder(original));

        // A list made with SHUFFLE and no play order yet makes one as it starts
        Playlist loaded = playlist(30);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(loaded.next(Playlist.AdvanceReason.MANUAL));
        // The first step from no current track goes to the first entry of the newly made order.
        assertEquals((int) loaded.order.get(0), loaded.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/a.wav", "A", "About A", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name, so readParcelable needs AudioItem's class loader
        // to recreate the object; setDataPosition(0) rewinds the parcel before reading.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.matches(item));
        assertEquals("About A", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        // album was never set and comes back null.
        assertNull(copy.album);
        assertTrue(copy.type.isLiveStream());
        // The STREAM type marks the item as a live stream, and that item is not cacheable.
        assertFalse(copy.isCacheable());
    }

    @Test
    public void expandFetchesPlaylistEntriesOrFailsWhole() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The list has one entry with an #EXTINF title, a blank line, and one absolute entry
            // with no title.
            byte[] body = "#EXTM3U\n#EXTINF:12,First\nmusic/a.wav\n\nhttp://localhost/b.wav\n".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/lists/more.m3u");
            // Only /lists/more.m3u exists; any other path gets 404 with a length of -1, which
            // means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            String[] types = { "file", "stream", "playlist" };
            Playlist list = new Playlist.PlaylistExpander("Audio1/list", "List").expand(
                    new String[] { "s.wav", "http://localhost/live", url + "more.m3u" },
                    new String[] { "S", "Live", "More" }, new String[] { "", "", "Listed" }, types).getPlaylist();
            // The playlist entry is replaced by its two entries: the relative one is resolved
            // against the list's own directory, giving url + "music/a.wav", and the absolute one
            // is kept as written.
            assertEquals(Arrays.asList("s.wav", "http://localhost/live", url + "music/a.wav", "http://localhost/b.wav"),
                    Arrays.asList(list.getUrl(0), list.getUrl(1), list.getUrl(2), list.getUrl(3)));
            assertEquals(4, list.size());
            // The EXTINF line supplies the title First, while the entry without one takes the
            // title and description of the playlist entry it came from.
            assertEquals("First", list.getItem(2).title);
            assertEquals("More", list.getItem(3).title);
            assertEquals("Listed", list.getItem(3).description);
            assertTrue(list.getItem(0).isAsset());
            assertTrue(list.getItem(1).type.isLiveStream() && !list.getItem(3).type.isLiveStream());
            assertTrue(list.getItem(3).isCacheable());

            // One failing fetch, here a 404, leaves the whole expansion with no playlist rather
            // than a partial one.
            assertNull(new Playlist.PlaylistExpander("Audio1/list", "List").expand(new String[] { "s.wav", url + "gone.m3u" },
                    new String[] { "S", "Gone" }, new String[] { "", "" }, new String[] { "file", "playlist" }).getPlaylist());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screenArraysNameExistingAssetsAndExpandOnlyWithAPlaylist() throws Exception {
        int[][] arrays = {
            { R.array.Audio322596_track_files, R.array.Audio322596_track_types },
            { R.array.Audio323674_track_files, R.array.Audio323674_track_types },
            { R.array.Audio323675_track_files, R.array.Audio323675_track_types },
            { R.array.Audio323676_track_files, R.array.Audio323676_track_types },
        };
        String[] variants = { "322596", "323674", "323675", "323676" };
        for (int v = 0; v < 4; ++v) {
            String[] files = app.getResources().getStringArray(arrays[v][0]);
            List<String> types = Arrays.asList(app.getResources().getStringArray(arrays[v][1]));
            assertTrue(types.contains("stream"));
            for (int i = 0; i < files.length; ++i) {
                // Every entry that is not a URL must be a bundled asset under Audio plus the
                // variant; open throws if the asset is missing, which fails the test.
                if (!files[i].startsWith("http"))
                    app.getAssets().open("Audio" + variants[v] + "/" + files[i]).close();
            }
        }
        assertTrue(Playlist.isExpandable(app, R.array.Audio322596_track_types, R.array.Audio322596_track_files));
        // 323674's types hold no playlist entry, so its list is not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio323674_track_types, R.array.Audio323674_track_files));
    }
}
