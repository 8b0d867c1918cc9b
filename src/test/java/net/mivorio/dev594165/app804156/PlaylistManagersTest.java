/*
 * Runs the same playlist manager tests once per app variant, each manager as the IntentService it
 * is. Each parameter row pairs a manager class with the getter and setter of the static playlist
 * that manager works on. intent builds the variant's action with the shared extras. handle creates
 * a fresh service, runs onHandleIntent synchronously and returns the last broadcast as "ACTION
 * STATUS", which the tests compare. Each test sets state first, through the playlist setter or
 * files in app storage, then handles an intent, then reads the result.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Runs each of the four playlist managers as the IntentService it is. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share one prefix across all variants, while actions carry the variant's number in
     * their name.
     */
    private static final String EXTRA = "net.mivorio.dev594165.app804156.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run by its variant number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // 323675 names its accessors getLoadedPlaylist and setLoadedPlaylist; wrapping all of them
        // as Supplier and Consumer hides that difference from the tests.
        return Arrays.asList(new Object[][] {
            { "322596", Audio322596_PlaylistManager.class, (Supplier<Playlist>) Audio322596_PlaylistManager::getCurrentPlaylist,
                    (Consumer<Playlist>) Audio322596_PlaylistManager::setCurrentPlaylist },
            { "323674", Audio323674_PlaylistManager.class, (Supplier<Playlist>) Audio323674_PlaylistManager::getCurrentPlaylist,
                    (Consumer<Playlist>) Audio323674_PlaylistManager::setCurrentPlaylist },
            { "323675", Audio323675_PlaylistManager.class, (Supplier<Playlist>) Audio323675_PlaylistManager::getLoadedPlaylist,
                    (Consumer<Playlist>) Audio323675_PlaylistManager::setLoadedPlaylist },
            { "323676", Audio323676_PlaylistManager.class, (Supplier<Playlist>) Audio323676_PlaylistManager::getCurrentPlaylist,
                    (Consumer<Playlist>) Audio323676_PlaylistManager::setCurrentPlaylist },
        });
    }

    private final String variant;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String variant, Class<? extends IntentService> manager, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent) {
        this.variant = variant;
        this.manager = manager;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    /**
     * FILENAME is always put, and is null for CANCEL, whose intent needs only its action.
     */
    private Intent intent(String action, String filename) {
        return new Intent("net.mivorio.dev594165.app804156.Audio" + variant + ".PlaylistManager.action." + action)
                .setClass(app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Handles the intent and returns the broadcast it ended with, as "ACTION STATUS". */
    private String handle(Intent intent) {
        // A new service instance handles each intent, and handleIntent runs onHandleIntent on the
        // test thread, so every broadcast is already recorded when it returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        return last();
    }

    private String last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        String action = broadcast.getAction();
        // Keeps only the text after the last dot of the action, and a missing STATUS extra prints
        // as "null", so "PLAYLIST_SAVED null" is a success that carries no status.
        return action.substring(action.lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); ++i)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    @Test
    public void expandSavesWhatLoadReadsBack() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // Gives the list the variant's folder name, which the LOAD below must bring back as
        // loaded.folder, "Audio" plus the variant.
        builder.name = "Audio" + variant + "/playlist";
        // The manager starts with an empty playlist under that name, which EXPAND replaces with
        // the expanded one.
        setCurrent.accept(builder.build());

        // 323674's arrays hold no playlist entry, so expanding them fetches nothing.
        Intent expand = intent("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio323674_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio323674_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio323674_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio323674_track_types);
        // With SAVE_AFTER_EXPANDING, the last two broadcasts are PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        assertEquals("PLAYLIST_SAVED null", handle(expand));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 2).getAction().endsWith(".PLAYLIST_EXPANDED"));
        Playlist expanded = current.get();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio323674_track_titles)), titles(expanded));

        // Clearing the playlist first proves that LOAD's result comes from the file, not from what
        // EXPAND left in place.
        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED null", handle(intent("LOAD", "list.json")));
        Playlist loaded = current.get();
        // Both the order and the items must agree with what was saved.
        assertTrue(loaded.hasSameOrder(expanded));
        assertTrue(loaded.matches(expanded));
        assertEquals("Audio" + variant, loaded.folder);

        // Modes and the current track survive a SAVE and the LOAD after it.
        loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        loaded.setCurrentIndex(2);
        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE", "list.json")));
        setCurrent.accept(null);
        handle(intent("LOAD", "list.json"));
        Playlist reloaded = current.get();
        assertEquals(loaded.getCurrentIndex(), reloaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
    }

    @Test
    public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
        // This timestamp makes LOAD report STALE instead of loading the empty list.
        write("old.json", "{\"timestamp\":1000,\"items\":[]}");
        write("broken.json", "not json");
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "old.json")));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "none.json")));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(intent("LOAD", "broken.json")));
        // An empty file name does not give PLAYLIST_NOT_LOADED; it gives an ERROR broadcast with
        // ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD", "")));
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the file goes into the app's files directory, from which
        // LOAD reads it back by name.
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWithoutPlaylistAndCancelledLoadReportErrors() {
        setCurrent.accept(null);
        // SAVE with no playlist at all fails with ERROR_SAVING, while an empty playlist saves
        // normally.
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", "fresh.json")));

        setCurrent.accept(Playlist.empty());
        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE", "fresh.json")));
        IntentServiceController<? extends IntentService> load =
                Robolectric.buildIntentService(manager, intent("LOAD", "fresh.json")).create();
        // CANCEL is acted on at once on the main thread, while the LOAD waits for the worker.
        load.get().onStartCommand(intent("CANCEL", null), 0, 2);
        // handleIntent then runs the LOAD, which finds the cancel already made and ends with
        // CANCELLED_LOADING.
        load.handleIntent();
        assertEquals("ERROR CANCELLED_LOADING", last());
    }

    @Test
    public void aCancelSparesTheSaveUnderWay() throws Exception {
        // Enough tracks that the write takes a while
        String[] tracks = new String[50000];
        Arrays.fill(tracks, "file:///track.mp3");
        // Every array holds the same URI, so the playlist has 50000 identical items to write.
        setCurrent.accept(new Playlist.PlaylistExpander(app).expand(tracks, tracks, tracks, tracks).build());
        // Built without an intent, so the onStartCommand below goes through the real IntentService
        // queue and its worker thread instead of handleIntent.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // The broadcast count before the save; the loop watches for it to grow.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // The service's own worker writes, while CANCEL keeps coming on the main thread
        service.onStartCommand(intent("SAVE", "long.json"), 0, 1);
        // Sends CANCEL about every millisecond, until the save broadcasts or 20000 tries have
        // passed. The last broadcast must still be PLAYLIST_SAVED, so a CANCEL must not stop a
        // SAVE that is already running.
        for (int i = 0; (i < 20000) && (shadowOf(app).getBroadcastIntents().size() == sent); i++) {
            service.onStartCommand(intent("CANCEL", null), 0, 2);
            Thread.sleep(1);
        }
        assertEquals("PLAYLIST_SAVED null", last());
    }
}
