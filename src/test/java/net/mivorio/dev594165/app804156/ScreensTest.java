/*
 * Runs each screen class given by screens() against a ScreenHost, which launches the screen and
 * hands back its bound services, and checks the list, control bar, context and options menus,
 * dialogs, settings, cache records and recreation. setUp registers title and artist tags for the
 * screen's bundled silence.wav, then launches the screen, and tearDown closes the host. The
 * helpers read rows, menus and dialogs through Robolectric shadows. Most actions are followed by
 * host.deliver() before the checks, and work that finishes later is waited for with host.await and
 * a condition. A test that launches a new screen reassigns controller and screen so later helpers
 * read the newer one.
 */
package net.mivorio.dev594165.app804156;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each screen as the app joins it, with ScreenHost in the device's place. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ScreensTest {
    /**
     * Each class becomes one run of every test, and the "{0}" name puts the class in the run's
     * label.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return asList(new Object[][] { { Audio322596.class }, { Audio323674.class }, { Audio323675.class }, { Audio323676.class } });
    }

    private final Class<? extends Activity> screenClass;
    ScreenHost host;
    /**
     * Replaced whenever a test launches a new screen, so lifecycle calls such as recreate or
     * destroy act on the latest one.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;

    public ScreensTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // A new host for each test, so playback, cache records and stored toggles from one run do
        // not carry into the next.
        host = new ScreenHost();
        // The host's part: the tags the platform reads from the bundled file
        try (AssetFileDescriptor file = host.app.getAssets().openFd(screenClass.getSimpleName() + "/silence.wav")) {
            // The tags are keyed by the descriptor, start offset and length of this asset, so only
            // a retriever opened on the same span of the same file reads "Quiet" and "Nobody".
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        }
        // Launched after the tags are registered, so a screen that reads them as it starts already
        // finds them.
        controller = host.launch(screenClass);
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private int arrayId(String name) {
        // Each screen has its own arrays, named "<screen class>_<name>", for example
        // "Audio322596_track_titles". getIdentifier gives 0 when no such array exists.
        return host.app.getResources().getIdentifier(screenClass.getSimpleName() + "_" + name, "array", host.app.getPackageName());
    }

    private String[] array(String name) {
        return host.app.getResources().getStringArray(arrayId(name));
    }

    PlaylistAdapter adapter() {
        // Assumes the screen's list has been given a PlaylistAdapter. Before that, getAdapter is
        // null and the cast passes null through.
        return (PlaylistAdapter) ScreenHost.rows(screen).getAdapter();
    }

    /** The position of the first track that is such. */
    int first(Predicate<AudioItem> such) {
        // The loop has no upper bound, so each caller relies on its list holding at least one
        // matching track. The adapter is looked up again on each step, so a replaced adapter is
        // searched from then on.
        for (int i = 0; ; i++)
            if (such.test(adapter().getItem(i)))
                return i;
    }

    private View row(int position) {
        // The view holder exists only for a row that is laid out, so a position outside the
        // visible rows has no holder here.
        return ScreenHost.rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> shown(int id) {
        // Reads only the attached child views, in layout order, so it covers just the rows that
        // fit on screen at the configured w360dp-h720dp size.
        RecyclerView rows = ScreenHost.rows(screen);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(ScreenHost.text(rows.getChildAt(i), id));
        return texts;
    }

    private void click(int id) {
        // The view is found in the current screen, so after a relaunch it acts on the new one.
        screen.findViewById(id).performClick();
        host.deliver();
    }

    /** Long-presses the row and returns its context menu, shown as a dialog of menu items. */
    private AlertDialog contextMenu(int position) {
        // The long press opens the row's context menu, and the test reads it back as the newest
        // AlertDialog.
        row(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<String> contextMenuTitles(int position) {
        // The dialog's list adapter holds the MenuItem objects themselves, so each title is read
        // from the item.
        ListAdapter items = contextMenu(position).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    void chooseFromContextMenu(int position, int titleRes) {
        // The title is matched against the screen's own string, and indexOf gives -1 when the menu
        // lacks that entry.
        int index = contextMenuTitles(position).indexOf(screen.getString(titleRes));
        // Clicks the item in the same dialog that contextMenuTitles just opened and read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.deliver();
    }

    Menu optionsMenu() {
        // The menu is read from the toolbar rather than the activity, so items and checked states
        // are the ones inflated into R.id.toolbar.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    String dialogText(int id) {
        // Reads the newest dialog of any kind, so a caller must open or await the wanted dialog
        // before reading from it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Audio323674 and Audio323675 show a file's own title and description in its info dialog, not its tags. */
    private boolean showsFileTags() {
        return (screenClass != Audio323674.class) && (screenClass != Audio323675.class);
    }

    private String fileTitle(int position) {
        // When tags are shown, the expected title is the "Quiet" registered in setUp; otherwise it
        // is the track's own title from the adapter.
        return showsFileTags() ? "Quiet" : adapter().getItem(position).title;
    }

    String text(int id) {
        // Searches the whole window, so views outside the activity content, such as the control
        // bar, are found too.
        return ScreenHost.text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void theListShowsTheArraysTitles() throws Exception {
        // Comparing against the full arrays holds only while every row fits on screen, since shown
        // reads just the attached rows.
        assertEquals(asList(array("track_titles")), shown(R.id.title));
        assertEquals(asList(array("track_descriptions")), shown(R.id.description));
    }

    @Test
    public void tappingARowPlaysItAndTheControlBarFollows() throws Exception {
        // A bundled track is chosen because its length, ScreenHost.TRACK_MILLIS, is known, which
        // lets the total time be checked.
        int bundled = first(AudioItem::isAsset);
        row(bundled).performClick();
        host.deliver();
        assertEquals(adapter().getItem(bundled).title, text(R.id.track_title));
        assertEquals(TimeFormatter.format(ScreenHost.TRACK_MILLIS), text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(bundled).findViewById(R.id.current_mark).getVisibility());

        // 3500 ms of main-looper time must show as "0:03", so the current time is expected to show
        // whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndSeekGoThroughTheService() throws Exception {
        // Taken before the first tap, so the same service object is checked after every control.
        AudioService service = host.service(AudioService.class);
        row(0).performClick();
        host.deliver();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(adapter().getItem(0).title, text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener straight away with fromUser true, as a drag to 30000 ms would, which
        // makes the seek come from the screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.deliver();
        // All three checks use 30000 ms: the service position, the bar's progress and the shown
        // time each read "0:30".
        assertEquals("0:30", TimeFormatter.format(service.getPosition()));
        assertEquals("0:30", TimeFormatter.format(seekBar.getProgress()));
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void aNewScreenLeavesThePlaybackUnderWayAlone() throws Exception {
        AudioService service = host.service(AudioService.class);
        row(0).performClick();
        host.deliver();
        // The seek goes to the service directly, so any later move of the position can come only
        // from the new screen.
        service.seekTo(30000);
        host.deliver();
        // The new screen is not kept in screen, because the test checks only the service it shares
        // with the old one.
        host.launch(screenClass);
        assertTrue(service.isPlaying());
        assertEquals("0:30", TimeFormatter.format(service.getPosition()));
    }

    @Test
    public void shuffleAndRepeatTogglesAreStoredAndShown() throws Exception {
        // Repeat goes to the single-track mode on one click, with a toast and the repeat-one icon
        // as the outward signs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // A new screen reads them back and ticks them in its menu
        controller = host.launch(screenClass);
        screen = controller.get();
        // Forces the toolbar menu to be built again, so its checked items show the values the new
        // screen read back.
        screen.invalidateOptionsMenu();
        host.deliver();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shuffleKeepsTheRowsAndNextFollowsThePlayOrderUntilItIsOff() throws Exception {
        // Taken before shuffling, so the check can show that shuffle leaves the row order on
        // screen as it was.
        List<String> titles = shown(R.id.title);
        click(R.id.indicator_shuffle);
        assertEquals(titles, shown(R.id.title));
        row(0).performClick();
        host.deliver();
        // A step of the play order that is not to the next row, where there is one
        List<Integer> order = host.service(AudioService.class).getPlaylist().order;
        // Finds the first index whose next entry is not the next row. For order [0,1,2,4,3], step
        // goes 0, 1, 2 and stops, since 4 is not 2+1, so row 2 is tapped and next must play row 4.
        // The bound size-2 keeps step+1 inside the list, and if the whole order is sequential step
        // ends at the last pair.
        int step = 0;
        while ((step < order.size() - 2) && (order.get(step + 1) == order.get(step) + 1))
            step++;
        row(order.get(step)).performClick();
        host.deliver();
        click(R.id.next);
        assertEquals(adapter().getItem(order.get(step + 1)).title, text(R.id.track_title));

        // The second click turns shuffle off, after which next from row 0 must go to row 1 again.
        click(R.id.indicator_shuffle);
        row(0).performClick();
        host.deliver();
        click(R.id.next);
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsABundledFilesTagsAndALiveStreamsStatus() throws Exception {
        int bundled = first(AudioItem::isAsset);
        chooseFromContextMenu(bundled, R.string.audio_context_menu_track_info);
        // The dialog's content is filled in only after some later work, so the test waits until
        // the title view exists.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(fileTitle(bundled), dialogText(R.id.title_text));
        assertEquals(showsFileTags() ? View.VISIBLE : View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        if (showsFileTags())
            assertEquals("Nobody", dialogText(R.id.artist_text));
        // Audio323676 shows the tags' comment there instead, which the file has none of (Audio323676Test)
        if (screenClass != Audio323676.class)
            assertEquals(adapter().getItem(bundled).description, dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next
        screen = host.launch(screenClass).get();
        // A live stream's info has a second part: the test expects "Quiet song" after a blank line
        // under the title, and an online status that lists 3 and 2 as the listener numbers.
        int live = first(item -> item.type.isLiveStream());
        chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        host.await(() -> (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null)
                && dialogText(R.id.title_text).endsWith("Quiet song"));
        // The await just above only ensures the title ends with "Quiet song", while this check
        // pins the whole text, including the title and the two line breaks before it.
        assertEquals(adapter().getItem(live).title + "\n\nQuiet song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void aNotificationSoundIsSetOnceThePermissionsAreGiven() throws Exception {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED withholds the write-settings right, so the screen must ask for it before
        // anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromContextMenu(first(AudioItem::isAsset), R.string.audio_context_menu_notification_sound);
        // Without the right to change settings the user is asked, and sent to the settings screen
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.deliver();
        // The screen starts the settings screen for a result, and the test answers that request
        // itself.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The right is given before the result arrives, so the screen finds it in place when it
        // checks again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // then for storage
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Only after the settings step does the screen ask for storage, and it asks for that one
        // permission alone.
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(storage.requestedPermissions));
        // The grant is recorded on the application as well as passed in the result, so a later
        // check of the permission agrees with the result.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The sound is set by later work, so success is a notification default that is no longer
        // null.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() throws Exception {
        // A remote track is used because its share text carries its uri after the title, joined by
        // one space.
        int remote = first(AudioItem::isRemote);
        AudioItem item = adapter().getItem(remote);
        chooseFromContextMenu(remote, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.uri), sent.getStringExtra(Intent.EXTRA_TEXT));

        row(first(AudioItem::isAsset)).performClick();
        host.deliver();
        // Sharing from the options menu describes the track now playing, which the control bar
        // shows as its title.
        optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals(screen.getString(R.string.listening_to, text(R.id.track_title)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAnExpandableListAgain() throws Exception {
        // findItem returns null when the menu has no refresh entry.
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Only a list that can be expanded offers it
        assertEquals(Playlist.isExpandable(screen, arrayId("track_types"), arrayId("track_files")), refresh != null);
        if (refresh == null)
            return;
        AudioItem before = adapter().getItem(0);
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        // Waits on object identity: the list counts as reloaded once the first row is a new
        // AudioItem, even if its values are the same.
        host.await(() -> adapter().getItem(0) != before);
        assertFalse(refresh.isActionViewExpanded());
        // After the reload the rows must again match the title array, so expanding again reorders
        // or adds nothing.
        assertEquals(asList(array("track_titles")), shown(R.id.title));
    }

    @Test
    public void aDownloadShowsTheRowCachedUntilItIsDeleted() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A cacheable track is needed, since only such a track offers download in its context
        // menu.
        int remote = first(AudioItem::isCacheable);
        String uri = adapter().getItem(remote).uri;
        // Before anything is downloaded, the menu must not offer to delete a download.
        assertFalse(contextMenuTitles(remote).contains(screen.getString(R.string.audio_context_menu_delete_download)));
        chooseFromContextMenu(remote, R.string.audio_context_menu_download);
        // The download finishes later, so the test waits on the cache service's record rather than
        // on the row.
        host.await(() -> cache.isCached(uri));
        assertEquals(View.VISIBLE, row(remote).findViewById(R.id.cached_mark).getVisibility());

        chooseFromContextMenu(remote, R.string.audio_context_menu_delete_download);
        host.await(() -> !cache.isCached(uri));
        // Deleting must remove the file at the recorded path as well as the record.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(View.GONE, row(remote).findViewById(R.id.cached_mark).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        AudioService service = host.service(AudioService.class);
        // first is called twice with the same test, so both calls point at the same track.
        String uri = adapter().getItem(first(AudioItem::isCacheable)).uri;
        chooseFromContextMenu(first(AudioItem::isCacheable), R.string.audio_context_menu_download_and_play);
        host.await(() -> service.isPlaying() && uri.equals(service.getCurrentItem().uri));
        // The last source the host recorded must be the cached file's path, which shows playback
        // came from the download and not the network.
        assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getFilePath(uri)),
                host.dataSources.get(host.dataSources.size() - 1));
        assertFalse(service.isStreaming());
    }

    @Test
    public void aNewScreenChecksTheCacheRecordsOfItsList() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String gone = adapter().getItem(first(AudioItem::isCacheable)).uri;
        // The record points at a file named "gone" that is never created, so a check of the
        // records must find it missing.
        cache.setFilePath(gone, new File(host.app.getCacheDir(), "gone").getPath());
        cache.setAvailable(gone, true);
        // Not a track that a screen plays as it starts
        String stale = adapter().getItem(first(item -> item.type.isLiveStream())).uri;
        // A live stream is not played as a screen starts, so a new screen has no reason of its own
        // to leave it PLAYING.
        cache.setStatus(stale, CacheItem.Status.PLAYING);

        controller = host.launch(screenClass);
        // Both repairs are awaited together: the missing file is no longer cached, and the PLAYING
        // status is reset to STOPPED.
        host.await(() -> !cache.isCached(gone) && (cache.getStatus(stale) == CacheItem.Status.STOPPED));
    }

    @Test
    public void aScreenOnANewCacheServiceChecksTheRecordsThatLoad() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String gone = adapter().getItem(first(AudioItem::isCacheable)).uri;
        cache.setFilePath(gone, new File(host.app.getCacheDir(), "gone").getPath());
        cache.setAvailable(gone, true);
        // The screen lets go of the service, which saves its records as it ends
        controller.pause().stop().destroy();
        // The fresh service object is taken from the host, so the following checks read the
        // records as they load and not the old object.
        AudioCacheService renewed = host.renew(AudioCacheService.class);
        // The old service ends by saving its records, and only once the SAVED broadcast is seen
        // does the test go on, so the new screen meets loaded records.
        host.await(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                intent -> "net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())));

        controller = host.launch(screenClass);
        // The record for the missing file must survive the load, but no longer as cached.
        host.await(() -> renewed.hasItem(gone) && !renewed.isCached(gone));
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void recreationRestoresTheListPositionAndTheInfoDialog() throws Exception {
        // The dialog is opened first, so recreation has a showing dialog to bring back.
        chooseFromContextMenu(first(AudioItem::isAsset), R.string.audio_context_menu_track_info);
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        String title = dialogText(R.id.title_text);
        RecyclerView rows = ScreenHost.rows(screen);
        // The position is read after deliver, so the layout has settled before the first fully
        // shown row is taken.
        rows.scrollToPosition(adapter().getItemCount() - 1);
        host.deliver();
        int firstShown = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertNotEquals(0, firstShown);

        // recreate replaces the screen, so screen now points at the new activity while controller
        // stays the same.
        screen = controller.recreate().get();
        // The platform's part, which Robolectric leaves out: the new screen shows the managed dialog again
        screen.showDialog(2);
        // The old screen let go of both services
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // The new screen rebuilds its list by later work, so the test waits for an adapter and at
        // least one laid-out row before comparing positions.
        host.await(() -> (adapter() != null) && (ScreenHost.rows(screen).getChildCount() > 0));
        assertEquals(firstShown, ((LinearLayoutManager) ScreenHost.rows(screen).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The dialog is looked up by the same id 2 that showDialog used above, and it must carry
        // the title read before recreation.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
