/*
 * Drives Audio323676 through its own ScreenHost instead of the ScreensTest fixture. Helpers
 * long-press a row, click the context-menu entry found by its title and deliver what that started.
 * They then read the info dialog's views, with hidden views read as null. Each info check first
 * removes the managed dialog so it is rebuilt for the chosen row, then waits until its title view
 * exists. Tests cover playback on a fresh start versus a recreation, the share text, a stream's
 * status, and a file's tags or the error thrown while reading them.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Audio323676 does otherwise than Audio322596; ScreensTest runs the jobs they share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Audio323676Test {
    private ScreenHost host;
    private ActivityController<Audio323676> controller;
    private Audio323676 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // The controller is kept so a test can recreate the screen later.
        controller = host.launch(Audio323676.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void choose(int position, int titleRes) {
        // The long press makes the screen show its context menu as an AlertDialog, the latest one
        // the shadow records.
        ScreenHost.rows(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        // Walks the menu's entries until one's title equals the wanted string.
        while (!((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(titleRes)))
            i++;
        shadowOf(menu).clickOnItem(i);
        // Delivers any service intent the chosen action started.
        host.deliver();
    }

    /** The text of the info dialog's view, null while it is hidden. */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    private void showInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, a device at each showing
        screen.removeDialog(Audio323676.DIALOG_TRACK_INFO);
        // The progress dialog shows until the info dialog takes its place
        choose(position, R.string.audio_context_menu_track_info);
        // Waits until the info dialog's title view exists, since the fetch ends after choose
        // returns.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void aFreshStartPlaysTheFirstTrackAndARecreatedScreenDoesNot() throws Exception {
        AudioService service = host.service(AudioService.class);
        // Playback starts through the service, so the test waits instead of checking at once.
        host.await(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(service::isStopped);
        screen = controller.recreate().get();
        // The adapter is set only once the recreated screen has finished its setup, so the check
        // below sees the settled state.
        host.await(() -> ScreenHost.rows(screen).getAdapter() != null);
        assertTrue(service.isStopped());
    }

    @Test
    public void theShareTextHoldsArtistAlbumAndYear() {
        AudioItem item = ((PlaylistAdapter) ScreenHost.rows(screen).getAdapter()).getItem(1);
        item.artist = "Nobody";
        item.album = "Rests";
        item.year = "2001";
        // The composer is set but missing from the expected text, so sharing must leave it out.
        item.composer = "Someone";
        choose(1, R.string.audio_context_menu_share);
        // A remote track's share text ends with its uri, after the parenthesis.
        assertEquals(screen.getString(R.string.listening_to, "Remote silence (Nobody, Rests, 2001) " + item.uri),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStreamWithoutStatusStillShowsItsInfo() throws Exception {
        // A 404 with no body answers the status request, so the stream has no status.
        host.server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        showInfo(2);
        assertEquals("Live stream", shown(R.id.title_text));
        // The status line is hidden when there is no status.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A live stream from the server", shown(R.id.description_text));

        // The progress dialog, shown again with nothing left to fetch (as on a recreated screen), goes
        screen.showDialog(3);
        host.deliver();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aFilesInfoComesFromItsTagsOrItsFailure() throws Exception {
        // A stream's status first, which a file's info then leaves out
        showInfo(2);
        // Here the stream's status is read, so the status line begins with the online text.
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        try (AssetFileDescriptor file = screen.getAssets().openFd("Audio323676/silence.wav")) {
            // The shadow retriever matches data sources exactly, so the key is built from the
            // asset's own descriptor, offset and length.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        showInfo(0);
        // With no title tag the track's own; the description is the tags' comment, and there is none
        assertEquals("Bundled silence", shown(R.id.title_text));
        assertEquals("Nobody", shown(R.id.artist_text));
        assertEquals("2001", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(shown(R.id.description_text));

        // A file whose tags can't be read shows why
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8080/Audio323676/remote.wav"),
                new RuntimeException("Unreadable"));
        // Reading this uri's tags throws, and the dialog is expected to show the exception's
        // message as its title.
        showInfo(1);
        assertEquals("Unreadable", shown(R.id.title_text));
        // The artist line is hidden on the error path.
        assertNull(shown(R.id.artist_text));
    }
}
