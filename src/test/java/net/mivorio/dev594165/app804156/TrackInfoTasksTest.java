/*
 * Tests three tasks by starting each, blocking on get(), then draining the main looper so the
 * listener has run before the test reads what it was given. A loopback HttpServer serves whatever
 * page holds at request time on /7.html and records the request's User-Agent. The stream URL
 * points at /live/stream.mp3, yet the page is served only at /7.html, so the fetch reaches the
 * page only if the task builds that path from the stream's host and port. The two tag tests do not
 * read real audio: they register tags or a failure with ShadowMediaMetadataRetriever, keyed by the
 * same data source the task opens.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String page;
    private String userAgent;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; stream() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Set on the server's thread; it is read only after the task's get() has returned.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            // For the empty page body.length is 0, which HttpServer takes to mean a chunked
            // response, and no bytes are written.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** What the task hands its listener once it is done and the main looper has run. */
    private static <T> T result(TrackInfoTask<?, ?> task, AtomicReference<T> got) throws Exception {
        task.get();
        // Without idle() the listener would not have run yet, and got would still hold its initial
        // value.
        shadowOf(Looper.getMainLooper()).idle();
        return got.get();
    }

    private StreamMetadata fetch(String streamUrl) throws Exception {
        // Starting from empty() rather than null means the null asserts pass only if the listener
        // really delivered null.
        AtomicReference<StreamMetadata> got = new AtomicReference<>(StreamMetadata.empty());
        MetadataFetchTask task = new MetadataFetchTask(got::set);
        task.execute(streamUrl);
        return result(task, got);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @Test
    public void aStreamsStatusPageGivesAllSevenValues() throws Exception {
        // Seven comma-separated values, and the title itself contains a comma; the expected title
        // "Band - Song, Live" shows that everything after the sixth comma is kept as the title.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Band - Song, Live</body></html>";
        StreamMetadata metadata = fetch(stream());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Live", metadata.getSongTitle());
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void anUnreachableServerOrAMalformedPageGivesNull() throws Exception {
        // Six values with no title, then a non-numeric peak ("thirty"), then an empty body: each
        // of these must give null.
        page = "<html><body>12,1,30,100,9,128</body></html>";
        assertNull(fetch(stream()));
        page = "<html><body>12,1,thirty,100,9,128,Song</body></html>";
        assertNull(fetch(stream()));
        page = "";
        assertNull(fetch(stream()));
        String unreachable = stream();
        // With the server stopped, the connection fails, which must also give null.
        server.stop(0);
        assertNull(fetch(unreachable));
    }

    @Test
    public void aBundledFilesTagsReachTheListener() throws Exception {
        // The descriptor, start offset and length given here must match what AssetInfoTask passes
        // to the retriever, or the shadow finds no tags.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio322596/silence.wav");
        // The host's part: the tags the platform would read from this data source
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AtomicReference<Object> got = new AtomicReference<>();
        AssetInfoTask task = new AssetInfoTask(got::set);
        task.execute(file);
        // The listener is typed Object because it receives either a Tag or the failure itself.
        Tag tag = (Tag) result(task, got);
        assertEquals("Quiet", tag.title);
        assertEquals("Nobody", tag.artist);
        assertEquals("Rests", tag.album);
        assertEquals("2001", tag.year);
    }

    @Test
    public void aRemoteFilesTagsOrItsFailureReachTheListener() throws Exception {
        // Nothing need listen on port 1: the shadowed retriever looks up tags by the URL string.
        String url = "http://127.0.0.1:1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        AtomicReference<Object> got = new AtomicReference<>();
        ItemMetadataTask task = new ItemMetadataTask(got::set);
        task.execute(url);
        Tag tag = (Tag) result(task, got);
        assertEquals("Someone", tag.artist);
        // No title tag gives "", which the screens fall back from
        assertEquals("", tag.title);

        String broken = "http://127.0.0.1:1/broken.mp3";
        RuntimeException failure = new RuntimeException("setDataSource failed");
        // Registering the exception makes the retriever throw it for this source, and assertSame
        // checks that the listener gets that very object.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), failure);
        task = new ItemMetadataTask(got::set);
        task.execute(broken);
        assertSame(failure, result(task, got));
    }
}
