/*
 * Checks Audio323675 with the ScreensTest fixture. A fresh start plays track 0, while a recreated
 * screen stays stopped. The share text lists only the artist, album and year that are set. The
 * info dialog still shows the track's own title, and for a file its description, when the stream
 * can't be reached or the asset can't be opened.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What Audio323675 does otherwise than Audio322596, through the screens' test fixture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio323675Test {
    /**
     * All tests reach the screen, host, adapter and menus through this one fixture.
     */
    private final ScreensTest screens = new ScreensTest(Audio323675.class);

    @Before
    public void setUp() throws Exception {
        screens.setUp();
    }

    @After
    public void tearDown() throws Exception {
        screens.tearDown();
    }

    @Test
    public void aFreshStartPlaysTheFirstTrackAndARecreationDoesNot() throws Exception {
        AudioService service = screens.host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(screens.adapter().getItem(0).title, screens.text(R.id.track_title));

        screens.optionsMenu().performIdentifierAction(R.id.stop, 0);
        // Lets the service act on the stop before the recreation, so the new screen finds the
        // service already stopped.
        screens.host.deliver();
        screens.screen = screens.controller.recreate().get();
        screens.host.deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void theShareTextNamesArtistAlbumAndYear() throws Exception {
        int bundled = screens.first(AudioItem::isAsset);
        AudioItem item = screens.adapter().getItem(bundled);
        item.artist = "Band";
        item.album = "Record";
        item.year = "1999";
        screens.chooseFromContextMenu(bundled, R.string.audio_context_menu_share);
        assertEquals(screens.screen.getString(R.string.listening_to, item.title + " (Band, Record, 1999)"),
                shadowOf(screens.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With artist null, its slot and comma are left out, giving "(Record, 1999)".
        item.artist = null;
        screens.chooseFromContextMenu(bundled, R.string.audio_context_menu_share);
        assertEquals(screens.screen.getString(R.string.listening_to, item.title + " (Record, 1999)"),
                shadowOf(screens.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoThatCannotBeHadStillShowsTheTrack() throws Exception {
        // A stream whose server does not answer
        int live = screens.first(item -> item.type.isLiveStream());
        // Port 0 takes a free port. Closing the socket at the end of the block leaves that port
        // with no listener, so connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            screens.adapter().getItem(live).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        screens.chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        screens.host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(screens.adapter().getItem(live).title, screens.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // A bundled file that cannot be opened; Robolectric prepares a dialog only when it creates it
        screens.screen = screens.host.launch(Audio323675.class).get();
        int bundled = screens.first(AudioItem::isAsset);
        // No asset has this name, so opening it fails.
        screens.adapter().getItem(bundled).uri = "missing.wav";
        screens.chooseFromContextMenu(bundled, R.string.audio_context_menu_track_info);
        screens.host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(screens.adapter().getItem(bundled).title, screens.dialogText(R.id.title_text));
        // With no tags read, the description comes from the playlist item.
        assertEquals(screens.adapter().getItem(bundled).description, screens.dialogText(R.id.description_text));
    }
}
