/*
 * Owns one MediaPlayer at a time and drives it from start intents and from calls made through the
 * binder. Every track change goes through startTrack, which releases the old player, builds a new
 * one with this service as all its listeners, picks the data source and prepares it
 * asynchronously. onPrepared starts playback, onCompletion advances by the playlist's rules, and
 * errors are retried through fail. Each state change goes through setState so that it is broadcast
 * with the player type; PREVIOUS, NEXT and completion all need the playlist to be set.
 */
package net.mivorio.dev594165.app804156;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's playback service. The screens bind it (START action) to read its state and hand it
 * their playlist, and drive it with the intents whose actions get*Action() give. It plays the
 * current item of its playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files from their downloaded copy when the cache holds one, and the rest by their URL. It tells
 * the screens of each change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared; only Playing and Paused have a usable
     * position and duration.
     */
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.mivorio.dev594165.app804156.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    // A track that fails is tried this many times more before the service gives up
    private static final int MAX_RETRIES = 3;

    /**
     * How often failing tracks have been tried again; from MAX_RETRIES on, a failure is reported
     * instead. The screens reset it to 0 whenever they hand over a list.
     */
    int retryCount;

    private Playlist playlist;
    // The track the player holds, null when stopped
    private AudioItem currentItem;
    // Whether the player holds its track from the network
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    // Set by a pause: PLAY of the paused track then resumes where it paused, else it starts over
    private boolean autoPlay;
    // As the last PLAY intent gave it, sent back with each state
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // When the extra is missing, the previous player type is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // -1 when no index is given, which play reads as the list's current track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            // Restarts whatever the list holds as current after previous(), from the beginning.
            startTrack();
        } else if (ACTION_NEXT.equals(action)) {
            // Past the ends of a list that does not repeat the current track plays on
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // just to call this without an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the native player also lets go of the wake lock that setWakeMode gave it.
        releasePlayer();
        super.onDestroy();
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from; what plays goes on until PLAY, PREVIOUS or NEXT.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track the player holds, "" when stopped.
     */
    String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track plays from the network rather than from the app itself or the cache.
     */
    boolean isStreaming() {
        // streaming keeps the value the last startTrack gave it, so the currentItem check makes a
        // stopped service answer false.
        return (currentItem != null) && streaming;
    }

    /**
     * True once the track is prepared, so that its position and duration are known.
     */
    boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * In milliseconds, -1 when unknown.
     */
    int getPosition() {
        // Playing and Paused are set only while a player exists, so player is non-null here.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, -1 when unknown, as for a live stream.
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Moves within a prepared track; POSITION_CHANGED follows once the player is there.
     */
    void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index; -1 plays the list's current track, or its first when none is.
     */
    private void play(int index) {
        // Without a list there is nothing to play
        if (playlist == null) {
            stop();
            return;
        }
        if (index == -1) {
            // Example: a current index of -1, with nothing chosen yet, gives 0, the first track; a
            // current index of 4 stays 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only after pause() set autoPlay and when the requested track is the one the
        // player holds; any other case prepares the track again from 0.
        if ((state == PlaybackState.Paused) && autoPlay && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Set before startTrack, because startTrack reads the current item from the list.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void pause() {
        // A pause while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            autoPlay = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens that are still bound keep it alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Prepares the list's current track from the start; it plays once prepared. With no current
     * track the service stops.
     */
    private void startTrack() {
        // Releasing first ensures that at most one player exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The cache names a download's file after its uri
        File cached = new File(AudioCacheMap.EMPTY.generatePath(currentItem.uri));
        // Example: a remote uri whose generated cache file exists plays from that file and is not
        // streaming; an asset is never streaming.
        streaming = currentItem.isRemote() && !cached.isFile();
        // The state becomes Preparing before the change broadcasts, so receivers of TRACK_CHANGED
        // already see it.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder, if it has one
                String path = (playlist.folder.length() > 0) ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor);
                descriptor.close();
            } else {
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            // Asynchronous: onPrepared or onError follows later as a callback.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failure to open or set the source takes the same retry path as a player error.
            fail();
        }
    }

    /**
     * Tries the failed track again while retries are left. Then it stops, and ERROR follows the
     * Stopped state, so that the screens show its message rather than clear it.
     */
    private void fail() {
        // retryCount is shared by all tracks and nothing here resets it. With MAX_RETRIES 3, a
        // track that fails four times in a row stops playback, and after that every failure is
        // reported at once until the count is reset.
        if (retryCount < MAX_RETRIES) {
            ++retryCount;
            startTrack();
            return;
        }
        // The message is built before stop() clears currentItem.
        String message = getString(R.string.error_playing_track, currentItem.title);
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state travels as its enum name, such as "Paused".
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private Intent newBroadcast(String name) {
        // Example: "ERROR" becomes the action PREFIX + "broadcast.ERROR".
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the repeat mode says: the same track again, the next, or the first after the
     * last; else it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the list apply its repeat mode; false means the list has ended.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sends the position the player reports once the seek is done.
        sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }
}
