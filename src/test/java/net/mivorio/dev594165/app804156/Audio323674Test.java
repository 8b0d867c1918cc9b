/*
 * Runs Audio323674 through the shared ScreensTest fixture, whose host delivers service intents and
 * waits on conditions. The tests check four things. Playback starts on a fresh launch but not on a
 * recreation. The share text gets an artist, album and year suffix. A stream whose status page
 * fails still gets an info dialog. A toast appears when a remote track's tags can't be read.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What Audio323674 does otherwise than the first screen, on ScreensTest's host and steps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio323674Test {
    /**
     * Every test reaches the screen, its adapter, its menus and the host through this fixture.
     */
    private final ScreensTest on = new ScreensTest(Audio323674.class);

    @Before
    public void setUp() throws Exception {
        on.setUp();
    }

    @After
    public void tearDown() throws Exception {
        on.tearDown();
    }

    @Test
    public void aFreshStartPlaysTheFirstTrackButARecreationDoesNot() throws Exception {
        AudioService service = on.host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(on.adapter().getItem(0).title, on.text(R.id.track_title));

        on.optionsMenu().performIdentifierAction(R.id.stop, 0);
        // Delivery lets the service act on the stop before the screen is recreated.
        on.host.deliver();
        on.screen = on.controller.recreate().get();
        on.host.deliver();
        // The recreated screen must not restart playback, unlike the first launch.
        assertTrue(service.isStopped());

        // A new launch counts as a fresh start, so playback begins again.
        on.host.launch(Audio323674.class);
        assertTrue(service.isPlaying());
    }

    @Test
    public void sharingATrackNamesItsArtistAlbumAndYear() throws Exception {
        AudioItem item = on.adapter().getItem(0);
        // Set on the adapter's item directly, so the share text reads them without any tag lookup.
        item.artist = "Nobody";
        item.album = "Quiet ones";
        item.year = "1999";
        on.chooseFromContextMenu(0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(on.screen).getNextStartedActivity();
        assertEquals(on.screen.getString(R.string.listening_to, item.title + " (Nobody, Quiet ones, 1999)"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLiveStreamWithoutStatusShowsItsTitleAlone() throws Exception {
        on.host.server.createContext("/7.html", exchange -> {
            // The status request gets a 404 with no body, so the stream has no status to show.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        int live = on.first(item -> item.type.isLiveStream());
        on.chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        // Waits until the info dialog has a title view, since the info arrives after the menu
        // choice returns.
        on.host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(on.adapter().getItem(live).title, on.dialogText(R.id.title_text));
        // The status line is hidden rather than left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreadableTagsEndTheWaitWithTheNoInfoToast() throws Exception {
        int remote = on.first(AudioItem::isCacheable);
        // Makes the shadow retriever throw for this track's uri, as a file that can't be parsed
        // would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(on.adapter().getItem(remote).uri),
                new IllegalArgumentException("unreadable"));
        on.chooseFromContextMenu(remote, R.string.audio_context_menu_track_info);
        String noInfo = on.screen.getString(R.string.track_has_no_info);
        // The toast is the only sign that the fetch ended, so the wait is on its text.
        on.host.await(() -> noInfo.equals(ShadowToast.getTextOfLatestToast()));
        // The screen's "getting track info" dialog: shown, then removed
        assertEquals(Integer.valueOf(Audio323674.DIALOG_GETTING_TRACK_INFO), shadowOf(on.screen).getLastShownDialogId());
        assertNull(shadowOf(on.screen).getDialogById(Audio323674.DIALOG_GETTING_TRACK_INFO));
    }
}
