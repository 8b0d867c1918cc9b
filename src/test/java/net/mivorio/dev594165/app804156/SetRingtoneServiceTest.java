/*
 * Checks SetRingtoneService by running it on one request and reading the last broadcast it sent as
 * its answer. The tests cover a bundled asset, which must become the default sound with its
 * MediaStore row; a missing asset, which must send an error and write nothing; and a remote track.
 * The remote track is fetched from a local HTTP server the first time and taken from its cached
 * copy the second time.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and broadcast actions. Each name is formed by joining it
     * to a suffix such as "ERROR".
     */
    private static final String P = "net.mivorio.dev594165.app804156.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on one request, as the screens start it, and gives its answer. */
    private Intent set(AudioItem item, String folder, int type) {
        // The folder selects the screen's asset directory, and a null folder is passed for a
        // request that needs no asset.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the request on the calling thread, so the broadcasts are all recorded
        // once it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the newest broadcast, so each call must send at least one, and a later call's
        // answer replaces earlier ones.
        return sent.get(sent.size() - 1);
    }

    /** What the default sound of this type plays, read back through MediaStore. */
    private byte[] sound(int type) throws Exception {
        // Opens the default URI of that type, so the bytes come from whatever MediaStore entry the
        // service made the default.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aBundledTrackBecomesTheDefaultNotificationSound() throws Exception {
        AudioItem item = new AudioItem("silence.wav", "Silence", "", AudioItem.TrackType.FILE);
        // The asset is looked up under the "Audio322596" folder and expected to be set as a
        // notification sound.
        assertEquals(P + "RINGTONE_SET", set(item, "Audio322596", RingtoneManager.TYPE_NOTIFICATION).getAction());

        // The sound must be an exact copy of the bundled asset.
        try (InputStream asset = app.getAssets().open("Audio322596/silence.wav")) {
            assertArrayEquals(asset.readAllBytes(), sound(RingtoneManager.TYPE_NOTIFICATION));
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Silence", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // In the shared Notifications folder, which MediaStore may write with a closing "/"
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        // Setting the notification sound must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetBroadcastsAnError() {
        AudioItem item = new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.FILE);
        Intent answer = set(item, "Audio322596", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", answer.getAction());
        assertTrue(answer.getStringExtra(P + "ERROR_MESSAGE").contains("gone.mp3"));
        // A failed lookup must insert nothing into MediaStore and set no alarm default.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRemoteTrackIsFetchedUnlessItsCachedCopyIsThere() throws Exception {
        // The host's part: Android points java.io.tmpdir at the app's cache directory
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, which is read back to build the uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[] { 1, 2, 3 });
            out.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            AudioItem item = new AudioItem(uri, "Tone", "", AudioItem.TrackType.FILE);
            // The first request finds no cached copy, so the three served bytes must become the
            // ringtone.
            assertEquals(P + "RINGTONE_SET", set(item, "Audio322596", RingtoneManager.TYPE_RINGTONE).getAction());
            assertArrayEquals(new byte[] { 1, 2, 3 }, sound(RingtoneManager.TYPE_RINGTONE));

            // The cached copy is placed at the path AudioCacheMap.EMPTY generates for this uri
            // under the tmpdir set above, and it holds one byte, 7, so its use can be told apart
            // from the server's.
            File cached = new File(AudioCacheMap.EMPTY.generatePath(uri));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[] { 7 });
            // With the server stopped, the alarm request can succeed only by reading the cached
            // copy.
            server.stop(0);
            set(item, null, RingtoneManager.TYPE_ALARM);
            assertArrayEquals(new byte[] { 7 }, sound(RingtoneManager.TYPE_ALARM));
        } finally {
            // Stops the server again in case an assertion failed before the first stop.
            server.stop(0);
        }
    }
}
