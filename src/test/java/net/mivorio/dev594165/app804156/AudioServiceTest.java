/*
 * Drives AudioService directly, without a screen. setUp registers three ten-second tracks with the
 * shadow decoder, expands a three-item playlist, binds the service and hands it the list. Each
 * test issues commands through send, which calls onStartCommand and then idles the main looper so
 * the service's posted work and broadcasts have happened before the asserts run. Results are read
 * back from the broadcasts Robolectric recorded and from the service's getters. Tests that use
 * idleFor rely on the main looper being paused, so playback only moves forward when the test
 * advances the clock. TimeFormatter and BlinkHelper get small tests of their own at the end.
 */
package net.mivorio.dev594165.app804156;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix that every action, extra and broadcast name in these tests is built on, for example P
     * + "broadcast.STATE_CHANGED".
     */
    private static final String P = "net.mivorio.dev594165.app804156.";
    // Track 1 is the bundled asset Audio322596/silence.wav
    private static final String[] URIS = { "http://localhost/a.mp3", "silence.wav", "http://localhost/c.mp3" };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so a later test can schedule a playback error on the first track after setUp
     * has registered it; 10000 is the length in milliseconds and 0 the preparation delay.
     */
    private final MediaInfo trackA = new MediaInfo(10000, 0);
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The host's part: the decoder knows each data source as a 10 s track, prepared at once
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), trackA);
        // Unlike the two URLs, the relative entry is registered by the descriptor of the opened
        // asset rather than by its string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("Audio322596/silence.wav")),
                new MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), new MediaInfo(10000, 0));
        // Every entry is typed "file" and has no description, so the list keeps the order of URIS,
        // with the titles A, B and C.
        playlist = new Playlist.PlaylistExpander("Audio322596/list", "List")
                .expand(URIS, new String[] { "A", "B", "C" }, new String[3], new String[] { "file", "file", "file" }).build();
        // As a screen binds it with the START action and hands over its list
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose serviceRef leads back to the created instance, the
        // same object the tests then call directly.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create().get()
                .onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    /**
     * Every command goes through onStartCommand with start id 1 and a TRACK_INDEX extra; pause,
     * stop, next and previous are sent with -1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        service.onStartCommand(intent.putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The values of one extra of one broadcast, in the order they were sent
    private List<Object> sent(String broadcast, String extra) {
        // A broadcast without extras still adds a null, so the size of the list counts the
        // broadcasts themselves, as the TRACK_CHANGED check relies on.
        List<Object> values = new ArrayList<Object>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
                values.add(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null);
        }
        return values;
    }

    private List<Object> states() {
        return sent("STATE_CHANGED", "STATE");
    }

    // Plays a track with only its own broadcasts left to see
    private void play(int trackIndex) {
        // Clearing first leaves only this play's broadcasts, so the states of earlier steps cannot
        // lead the list.
        shadowOf(app).clearBroadcastIntents();
        send(service.getPlayAction(), trackIndex);
    }

    private void idleFor(int millis) {
        // Moves the paused main looper's clock forward and runs every callback that falls due in
        // that time; 10000 reaches the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesAndStopsTheChosenTrack() {
        send(service.getPlayAction(), 1);
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(asList("B"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Only the count is checked here: one play gives one TRACK_CHANGED.
        assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
        assertEquals("silence.wav", service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPauseAction(), -1);
        send(service.getStopAction(), -1);
        assertEquals(asList("Preparing", "Playing", "Paused", "Stopped"), states());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackIndexMinusOnePlaysTheCurrentOrFirstTrack() {
        // With no current index yet, -1 starts the first track; once the index is set to 2, the
        // same -1 plays that track instead.
        send(service.getPlayAction(), -1);
        assertEquals("http://localhost/a.mp3", service.getCurrentItem().uri);
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), -1);
        assertEquals("http://localhost/c.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(1);
        shadowOf(app).clearBroadcastIntents();
        send(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        assertEquals(asList("Preparing", "Playing"), states());
        // Past the last track with repeat off the track plays on
        send(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        // From C, two steps back pass through B to A, and the playlist's own index follows them.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    // Plays a track to its end and tells where the list is then, and the states on the way
    private String playToEnd(Playlist.RepeatMode mode, int trackIndex) {
        service.setRepeatMode(mode);
        play(trackIndex);
        shadowOf(app).clearBroadcastIntents();
        idleFor(10000);
        // Returned as one string so each mode takes a single assertion: "1 [Preparing, Playing]"
        // means track 0 ended and the list moved to 1 and started it, while "2 [Stopped]" means
        // the last track ended with nothing after it.
        return playlist.getCurrentIndex() + " " + states();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        assertEquals("1 [Preparing, Playing]", playToEnd(Playlist.RepeatMode.OFF, 0));
        assertEquals("2 [Stopped]", playToEnd(Playlist.RepeatMode.OFF, 2));
        assertEquals("1 [Preparing, Playing]", playToEnd(Playlist.RepeatMode.ONE_TRACK, 1));
        // ALL_TRACKS wraps from the last track, 2, back to 0.
        assertEquals("0 [Preparing, Playing]", playToEnd(Playlist.RepeatMode.ALL_TRACKS, 2));
    }

    @Test
    public void aFailingTrackIsRetriedThenReported() {
        // From here on, setting the third data source throws this IOException, so every attempt to
        // prepare C fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("not found"));
        play(2);
        // There is one Preparing per attempt, the first try and three retries, followed by Stopped
        // once the retries are used up.
        assertEquals(asList("Preparing", "Preparing", "Preparing", "Preparing", "Stopped"), states());
        assertEquals(asList("Unable to play C"), sent("ERROR", "ERROR_MESSAGE"));
        // The ERROR comes after Stopped, whose handlers clear the title the message goes to
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());

        // No retries are left until a screen resets the count
        play(2);
        assertEquals(asList("Preparing", "Stopped"), states());
        // retryCount is writable from the test; setting it to 0 grants a fresh round of four
        // attempts, which gives five states again.
        service.retryCount = 0;
        play(2);
        assertEquals(5, states().size());

        // An error while playing restarts the track
        trackA.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        service.retryCount = 0;
        play(0);
        shadowOf(app).clearBroadcastIntents();
        idleFor(2000);
        // Instead of an ERROR broadcast, the service prepares the same track again and it plays.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(0, sent("ERROR", "ERROR_MESSAGE").size());
    }

    @Test
    public void playResumesAPauseUnlessAutoPlayIsCleared() {
        play(0);
        idleFor(2000);
        send(service.getPauseAction(), -1);
        // Playing the paused track again resumes it in place: there is no Preparing, and the
        // position stays at the 2000 ms already played.
        play(0);
        assertEquals(asList("Playing"), states());
        assertEquals(2000, service.getPosition());

        send(service.getPauseAction(), -1);
        service.setAutoPlay(false);
        // With auto play off, the same request prepares the track afresh and starts it from 0.
        play(0);
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void seekPositionAndDurationAgreeWithThePlayer() {
        // Before any track is loaded, the duration reads -1.
        assertEquals(-1, service.getDuration());
        play(0);
        service.seekTo(4000);
        // The looper is idled so that anything the seek posted has run before the position and the
        // POSITION_CHANGED broadcast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(asList(4000), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(10000, service.getDuration());
    }

    @Test
    public void timeFormatterWritesMinutesOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 187999 ms is 187 whole seconds, or 3 minutes 7 seconds; the leftover 999 ms are dropped,
        // not rounded up.
        assertEquals("3:07", TimeFormatter.format(187999));
        // 3723000 ms is 3723 s, which reaches an hour and so is written as h:mm:ss, giving 1, 02
        // and 03.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinkHelperRunsItsTaskUntilStopped() {
        // An array, so the anonymous Runnable can change the count it closes over.
        final int[] runs = { 0 };
        BlinkHelper blinker = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                ++runs[0];
            }
        });
        blinker.start();
        // The second start, made while already running, is part of what the count of 3 below holds
        // BlinkHelper to.
        blinker.start();
        idleFor(1000);
        blinker.stop();
        // The idle after stop shows that nothing runs once stopped, since the count is still 3.
        idleFor(1000);
        assertEquals(3, runs[0]);
    }
}
