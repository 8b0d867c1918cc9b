/*
 * Tests AudioCacheService against a local HttpServer and plays the host's part itself. Intents the
 * service starts pass through a parcel to one controller per service class. await alternates that
 * delivery with idling the main looper until a condition holds, and broadcasts are read back by
 * action, newest first. The tests cover a download and a repeat of it, deleting a cached entry
 * (also after the service is destroyed), a cancelled download, one refused for its content type,
 * and saving and loading the entry table.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.mivorio.dev594165.app804156.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "net.mivorio.dev594165.app804156.";
    /**
     * 20000 bytes per response; /slow.mp3 sends them twice.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds /slow.mp3 halfway until counted down. tearDown counts it down too, so no handler is
     * left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keyed by class name, so every intent for a service reaches the same created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    /**
     * The Accept header of the most recent request, checked after a download.
     */
    private String accept;
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The host's part: Android points java.io.tmpdir at the app's cache directory
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // One non-zero byte, so a download that wrote zeros of the right length would fail the
        // comparison.
        AUDIO[7] = 42;
        // Port 0 binds a free port, which url() reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg"));
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg"));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8"));
        server.start();
        // Built and created but never started. Tests call its methods directly, and deliver()
        // hands what it starts to separate instances.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    private void answer(HttpExchange exchange, String type) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length 0 means a chunked body of unknown length, so the client reads until the close.
        exchange.sendResponseHeaders(200, 0);
        OutputStream body = exchange.getResponseBody();
        body.write(AUDIO);
        // Flushed so the client holds the first half while /slow.mp3 waits on the latch.
        body.flush();
        // /slow.mp3 holds the rest back until the test lets it go
        if (exchange.getRequestURI().getPath().startsWith("/slow")) {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may throw only IOException.
                throw new IOException(e);
            }
            body.write(AUDIO);
        }
        body.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The host's part: each started intent goes through a parcel to the one instance of its service. */
    private void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Intent delivered = ScreenHost.throughParcel(intent);
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            // Each start gets a new id, as successive starts would on a device.
            services.get(name).withIntent(delivered).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of about 10 ms each, so a condition that never holds fails after
        // roughly five seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The last AudioCache broadcast with this action, or null. */
    private Intent sent(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Searched from the end, so a repeated action returns its latest broadcast.
        for (int i = intents.size() - 1; i >= 0; i--)
            if ((P + "AudioCache.broadcast." + action).equals(intents.get(i).getAction()))
                return intents.get(i);
        return null;
    }

    @Test
    public void downloadStoresTheTrackAndASecondOneFindsItInTheCache() throws Exception {
        String uri = url("/track.mp3");
        // download returns true at once; the file appears only after await has delivered the
        // started intent.
        assertTrue(cache.download(uri, false, false));
        await(() -> cache.getStatus(uri) == Status.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(cache.isCached(uri));
        // The service asks for audio of any subtype.
        assertEquals("audio/*", accept);
        assertEquals(uri, sent("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        cache.download(uri, false, true);
        // When the track is already cached, the third argument comes back as the AUTOPLAY extra.
        assertTrue(sent("ALREADY_IN_CACHE").getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void deleteItemRemovesTheFileAndResetsTheEntry() throws Exception {
        String uri = url("/track.mp3");
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // The entry is set up by hand, as a finished download would leave it.
        cache.setFilePath(uri, file.getPath());
        cache.setAvailable(uri, true);
        assertTrue(cache.deleteItem(uri));
        await(() -> sent("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(Status.READY, cache.getStatus(uri));

        // A deletion that ends after the service is destroyed is still reported
        Files.write(file.toPath(), AUDIO);
        cache.setAvailable(uri, true);
        // Cleared so the wait below can match only the second deletion's broadcast.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        await(() -> sent("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void aCancelledOrRefusedDownloadLeavesNoFile() throws Exception {
        String slow = url("/slow.mp3");
        cache.download(slow, false, false);
        // Waits until the download has begun and is held on the latch before cancelling it.
        await(() -> cache.getStatus(slow) == Status.DOWNLOADING);
        cache.cancelDownload(slow);
        deliver();
        // Released only after the cancel was delivered, so the download is still running when it
        // is cancelled.
        release.countDown();
        await(() -> cache.getStatus(slow) == Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        // Neither the finished file nor the partial one is left behind.
        assertFalse(new File(cache.getPartialPath(slow)).exists());

        String page = url("/page");
        cache.download(page, false, false);
        await(() -> cache.getStatus(page) == Status.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        // The refused download's content type appears in the FILE extra.
        assertTrue(sent("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void savedEntriesLoadIntoAnotherServiceAndQueueSaveSavesBeforeItLoads() throws Exception {
        String uri = url("/track.mp3");
        cache.setFilePath(uri, "/somewhere/track");
        cache.setAvailable(uri, true);
        cache.setStatus(uri, Status.DOWNLOADED);
        // Sent straight to onStartCommand rather than through deliver(), so this instance does the
        // save itself.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "one.dat"), 0, 1);
        await(() -> sent("SAVED") != null);

        // A second instance loads one.dat and must report the entry as it was saved.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "one.dat"), 0, 1);
        await(() -> other.isCached(uri));
        assertEquals("/somewhere/track", other.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, other.getStatus(uri));

        // one.dat is saved with this change before two.dat, which does not exist yet, loads empty
        other.setStatus(uri, Status.READY);
        other.queueSave("two.dat");
        await(() -> !other.hasItem(uri));
        cache.queueSave("one.dat");
        await(() -> cache.getStatus(uri) == Status.READY);
        // The queued save was followed by a load, which broadcast LOADED.
        assertNotNull(sent("LOADED"));
    }
}
