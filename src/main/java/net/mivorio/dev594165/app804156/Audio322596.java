package net.mivorio.dev594165.app804156;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio322596 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * theme only.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * -1 marks it unset; onCreate fills it from ColorHelper.getDefaultColor, and both share paths
     * pass it to ColorHelper.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable, saved
     * in the instance state and read by onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable for this screen's arrays; it picks the manager route in
     * onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean expandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The refresh entry, whose expanded action view serves as the busy indicator; null while the
     * menu isn't built or when the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * A startProgress call made while refreshItem was null; onCreateOptionsMenu replays it, and it
     * survives recreation through the saved state.
     */
    private boolean progressPending;

    /**
     * The fetch behind the track info progress dialog, one of MetadataFetchTask, AssetInfoTask or
     * ItemMetadataTask; cancelling that dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * This screen's playlist; after the service connection or syncPlaylistWithService it may be
     * the very object the service holds.
     */
    private Playlist currentPlaylist;

    /**
     * True while the track info dialog should be on screen; saved so a recreated activity reopens
     * it, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides any section whose value is null
     * or empty.
     */
    String trackInfoTitle,
            trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, read from the view when state is saved and
     * reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * A uri for which no metadata fetch is started; onPrepareDialog shows empty stream metadata
     * for it instead. volatile, so a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; set by the context menu choice, cleared when the fetch
     * ends, and saved so a recreated activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Root view of the info dialog, created with dialog 2 and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * These flags gate the matching context menu entries and their handlers; showShareMenu decides
     * whether the share entry stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;

    /**
     * Display rotation read in onCreate; -1 until then, or when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Reconciles the cache records of this screen's playlist with the files on disk and with what
     * the service is playing, off the main thread. A cached record loses its availability when
     * caching is off or its file is gone; with auto download on, QUEUED items start downloading;
     * PLAYING or STREAMING marks on rows the service isn't playing become STOPPED; the service's
     * current row gets PLAYING, STREAMING or PAUSED. doInBackground returns whether any record
     * changed, and only a true result redraws the list.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set by startCacheStateTask before execute; doInBackground reads its fields without a
         * null check.
         */
        Audio322596 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;

            // Without a playlist or a bound cache service nothing is checked and false comes back,
            // so the list isn't redrawn.
            if ((activity.currentPlaylist != null) && (activity.cacheService != null))
            {
                // Read once per run, so a preference change made mid-run takes effect on the next
                // run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // currentTrack is only consulted together with playlistInService, so the
                    // placeholder used for another playlist never marks a row as current.
                    boolean playlistInService = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistInService? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int maxIndex = activity.currentPlaylist.size();

                    // isCancelled is tested on each pass so that startCacheStateTask or onStop can
                    // cut a long playlist short.
                    for (int i = 0; (i < maxIndex) && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.currentPlaylist.getItem(i);

                        // Null items are skipped; the index still advances past them.
                        if (item != null)
                        {
                            final String playlistUri = item.uri;
                            final boolean isCurrentTrack = item.matches(currentTrack);

                            // Only uris the cache service already knows get their cached flag and
                            // status checked; the current-track block below runs either way.
                            if (activity.cacheService.hasItem(playlistUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(playlistUri);

                                if (cacheItem.cached)
                                {
                                    // Example: caching turned off in preferences with the file
                                    // still on disk gives false, so the record is marked
                                    // unavailable all the same.
                                    boolean cachedFileValid = cacheEnabled && cachedFileExists(activity, playlistUri);

                                    if (!cachedFileValid)
                                    {
                                        modified = true;
                                        activity.cacheService.setAvailable(playlistUri, false);
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // QUEUED is tested first, so only PLAYING or STREAMING fall to the
                                // reset branch. The two false arguments are the ones the plain
                                // "download" menu entry passes; live streams and items that aren't
                                // cacheable stay queued.
                                if (autoDownloadEnabled && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                {
                                    // A playing mark is stale when this list isn't in the service
                                    // or the row isn't its current item. Example: the service
                                    // plays another screen's list, so playlistInService is false
                                    // and every PLAYING or STREAMING mark in this list is reset to
                                    // STOPPED.
                                    if (!playlistInService || !isCurrentTrack)
                                    {
                                        modified = true;
                                        activity.cacheService.setStatus(playlistUri, CacheItem.Status.STOPPED);
                                    }
                                }
                            }

                            // The row the service is playing gets its live status; a stopped
                            // service leaves it as set above.
                            if (playlistInService && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    modified = true;
                                    // isStreaming picks STREAMING over PLAYING.
                                    activity.cacheService.setStatus(playlistUri, (activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING));
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    modified = true;
                                    activity.cacheService.setStatus(playlistUri, CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound only the file check runs; statuses are left as
                    // they are.
                    final int maxIndex = activity.currentPlaylist.size();

                    for (int i = 0; (i < maxIndex) && !isCancelled(); ++i)
                    {
                        final AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            final String playlistUri = item.uri;

                            if (activity.cacheService.hasItem(playlistUri) &&
                                activity.cacheService.getItem(playlistUri).cached &&
                                !(cacheEnabled && cachedFileExists(activity, playlistUri)))
                            {
                                modified = true;
                                activity.cacheService.setAvailable(playlistUri, false);
                            }
                        }
                    }
                }
            }

            return modified;
        }

        /**
         * Empty so a cancelled run never redraws; onPostExecute is not called for a cancelled
         * task.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            // doInBackground always returns a boxed boolean, so the cast and equals never meet
            // null here.
            if (!isCancelled() && !modified.equals(false))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the AudioService from the binder and shares this screen's playlist with it. A service
     * with no playlist, or an empty one, is given this playlist without autoplay; a service
     * already holding a matching playlist keeps it, and this screen adopts the service's object so
     * both see the same current index. A service holding an unrelated playlist is left alone, and
     * this screen's controls then stay inactive because isPlaybackActive is false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // ServiceBinder carries the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused makes the time text blink at once, as a Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                if ((existingPlaylist == null) || (existingPlaylist.size() == 0))
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.matches(existingPlaylist))
                {
                    // From here on the row marks follow the index the service moves, with no
                    // copying back and forth.
                    currentPlaylist = existingPlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must point at the adopted object too, or rows would show the old
                    // list's index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(existingPlaylist);
                }

                // A pending play request waits for the service; refreshList is the other place
                // that consumes it.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the saved preferences rather than the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the AudioCacheService from the binder, passes this screen's cache file name to
     * queueSave, and runs CacheStateTask at once. The cache service's LOADED broadcast for the
     * same file name starts the task again in AudioCacheServiceReceiver, so the records are
     * checked after loading too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio322596_cache.dat");
            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // loadTask is cleared along with the flag; cacheService keeps its reference.
            loadTask = null;
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service plays this
     * screen's playlist, so playback started elsewhere never touches these controls. STATE_CHANGED
     * updates buttons, seek bar, time and blinking per state and then redraws the rows so the
     * current mark follows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaybackActive())
            {
                if ("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.STATE");

                    intent.getIntExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the extra is missing or names no state, so the sender
                    // must put a valid state name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState)
                    {
                        case Stopped:
                            {
                                // onStop clears the seek bar field, so it is looked up again here.
                                if (seekBar == null)
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);

                                if (seekBar != null)
                                    seekBar.setProgress(0);

                                setCurrentTime("0:00");
                                updatePlayPauseButtons(false);
                                stopBlinking();

                                // Keeps the "no track" text but blanks any track title once
                                // playback stops.
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            {
                                // Preparing shows the new title at once and resets progress, since
                                // the old track's position no longer applies.
                                if (audioService != null)
                                    setTrackTitle(audioService.getNowPlayingText());
                                updatePlayPauseButtons(true);

                                stopBlinking();

                                if (seekBar != null)
                                    seekBar.setProgress(0);

                                setCurrentTime("0:00");
                            }
                            break;

                        case Playing:
                            {
                                // updateSeekBar also starts the once-a-second position poll.
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                            }
                            break;

                        case Paused:
                            {
                                updatePlayPauseButtons(false);
                                // Blinking time text is the paused cue; every other state stops
                                // it.
                                startBlinking();
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Only acts once the seek bar has been looked up; otherwise the time label is
                    // left as it is too.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("net.mivorio.dev594165.app804156.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Example of the rule below: the service is stopped and the title shows "Track
                    // A", so the broadcast's text is dropped and the title becomes "". A missing
                    // or empty text shows the "no track" string.
                    String nowPlaying = getString(R.string.no_track);
                    String text = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.NOW_PLAYING_TEXT");

                    // Don't show the "Now Playing" text if playback is stopped and a title is shown
                    if ((text != null) && (text.length() != 0))
                    {
                        if ((audioService == null) ||
                            (audioService.getState() != AudioService.PlaybackState.Stopped) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                            nowPlaying = text;
                        else
                            nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("net.mivorio.dev594165.app804156.broadcast.ERROR".equals(action))
                {
                    String errMsg = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE");

                    // A null message leaves the title untouched.
                    if (errMsg != null)
                    {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    };

    /**
     * Follows the cache. The load of this screen's cache file has its records checked again; a
     * download asked for with play plays its track as a tap on its row does; a download or a
     * deletion redraws the rows' cached marks.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED is matched on the file name, so loads of other screens' cache files are
            // ignored.
            if ("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED".equals(action))
            {
                if ("Audio322596_cache.dat".equals(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME")))
                    startCacheStateTask();
                // Returns so a LOADED broadcast never reaches the autoplay or redraw steps.
                return;
            }

            // -1 when there is no playlist or the uri isn't in it, which also skips autoplay.
            int index = (currentPlaylist != null) ?
                    currentPlaylist.indexOfUri(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI")) : -1;
            // Example: "download and play" on row 3 asks for AUTOPLAY, so the broadcast for that
            // uri carrying AUTOPLAY true plays row 3; ALREADY_IN_CACHE with AUTOPLAY plays it as
            // well.
            if ((index != -1) && intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false))
                playTrack(index);

            // A file already in the cache changes no row, so that action skips the redraw.
            if (!"net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install
     * the manager's current playlist with the saved repeat and shuffle modes, sync it with the
     * service, redraw and update the icons; LOADED also saves and refreshes the seek bar, EXPANDED
     * also stops the busy indicator. PLAYLIST_NOT_LOADED starts an expansion, which keeps the busy
     * indicator up until EXPANDED or ERROR_EXPANDING arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or matches the old one, so the new list only replaces a list this
                // screen owned.
                boolean updatePlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));

                // Read before the swap so the new playlist keeps the modes the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio322596_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the new playlist before
                    // the list is drawn.
                    syncPlaylistWithService(Audio322596.this, currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // syncPlaylistWithService has usually handed the list over already; this
                    // repeats it and resets the retry count.
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list makes the time text blink again after the
                    // reload.
                    if ((audioService != null) && isPlaybackActive() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                startExpand();
            }
            else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio322596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio322596.this, currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the indicator never stays
                // expanded.
                stopProgress();
            }
            else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action needed
            }
            else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if statusName isn't a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion failure stops the busy indicator, since only expansion
                        // starts it.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts from onStart to
     * onStop; neither action changes this screen's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; it is a different file from
     * getPreferences(MODE_PRIVATE), which holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev594165.app804156.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws on an unknown name and never
     * returns null, so the fallback to the playlist, then the service, then OFF runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Makes the given playlist the service's playlist after copying the service's current index
     * and player state into it. When the service holds currentPlaylist itself, only the state is
     * copied. When it holds a different object, that object must match the given playlist or the
     * method returns without handing anything over. The index comes from the service list when the
     * item at its current index is the service's current item; otherwise the service's current
     * item is looked up in the given playlist by object and then by uri.
     */
    private static void syncPlaylistWithService(Audio322596 activity, Playlist playlist)
    {
        if ((activity.audioService != null) && (playlist != null))
        {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.empty();
                if (!serviceList.isSame(activity.currentPlaylist))
                {
                    if (!serviceList.matches(playlist))
                        return;

                    int serviceIndex = serviceList.getCurrentIndex();

                    // Example: the service list says index 4 but the service's current item sits
                    // elsewhere, so index 4 is distrusted and the item is searched for in the
                    // given playlist.
                    if ((serviceIndex == -1) ||
                        !AudioItem.areSame(serviceList.getItem(serviceIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = playlist.indexOf(serviceItem);

                            // The uri lookup finds the track when the given playlist holds a
                            // different AudioItem object for the same file.
                            if (serviceIndex == -1)
                                serviceIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                        else
                            serviceIndex = -1;
                    }

                    // An index of -1 or one out of range leaves the playlist's own current index
                    // as it was.
                    if (playlist.isValidIndex(serviceIndex))
                        playlist.setCurrentIndex(serviceIndex);
                }

                playlist.playerState = activity.audioService.getState();
            }

            // Also reached when the service has no playlist yet, giving it this one outright.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.retryCount = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it so getRepeatMode
     * returns it from now on; commit writes synchronously. The toast appears only for a non-empty
     * message, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = newMode;
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Same pattern as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; the fallback
     * runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling when the mode turns
     * SHUFFLE, then updates the icon, stores the mode and shows the message. Switching to
     * SEQUENTIAL sets only the mode field, with no reordering here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no screen playlist or
                // hasSameOrder reports it differs from the freshly shuffled one.
                if ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist))
                    servicePlaylist.shuffle();
            }
        }

        // The icon is updated even when neither playlist exists.
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active color; every other mode resets the
     * drawable and tints it inactive. When the layout has no such view nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores a starting playlist with this screen's name, origin, modes and owner class in the
     * manager's static slot, then starts the manager's EXPAND action with the four track resource
     * arrays and asks it to save to the JSON file afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver. The playlist is set before
     * startService is called.
     */
    private void startExpand()
    {
        Intent startIntent = new Intent("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio322596_PlaylistManager.class);

        // The new playlist supplies repeat mode, shuffle mode and name to the playlist manager.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio322596/playlist_804156_594165_322596";
        playlistExpander.origin = Playlist.Origin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio322596_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322596_track_files);
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322596_track_titles);
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322596_track_descriptions);
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322596_track_types);
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio322596_playlist.json");
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // The busy indicator stays up until an EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, which is 24 hours
     * (86400000 / 1000 / 3600 = 24), or 0 when track info is pending.
     */
    private void startLoadPlaylist(long maxAge)
    {
        Intent startIntent = new Intent("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.LOAD",
                null, this, Audio322596_PlaylistManager.class);

        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio322596_playlist.json");
        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, which carries only
     * the file name; it is set before startService is called.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.SAVE",
                null, this, Audio322596_PlaylistManager.class);

        startIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio322596_playlist.json");
        Audio322596_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(startIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio322596_activity_title);
    }

    /**
     * Class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Gives "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, wires the buttons to onClick, sets up the list and restores saved
     * state, then picks a playlist source. When the manager isn't already loading, an expandable
     * playlist is loaded through the manager and any other is built at once from the resource
     * arrays. When it is loading, as after a rotation mid-load, the screen waits for the manager's
     * broadcast and only restores the busy indicator if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322596_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub rather than leaving its space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls below dereference it unchecked.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorHelper.getDefaultColor(this);

        // True when a saved state shows the info dialog open or a fetch in flight; it forces a
        // fresh playlist load with max age 0 below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means a fetch was interrupted, so it counts as pending too.
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text and shows it at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // When the manager is still loading, the branch below keeps these restored values
            // instead of recomputing them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        refreshPending = false;

        // Skipping a second load while the manager is still loading keeps two loads from running
        // after recreation.
        if (!Audio322596_PlaylistManager.isLoading(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Audio322596_track_types, R.array.Audio322596_track_files);
            if (expandable)
            {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 (24 h); a recreation with the info dialog
                // open passes 0.
                startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio322596/playlist_804156_594165_322596";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio322596_track_files,
                        R.array.Audio322596_track_titles,
                        R.array.Audio322596_track_descriptions,
                        R.array.Audio322596_track_types);
                resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The playlist is ready at once, so the list is drawn now instead of waiting for a
                // broadcast.
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // With a saved state the restored expandable value stands; without one it is
            // recomputed, and the refresh entry follows it.
            if (savedInstanceState == null)
                needRefreshAction = expandable = Playlist.isExpandable(this, R.array.Audio322596_track_types,
                        R.array.Audio322596_track_files);

            if (Audio322596_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read from the window manager's default display.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyColors to take the colors from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps statusText equal to what is shown, since receivers compare it with the "no track"
     * string and onSaveInstanceState saves it. The view is looked up lazily because onStop and
     * playTrack clear the field.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Looks the view up on first use and caches it.
     */
    private void setTotalTime(final String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Expands the refresh entry's action view, or, when the menu isn't built yet, leaves
     * progressPending set so onCreateOptionsMenu can call this again.
     */
    private void startProgress()
    {
        progressPending = true;
        if (refreshItem != null)
        {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view if present and always drops a pending start, so a menu built later
     * won't show a stale indicator.
     */
    private void stopProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Installs currentPlaylist in the list, creating the adapter once with this activity as click
     * and context menu listener and afterwards only swapping the playlist. It then scrolls to the
     * position saved by saveListState, honours a pending play request and restarts CacheStateTask
     * so the row marks match the new list.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // A null currentPlaylist is passed on to the adapter as is.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio322596));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // 0 when no position has been saved, so a first visit starts at the top.
            final int firstIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }

        if (refreshPending && (currentPlaylist != null) && (audioService != null))
        {
            boolean servicePlaylistIncompatible = !currentPlaylist.matches(audioService.getPlaylist());

            // Example: the service is paused on another screen's list, so track 0 starts; when it
            // is paused on this list nothing is started and the pause holds.
            if (audioService.isStopped() || (audioService.isPaused() && servicePlaylistIncompatible))
                playTrack(0);

            // Cleared even when nothing was played, so a request fires at most once.
            refreshPending = false;
        }

        startCacheStateTask();
    }

    /**
     * Replaces a running CacheStateTask with a new one, which redraws the list if it changes a
     * cache record.
     */
    private void startCacheStateTask()
    {
        // The old run is cancelled with interruption, and a cancelled task never redraws.
        if (cacheStateTask != null)
            cacheStateTask.cancel(true);

        cacheStateTask = new CacheStateTask();
        // Must be set before execute, since doInBackground reads it on another thread.
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    /**
     * Looks the view up on first use; blinking toggles this same view.
     */
    private void setCurrentTime(final String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Last text put in the title view; saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Set on connection, kept after disconnection, cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means registered.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True from the cache service's connection until onStop or its disconnection.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoadTask loadTask;
    private CacheStateTask cacheStateTask;
    /**
     * Cached views; onStop clears the seek bar and title fields so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A sound request waiting on a permission step: code 1 ringtone, 2 notification, 3 alarm, with
     * the row index; -1 in either means none. The two are set together and cleared together once
     * the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tints until applyColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true only once connected; bindingRequested is set as soon as bindService is
     * called, so onStart won't bind twice and onStop unbinds even when the connection never
     * completed.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * Handles the control buttons. Play hands this playlist to the service and asks it to play the
     * playlist's current index. Previous and next go to the service when it plays this list, and
     * otherwise only move this playlist's current index and redraw, without starting playback.
     * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Play, pause and
     * stop do nothing while the service isn't bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The playlist is set before the intent so the service resolves the index
                        // against this list.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Example: with no playlist, index 0 is sent.
                        int trackIndex = (currentPlaylist != null? currentPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case R.id.prev:
                {
                    if (isPlaybackActive())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            // Without active playback only the current row moves; the redraw shows
                            // the new mark.
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next:
                {
                    if (isPlaybackActive())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle:
                {
                    // The current mode comes from preferences, so the toggle matches the icon even
                    // before a playlist exists.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code for the system write-settings screen, kept apart from the sound request codes 1
     * to 3.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    private boolean canWriteSettings()
    {
        // Before Marshmallow (SDK 23) the permission is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * False only when a TelephonyManager is returned and reports PHONE_TYPE_NONE; without one the
     * answer stays true. It hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated actions update a single message
     * instead of queueing several.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * First step of a sound request when settings can't be written: records the request and row,
     * then asks for confirmation. OK opens the system screen for this package with
     * REQ_WRITE_SETTINGS, and onActivityResult continues from there; any other answer drops the
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // The user has confirmed that it's okay to request permission
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev594165.app804156"));
                            startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        }
                        break;

                    // Any other choice drops the pending request
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * The settings screen's result code isn't used; canWriteSettings is asked again instead. When
     * the permission is now granted and a request is pending, setSoundAs continues with the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundAs(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super still sees every result, REQ_WRITE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of a sound request, which needs WRITE_EXTERNAL_STORAGE. When granted, request
     * codes 1, 2 and 3 map to ringtone, notification and alarm, the sound is set and the pending
     * request cleared. When not granted, the permission is asked for with requestCode as its
     * request code, so onRequestPermissionsResult maps back to the sound type, and
     * pendingTrackIndex stays set for that callback.
     */
    private void setSoundAs(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // A rationale dialog comes first when the system says one is warranted. Otherwise the
            // request goes straight out with requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The user has confirmed that it's okay to request permission
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode equals requestCode at this point, so
                                // onRequestPermissionsResult can dispatch on it.
                                ActivityCompat.requestPermissions(Audio322596.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                            }
                            break;

                            // Any other choice drops the pending request
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
        else
        {
            // Any other code does nothing and still clears the pending request.
            switch (requestCode)
            {
                case 1:
                {
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2:
                {
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3:
                {
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Continues a sound request after the storage permission dialog, using the pendingTrackIndex
     * that setSoundAs saved. A denial or an empty result array does nothing. The pending request
     * is cleared for every code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Set ringtone
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Set notification sound
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Set alarm sound
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Last step of a sound request. It needs mounted external storage, a playlist and a valid
     * index; live streams are refused, and so is a ringtone on a device without a phone. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type. Each
     * refusal shows a long toast, most of them naming the sound type.
     */
    private void setSoundFromItem(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                // An invalid index gives null and the "could not get item" toast rather than an
                // exception.
                AudioItem item = (currentPlaylist.isValidIndex(trackIndex)? currentPlaylist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeLabel = soundTypeName(soundType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String typeLabel = soundTypeName(soundType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * type; every caller here passes one of the three types.
     */
    private String soundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current in the playlist first, so rows and service see it, then takes the
     * item from the adapter. With an item and a service it hands over the playlist without
     * autoplay, sends the play intent for the index, and either binds with that same intent when
     * not yet bound or refreshes the seek bar. A missing item or service leaves only the index
     * change.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null? adapter.getItem(trackIndex) : null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar set the title from the service's
            // now-playing text.
            titleView = null;
            if (!serviceBound)
            {
                bindingRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * True only when the service's playlist matches this screen's. Receivers, buttons, the seek
     * bar and the context menu use it to tell this screen's playback from another's.
     */
    private boolean isPlaybackActive()
    {
        return ((audioService != null) &&
                (currentPlaylist != null) &&
                currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * False for an unbound cache service or a null or empty uri; otherwise checks that a file
     * exists at the path the cache service gives for the uri.
     */
    private static boolean cachedFileExists(Audio322596 activity, String uri)
    {
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Moves the seek bar and time to the service's position and posts itself again after 1000 ms
     * while the service is playing, so pausing or stopping ends the poll. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // ProgressBar clamps -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Re-finds the seek bar and disables it unless the service plays this screen's playlist. With
     * a loaded track it sets the maximum to the duration, shows position and total time, and
     * starts the poll while playing; without one it resets the bar. It then installs a listener
     * that seeks on user drags and ends by syncing the play and pause buttons. onStart, the
     * service connection, the Playing state and playTrack all call it.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlaybackActive())
            {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title view field is null after playTrack or onStop, which is when the title
                // is refreshed from the service.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                String positionStr;
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionStr = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionStr = "0:00";
                }
                setCurrentTime(positionStr);

                int duration = audioService.getDuration();
                // Example: a duration of -1 shows "0:00" instead of a formatted time.
                String durationStr = (duration != -1? TimeFormatter.format(duration) : "0:00");
                setTotalTime(durationStr);

                // The poll starts only while playing; a paused track shows a fixed position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser filters out the setProgress calls made by the poll and the
                    // receivers, so only drags seek.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // The time label follows a drag even when the service plays another
                            // list, but the seek happens only for this list.
                            if (isPlaybackActive())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });

            // The early return above means a disabled bar leaves the buttons as they are.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the current time text blink
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current time view between visible and invisible; stopBlinking
            // forces it visible again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink run applies.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so posted track
     * info work runs there.
     */
    private final Handler handler = new Handler();

    private void startBlinking()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void stopBlinking()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when playing and the service plays this
     * list; example: playing is true but another screen's list is loaded, so play shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then shows empty stream
     * metadata instead of fetching.
     */
    private boolean isNewHtml(final String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Forgets the finished fetch, as showTrackInfo does first.
     */
    void cleanupCachedInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Makes the info fields safe to show: a missing value becomes "", and surrounding blanks go.
     */
    void sanitizeInfoStrings()
    {
        trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle.trim() : "";
        trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist.trim() : "";
        trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum.trim() : "";
        trackInfoYear = (trackInfoYear != null) ? trackInfoYear.trim() : "";
        trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast.trim() : "";
        trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription.trim() : "";
    }

    /**
     * Scrolls a new info dialog back to the top, as showTrackInfo does.
     */
    void scaleUrls()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info fields from the item and stream metadata and swaps the progress dialog for
     * the info dialog. The work is posted to the handler, so it runs on the main thread even when
     * a fetch callback calls this. The title is the item title, plus the song title after a blank
     * line when there is one; the stream section lists status, listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clear this up front, so we'll know that we need to do the retrieval in dialog prep
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog so a later showDialog(3) builds it afresh.
                    removeDialog(3);

                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity; the empty instance, passed
                    // for a uri that isNewHtml rejects, gives only the item title and no stream
                    // section.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // Example: title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += nl + nl + metadata.getSongTitle();

                        // Any nonzero status counts as online.
                        String status = getString(metadata.status != 0?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += status + nl;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl;

                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), since onPrepareDialog returns
                    // early without it.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the list position and its group id the action, and
        // onContextItemSelected relies on both. The groups are 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info and the cache and playback ones, 11 to 19.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            {
                // The header shows the track title; a null item gets a generic header and no track
                // info entry.
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as the flag.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Each is offered when its handler would act: 11 download and play, 12 download, 13
            // cancel, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete download.
            AudioItem item = currentPlaylist.getItem(position);
            // current means this list is in the service and this row is its current index; resume,
            // pause and stop depend on it.
            boolean current = isPlaybackActive() && currentPlaylist.isCurrentIndex(position);
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if ((item != null) && (cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING))
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current && audioService.isPaused())
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            if (current)
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is also offered for rows that aren't current when both services are bound,
            // since it then resets the row's cached progress.
            if (current || ((audioService != null) && (cacheService != null)))
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            if ((item != null) && (cacheService != null) && cacheService.isCached(item.uri))
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu. Each known group returns true even when a flag or null check keeps
     * it from acting; an id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Writing system settings is checked first; without it the request goes
                        // through requestWriteSettings and the settings screen before setSoundAs.
                        if (canWriteSettings())
                            setSoundAs(1, position);
                        else
                            requestWriteSettings(1, position);
                    }
                    return true;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setSoundAs(2, position);
                        else
                            requestWriteSettings(2, position);
                    }
                    return true;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setSoundAs(3, position);
                        else
                            requestWriteSettings(3, position);
                    }
                    return true;
                }

                case 4:
                {
                    Intent intent = null;
                    if (shareEnabled)
                    {
                        if (currentPlaylist != null)
                        {
                            AudioItem item2Share = currentPlaylist.getItem(position);
                            if (item2Share != null)
                            {
                                String text = describeItem(item2Share);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ColorHelper.getAppName(this, accentColor));

                                // The text goes out as a plain text ACTION_SEND intent.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }

                case 6:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem info = currentPlaylist.getItem(position);
                        if (info != null)
                        {
                            info.type.isLiveStream();

                            // Show a progress dialog while getting track info
                            trackInfoItem = info;
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the fetch.
                            showDialog(3);
                        }
                    }

                    return true;
                }

                case 11:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item2Play = currentPlaylist.getItem(position);
                        if ((item2Play != null) && item2Play.isCacheable() && !item2Play.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Differs from group 12 only in the last argument, true here,
                                // matching the AUTOPLAY extra on the intent route below.
                                cacheService.download(item2Play.uri, false, true);
                            }
                            else
                            {
                                // Without a bound cache service the download goes through an
                                // intent that starts the service with the application context.
                                Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2Play.uri);
                                intent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                }

                case 12:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item2Play = currentPlaylist.getItem(position);
                        if ((item2Play != null) && item2Play.isCacheable() && !item2Play.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item2Play.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2Play.uri);
                                intent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }

                case 13:
                {
                    if ((currentPlaylist != null) && (cacheService != null))
                    {
                        AudioItem item2Cancel = currentPlaylist.getItem(position);
                        if (item2Cancel != null)
                        {
                            cacheService.cancelDownload(item2Cancel.uri);
                        }
                    }

                    return true;
                }

                case 14:
                // Resume and play both go through playTrack, which sends the play intent for this
                // row.
                case 15:
                {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                {
                    // Pause acts only on the current row of this screen's list in the service; the
                    // same check guards stop.
                    if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    return true;
                }

                case 17:
                {
                    if ((audioService != null) && (currentPlaylist != null) &&
                            currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    return true;
                }

                // Seeks to 0 when the row is playing here and, with a cache service, also resets
                // the row's cached progress to 0; the rows are redrawn if either happened.
                case 18:
                {
                    boolean actionTaken = false;
                    if ((audioService != null) && (currentPlaylist != null))
                    {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            actionTaken = true;
                        }

                        if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                            actionTaken = true;
                        }
                    }

                    if (actionTaken)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    return true;
                }

                case 19:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item2Delete = currentPlaylist.getItem(position);
                        if (item2Delete != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts it.
                            if (cacheService != null)
                                cacheService.deleteItem(item2Delete.uri);
                            else
                            {
                                Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2Delete.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the options menu. Share is shown as an action with its icon, or removed. The refresh
     * entry stays only when needRefreshAction is set and is kept in refreshItem so startProgress
     * can expand it; a start that came before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // An item not handled here is passed on to super.
        boolean handled = true;

        switch (item.getItemId())
        {
            // No jump is made here; the entry only shows a toast.
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only with a playlist; without one handled stays false and
            // super gets the item.
            case R.id.repeat_mode_all:
                handled = false;
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                handled = true;
                // The list position is saved first, since the expansion redraws the list and
                // refreshList scrolls back to the saved position.
                saveListState();
                startExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text: with a loaded service track, the listening_to text for the now-playing
            // title plus a remote item's uri; else the playlist's current item through
            // describeItem; else listening_to with the app name. Example: title "Tune" on a remote
            // item gives listening_to formatted with "Tune", a space, then the uri.
            case R.id.share:
                {
                    handled = true;
                    String text = "";
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        // The "no track" placeholder is never shared as a title.
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                    else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        text = describeItem(currentItem);
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to, ColorHelper.getAppName(this, accentColor));

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }

                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
            }
            break;

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, composer, album)" from the non-empty parts, appends the uri for
     * remote items, falls back to the uri when there is no title, and wraps the result in the
     * listening_to string. Example: title "T", no artist, composer "C" and album "B" give "T (C,
     * B)"; title "T" alone gives "T". A null item yields listening_to formatted with "".
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String artist = item.artist;
                String composer = item.composer;
                String album = item.album;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasComposerName = ((composer != null) && (composer.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));

                if (hasArtist || hasComposerName || hasAlbum)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasComposerName)
                            trackTitle += ", " + composer;

                        if (hasAlbum)
                            trackTitle += ", " + album;
                    }
                    else if (hasComposerName)
                    {
                        trackTitle += composer;

                        if (hasAlbum)
                            trackTitle += ", " + album;
                    }
                    else if (hasAlbum)
                        trackTitle += album;
                    trackTitle += ")";
                }

                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                trackTitle = "";
                trackTitle += item.uri;
            }
            else
                trackTitle = "";
            text = trackTitle;
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Builds the two dialogs this screen uses. Id 2 is the track info dialog around the inflated
     * trackInfoView, which stays in a field for onPrepareDialog and onSaveInstanceState; OK or
     * cancel clears showingTrackInfo so it isn't reopened after recreation. Id 3 is the
     * indeterminate progress dialog shown while info is fetched; cancelling it cancels the fetch
     * task and removes the dialog so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                if (dialog == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                    alertBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                    dialog = alertBuilder.create();
                }

                return dialog;

            case 3:
                if (dialog == null)
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel does nothing more when no task is running.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the dialogs before each showing. For id 2 each section's heading, line and text are
     * shown for a non-empty value and hidden otherwise, and the description's scroll is restored.
     * For id 3 the fetch starts: a live stream gets stream metadata unless its uri is lastBadHtml,
     * an asset is read through its file descriptor, anything else is read by uri. Each result or
     * failure removes dialog 3, and success shows dialog 2 with the fields filled.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Init dialog
        switch (id)
        {
            case 2:
                {
                    // Returns when the dialog was dismissed or its view isn't inflated, so stale
                    // text isn't applied.
                    if (!showingTrackInfo || (trackInfoView == null))
                        return;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title gives the "no title" text rather than a blank heading.
                        String headingText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(headingText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);

                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);

                        if (descText != null)
                        {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the view can
                            // scroll; trackInfoScrollY may come from the saved state.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);

                        if (descLine != null)
                            descLine.setVisibility(View.GONE);

                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                {
                    final AudioItem item = trackInfoItem;
                    if (item != null)
                    {
                        if (item.type.isLiveStream())
                        {
                            if (isNewHtml(item.uri))
                            {
                                // Kept so onSaveInstanceState can save it if the activity is
                                // recreated mid-fetch.
                                trackInfoItem = item;
                                MetadataFetchTask shoutcastTask = new MetadataFetchTask(new OnShoutcastInfoListener()
                                {
                                    @Override
                                    public void onShoutcastInfo(StreamMetadata info)
                                    {
                                        // A null result is the failure case: the task reference is
                                        // cleared, the progress dialog removed and a toast shown.
                                        if (info != null)
                                        {
                                            showTrackInfo(item, info);
                                        }
                                        else
                                        {
                                            trackInfoTask = null;
                                            removeDialog(3);

                                            // Notify the user that the metadata could not be fetched
                                            String msg = getString(R.string.error_could_not_get_metadata_info);
                                            Toast.makeText(Audio322596.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                trackInfoTask = shoutcastTask;
                                shoutcastTask.execute(new String[] { item.uri });
                            }
                            else
                                showTrackInfo(item, StreamMetadata.empty());
                        }
                        else
                        {
                            // Kept, as for live streams, so a recreation mid-fetch can resume it.
                            trackInfoItem = item;
                            OnAudioInfoListener onAudioInfoListener = new OnAudioInfoListener()
                            {
                                @Override
                                public void onAudioInfo(Object result)
                                {
                                    // The file's Tag, or null when the reading failed
                                    Tag tag = (result instanceof Tag) ? (Tag)result : null;
                                    if (tag != null)
                                    {
                                        // The fetch fields are cleared before showing so a later
                                        // recreation doesn't restart it; year and stream section
                                        // stay empty for files.
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(3);

                                        trackInfoTitle = tag.title;
                                        trackInfoArtist = tag.artist;
                                        trackInfoAlbum = tag.album;
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                    else
                                    {
                                        // On failure the dialog removal and toast are posted to
                                        // the handler, which runs them on the main thread.
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(3);

                                                    // Notify the user that the track info could not be fetched
                                                    String msg = getString(R.string.error_could_not_get_track_info);
                                                    Toast.makeText(Audio322596.this, msg, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            if (item.isAsset())
                            {
                                AssetInfoTask assetTask = new AssetInfoTask(onAudioInfoListener);
                                trackInfoTask = assetTask;

                                try
                                {
                                    String filename = item.uri;
                                    String baseFolder = currentPlaylist.folder;
                                    // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
                                    // a null or empty folder opens the uri as is.
                                    if ((baseFolder != null) && !"".equals(baseFolder))
                                        filename = baseFolder + "/" + filename;

                                    // openFd throws IOException when the asset can't be opened;
                                    // the catch clears the fetch state and reports failure as the
                                    // other paths do.
                                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                                } catch (IOException e)
                                {
                                    e.printStackTrace();

                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);

                                                // Notify the user that the track info could not be fetched
                                                String msg = getString(R.string.error_could_not_get_track_info);
                                                Toast.makeText(Audio322596.this, msg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } else
                            {
                                // Files that aren't assets are read by uri in ItemMetadataTask.
                                ItemMetadataTask remoteTask = new ItemMetadataTask(onAudioInfoListener);
                                trackInfoTask = remoteTask;
                                remoteTask.execute(new String[] { item.uri });
                            }
                        }
                    }
                    else
                    {
                        // With no item to fetch for, only the "no track selected" toast is shown.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String msg = getString(R.string.error_no_track_selected);
                                    Toast.makeText(Audio322596.this, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Starts at repeat_mode_off so a mode not listed below still checks an entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        // Saves the list position on every pause, so refreshList can scroll back later.
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, with -1 becoming 0 for an empty or unlaid list, plus the
     * playlist's player state name and current index, in getPreferences(MODE_PRIVATE); commit
     * writes synchronously.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());

                        int currentTrack = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only for an expandable playlist: reads the manager's saved status. EXPANDED starts a new
     * expansion; SAVED loads the saved file with a 24 h (86400000 ms) maximum age; any other
     * status does nothing more.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (expandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio322596_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startLoadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        // super runs first, then the playlist is saved unless the manager is already saving; a
        // playlist that isn't expandable is never saved.
        super.onStop();

        if (expandable)
        {
            if (!Audio322596_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancel task that updates cache item states
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whether connected or only requested; both flags are cleared so onStart binds
        // again.
        if (serviceBound || bindingRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // The cache service is unbound only once it connected, since cacheBound is set in
        // onServiceConnected.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver registered in onStart is removed here and its field nulled, so onStart
        // registers it again.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Collapses the busy indicator and drops any pending start.
        stopProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any info fetch and drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        // Reads the player type, binds both services once, registers the four receivers and
        // refreshes the seek bar. Both binds sit behind the audio service flags, so the cache
        // service is bound together with it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev594165.app804156.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Uses the service reference still held from before the stop, if any; the connection
        // callback refreshes the bar again once bound.
        updateSeekBar();
    }

    /**
     * Writes every key that onCreate reads back, under the same names. The scroll offset is taken
     * from the live dialog view only while the dialog is showing; otherwise TrackInfoScrollY isn't
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the item in flight lets onCreate treat the fetch as pending.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no title color, which leaves the controls' background as it is. linkTextColor goes
     * to applyColors, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int linkTextColor)
    {
        if (titleTextColor != -1)
        {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyColors(linkTextColor);
    }

    /**
     * Last background color given to the controls.
     */
    private int toolbarColor;

    /**
     * Sets activeColor from the argument, or from the toolbar theme when the argument is -1 and
     * the theme exists; with neither it keeps its previous value. inactiveColor is derived from
     * the theme and activeColor, or equals activeColor without a theme. The controls get the
     * active tint; shuffle and repeat get the inactive one until their icon update applies the
     * mode's tint.
     */
    private void applyColors(int activeItemColor)
    {
        if (activeItemColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                activeItemColor = ThemeUtils.getActiveColor(ThemeUtils.getStyledAttributes(this, toolbarThemeResId));
                activeColor = activeItemColor;
            }
        }
        else
            activeColor = activeItemColor;

        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledAttributes(this, toolbarThemeResId), activeColor);
        }

        // Apply the colors that were provided (or fetched from a theme attr)
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);

        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null) curTimeView.setTextColor(activeColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * Created on the first showToast and reused afterwards.
     */
    private Toast toast = null;
}
