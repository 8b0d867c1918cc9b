/*
 * Drives a music-player screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and manages downloads through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so,
 * Audio323674_PlaylistManager loads, expands and saves it in the background and reports back by
 * broadcast. onStart binds both services and registers four receivers, and onStop undoes all of
 * it, so the receivers run only between those two callbacks. The activity's playlist and the
 * service's playlist are reconciled whenever either side changes. isPlaybackActive, true only
 * while the two lists match, gates the seek bar, the play/pause buttons and the handling of player
 * broadcasts. Row context menus offer track info dialogs, ringtone setting through a two-step
 * permission flow, sharing, playback and cache downloads, and the repeat and shuffle modes persist
 * in shared preferences.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The three implemented interfaces cover the player-bar buttons (onClick), row taps (onItemClick)
 * and row long-presses (onCreateItemContextMenu). refreshList passes this activity to the adapter
 * in all three roles, so every row event comes back to the methods below.
 */
public class Audio323674 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Applies AudioService broadcasts to the player controls. It is registered in onStart and
     * unregistered in onStop. It drops every broadcast while isPlaybackActive is false, so a
     * service working on a playlist that does not match this screen's leaves the controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;
            if ("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.STATE");
                intent.getIntExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws on anything else, including a missing extra.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch (ps) {
                    // Paused shows the play button and makes the elapsed time blink until a
                    // Playing, Stopped or Preparing broadcast stops the blinker.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        // bindPlayerUi re-reads the duration and position from the service and,
                        // because the service now reports playing, schedules progressUpdater. The
                        // blinker is stopped and the time forced visible, since the blink may have
                        // left it in its invisible phase.
                        bindPlayerUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast arriving after a restart
                        // but before bindPlayerUi must look it up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, in which
                        // case it is left alone; a null statusText also leaves it unchanged.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Preparing counts as playing for the buttons so pause shows at once, and
                        // the bar and time go back to the start for the track about to begin.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default: // ignore all others
                        break;
                }

                // All rows are redrawn after every STATE_CHANGED broadcast, including states the
                // switch ignores. recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar and the time label
                    // back at the start.
                    int pos = intent.getIntExtra("net.mivorio.dev594165.app804156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String t = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.NOW_PLAYING_TEXT");

                // Example: an empty or missing text shows the no-track string. A non-empty text
                // while the service is Stopped becomes "" when the title currently shows something
                // other than the no-track string; when the title already shows that string, or is
                // null, the new text replaces it.
                if (t == null || t.length() == 0)
                    t = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        t = "";
                    }
                }

                setTrackTitle(t);

            } else if ("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev594165.app804156.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place; any message replaces it until
                // the next title change.
                String msg = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Follows the cache. The load of this screen's cache file has its records checked again; a
     * download asked for with play plays its track as a tap on its row does; a download or a
     * deletion redraws the rows' cached marks.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a LOADED broadcast for the file name this screen passes to queueSave in
                // cacheConn restarts the scan; loads of other file names are ignored. LOADED never
                // reaches the code below.
                if ("Audio323674_cache.dat".equals(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME")))
                    startCacheTask();
                return;
            }

            // An index of -1, which is also used when there is no playlist, skips autoplay, so a
            // download only starts playback when its URI is still a row of the current list.
            int index = (playlist != null)
                    ? playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI")) : -1;
            if (index != -1 && intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false))
                playTrackAt(index);

            // Every action other than ALREADY_IN_CACHE redraws the rows so their cached marks
            // follow the cache service's records.
            if (!"net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev594165.app804156.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Adopts the playlist that Audio323674_PlaylistManager publishes through its static
     * getCurrentPlaylist once a load or expansion finishes; the broadcasts themselves carry only
     * the outcome. A failed load falls back to expanding from resources, and the refresh spinner
     * is hidden when an expansion ends, whether or not a playlist came back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatedService = false;
                // This is decided before playlist is replaced. The service is given the new list
                // only if it had none or was working on the list being replaced, so a service busy
                // with a non-matching list keeps it.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updatedService = true;
                }

                // Save the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list's own repeat and shuffle modes are overwritten with the values
                // just read through getRepeatMode and getShuffleMode. Those prefer the stored
                // preferences, so the user's choices outlast a reload from file.
                Playlist p = Audio323674_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Keep the current settings
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep playlist in sync with current service
                    syncPlaylistWithService(playlist);

                    // refreshList hands the new list to the adapter, scrolls back to the saved
                    // row, may start track 0 on a fresh creation and restarts the cache scan for
                    // the new list.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist(); // Save with current settings

                    // retryCount is reset whenever a playlist is handed to the service, here as in
                    // syncPlaylistWithService, playTrackAt, onServiceConnected and the play
                    // button.
                    if (updatedService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    bindPlayerUi();

                    // Restarts the paused-time blink, as the Paused broadcast and
                    // onServiceConnected do, when the service is already paused on the list just
                    // adopted.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expandPlaylist, which rebuilds the list from the
                // resource arrays, asks the manager to save it and starts the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is the same adoption as PLAYLIST_LOADED. It does not save again, because
                // expandPlaylist already asks the manager to save after expanding, and it does not
                // rebind the controls or restart the blink.
                boolean updatedService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updatedService = true;
                }

                // Save the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio323674_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Keep the current settings
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep playlist in sync with service
                    syncPlaylistWithService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatedService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // This runs even when getCurrentPlaylist returned null, so the spinner stops after
                // every completed expansion.
                hideRefreshItem();

            } else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; a
                    // missing extra skips the switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion needs UI work here: it stops the refresh
                            // spinner that expandPlaylist started, as PLAYLIST_EXPANDED does on
                            // success.
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            // Fall through
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands target to the service while keeping the service on the track it already plays. When
     * isSame says the service's list q is not the activity's list but q matches target, the
     * current index is carried over. q's index is kept if the item there is still the service's
     * current item; otherwise target is searched for that item, first by indexOf and then by URI.
     * Example: q's index 3 holds a different item than the service's current one, which sits at 5
     * in target, so target's index becomes 5. A q that does not match target returns early, and a
     * null q just receives target.
     */
    private void syncPlaylistWithService(Playlist target) {
        if (audioService != null && target != null) {
            Playlist q = audioService.getPlaylist();
            if (q != null) {
                Playlist.empty();
                if (!q.isSame(playlist)) {
                    if (!q.matches(target))
                        return;
                    // Track down the same item in the new playlist
                    int trackIndex = q.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(q.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = target.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = target.indexOfUri(item.uri);
                        }
                    }
                    if (target.isValidIndex(trackIndex))
                        target.setCurrentIndex(trackIndex);
                }
                // The service's live state is copied into target; savePreferences later stores it
                // as playerState.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds share text for an item. It takes the title plus a parenthesised list of whichever of
     * artist, album and year are non-empty, appends the URI for remote items, and passes the
     * result through the listening_to format. Example: title "Song", artist "A", no album, year
     * "1999", local gives "Song (A, 1999)"; no title but URI "u" gives "u"; a null item gives an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    // Format track info
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their URI after a space, so the shared text carries the address
                // of what is playing.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound. settingsType is the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and doubles as the storage-permission request code, which
     * onRequestPermissionsResult maps back to the same RingtoneManager types. The pending fields
     * hold the request until a dialog or permission result settles it and go back to -1
     * afterwards.
     */
    private void setRingtoneWithPermission(int settingsType, int currentTrack) {
        pendingRequestCode = settingsType;
        pendingItemId = currentTrack;

        // Check if we have permission to write to storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal, so the user confirms in
            // a dialog first and its positive button issues the system request with
            // pendingRequestCode as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user confirms.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio323674.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so nothing is left waiting on a permission
                                        // result.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingsType);
            }
        } else {
            // Permissions have already been granted
            switch (settingsType) {
                // With storage permission already held the sound is set at once. A type of 0, or
                // any value outside 1 to 3, does nothing but still clears the pending request
                // below.
                default:
                case 0:
                    break;
                case 1:
                    // pendingItemId was set from currentTrack at the top, so this is the row the
                    // context menu was opened on.
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved playlist file, passing maxAge
     * on as MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.LOAD", null,
                this, Audio323674_PlaylistManager.class);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323674_playlist.json");
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or a tap outside the dialog goes to cancelListener instead, so callers must reset their
     * pending state in both places.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Forgets the finished fetch, as showTrackInfo does first.
     */
    void cleanupCachedInfo() {
        infoLoader = null;
        pendingItem = null;
    }

    /**
     * Makes the info fields safe to show: a missing value becomes "", and surrounding blanks go.
     */
    void sanitizeInfoStrings() {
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
    void scaleUrls() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info fields from item and, for a live stream with real metadata, from md,
     * then opens DIALOG_TRACK_INFO. The fetch listeners call it, so it posts the work to handler,
     * which runs it on the thread that built the activity. It first clears infoLoader and
     * pendingItem so the finished fetch is neither cancelled later nor saved for a restart.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata md) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so a later restore of the
                    // activity does not re-create it and start the fetch again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    String md_text = "";
                    // StreamMetadata.empty() is compared by reference, so only metadata a fetch
                    // actually returned fills the network block. Example: a song title "X" makes
                    // the title item.title, two line separators, then "X". The block then lists
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (md != null && md != StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        if (md.getSongTitle().length() > 0)
                            trackInfoTitle += nl + nl + md.getSongTitle();

                        md_text = "";
                        // A non-zero md.status selects the online text; zero selects offline.
                        md_text += getString(md.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl;

                        md_text += getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + nl;
                        md_text += getString(R.string.metadata_peak_listeners, md.peakListeners) + nl;
                        md_text += getString(R.string.metadata_max_listeners, md.maxListeners) + nl;
                        md_text += getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // This path always blanks artist, album and year, and onPrepareDialog hides
                    // each row whose field is empty, so only the title, network block and
                    // description can show.
                    trackInfoShoutcast = md_text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly filled dialog opens scrolled to the top of its description;
                    // onSaveInstanceState may later replace this with the live offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The result is not used here
                    shouldRefetchInfo(item.uri);
                }
            });
        }
    }

    /**
     * Preferences under a fixed name, holding REPEAT_MODE and PLAYLIST_MODE. savePreferences and
     * refreshList use getPreferences instead, the activity's own file, for the scroll row and
     * player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev594165.app804156.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it under
     * PLAYLIST_MODE and shows msg when non-empty. The service's list is reshuffled only when there
     * is no activity playlist or hasSameOrder returns false for it. Choosing SEQUENTIAL reshuffles
     * neither list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Auto-reset the shuffle queue
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            // Auto-reset the shuffle queue
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
                p.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // reads it back, for example from onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * SHUFFLE only retints the button with the light colour and keeps whatever drawable it has.
     * Every other mode resets the plain shuffle drawable and tints it with the dark, inactive
     * colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ivMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ivMode != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                ivMode.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
            } else {
                ivMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ivMode.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on the activity's playlist,
     * redraws the indicator, persists it under REPEAT_MODE and shows msg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * ALL_TRACKS and ONE_TRACK show their icons in the light colour; OFF and any other value show
     * the plain repeat icon in the dark colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ivMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivMode != null) {
            switch (mode) {
                case ALL_TRACKS:
                    ivMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivMode.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    ivMode.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ivMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivMode.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    ivMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivMode.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when nothing is stored. valueOf throws on a
     * stored name that is not a constant. The playlist and service fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
            mode = (playlist != null) ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
            mode = (playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);

        return mode;
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row for refreshList to
     * scroll back to, with NO_POSITION (-1) stored as 0. The playlist's player state and current
     * index are added when a playlist exists. Nothing is written before onCreate has made the
     * layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Stash the current position in the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText mirrors the title so onSaveInstanceState can carry it and the receivers can
     * compare it with the no-track string. The view is looked up lazily because onStop and
     * playTrackAt clear titleView.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The time view is cached once found; the blinker and the receivers also use currentTimeView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Shows exactly one of play and pause. A playing service counts only when isPlaybackActive, so
     * a service busy with a non-matching list leaves the play button showing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager service. A playlist
     * built from an expander carrying this screen's name, the stored modes and this class name is
     * published as the manager's current playlist. The intent names the four arrays and the file
     * to save to afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323674_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio323674/playlist_804156_594165_323674";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();

        Audio323674_PlaylistManager.setCurrentPlaylist(p);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323674_track_files);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323674_track_titles);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323674_track_descriptions);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323674_track_types);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323674_playlist.json");
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshItem();
    }

    /**
     * Shows playlist in the list. It returns early if onCreate has not set recyclerView yet. The
     * adapter is created once and afterwards only given the new playlist, so scroll position and
     * row views carry over. It then scrolls to the row saved by savePreferences and, on a fresh
     * creation with both playlist and service present, decides whether to start track 0.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323674));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); // Use existing adapter
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start the first track if needed for autoplay mode
        if (needsInitialLoad && playlist != null && audioService != null) {
            // Example: a stopped service plays track 0; a service paused on this same list stays
            // paused; a service paused on a non-matching list plays track 0; a playing service is
            // left alone.
            boolean services_synced = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !services_synced)) {
                playTrackAt(0);
            }

            needsInitialLoad = false;
        }

        // Each refresh rescans the cache records, since the list being shown may have changed.
        startCacheTask();
    }

    /**
     * Replaces a running PlaylistCacheTask with a new one, which redraws the list if it changes a
     * cache record.
     */
    private void startCacheTask() {
        // cancel(true) makes the old scan stop at its next isCancelled check, and AsyncTask then
        // runs onCancelled instead of onPostExecute, so only the newest scan redraws.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Collapsing the action view stops the spinner. progressActive is cleared so a menu built
     * later does not start it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressActive = false;
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is remembered in
     * progressActive and onCreateOptionsMenu replays it once it finds the item.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else
            progressActive = true;
    }

    /**
     * serviceBound is set in onServiceConnected. bindRequested covers the gap between bindService
     * and that callback, so onStart does not bind twice and onStop still unbinds a connection that
     * has not completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags decide which sound, share and share-menu actions onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu offer; they start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The playlist index moves even when no service is bound. The play intent is sent only when
     * the adapter has an item at trackIndex and a service exists.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to a
            // position in this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // bindPlayerUi sets the title only while titleView is null, so clearing it makes the
            // next bind fetch the new now-playing text.
            titleView = null; // Reset for new title
            // When no connection exists yet, the play intent doubles as the bind intent and
            // onServiceConnected binds the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is disabled
     * unless isPlaybackActive. With a track loaded it takes the duration as max and the current
     * position, and a NO_POSITION (-1) reading shows as 0:00. While playing it schedules
     * progressUpdater one second later. It is called from onStart, the player connection, Playing
     * broadcasts, PLAYLIST_LOADED and playTrackAt.
     */
    private void bindPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != RecyclerView.NO_POSITION)
                        setTotalTime(TimeFormatter.format(max));
                    else
                        setTotalTime("0:00");
                    // Keep updating the position while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached anew on each call. Only user drags seek, and only while
                // this list is the one playing, but the time label follows the drag as long as a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Display the current progress of SeekBar
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The single test for whether the player is working on this screen's list: the service must be
     * bound, a playlist must exist, and the service's playlist must match it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Derives two tints: light for the play, pause, prev and next buttons, title and times, and a
     * dark, inactive one for the shuffle and repeat indicators. A color of -1 means take the
     * active colour from the toolbar theme. If that theme attribute is missing, lightIconColor
     * keeps its current value and dark equals light. updateShuffleIcon and updateRepeatIcon later
     * switch an enabled indicator to the light tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.getStyledAttributes(this, resId));
                lightIconColor = color;
            }
        } else {
            lightIconColor = color;
        }
        darkIconColor = lightIconColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledAttributes(this, resId), lightIconColor);
        }
        // Tint the player controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(lightIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(lightIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView modeIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (modeIcon != null) {
            modeIcon.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            modeIcon.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(lightIconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323674_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the type name and appends the suffix, yielding "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 until onCreate fills it from ColorHelper.getDefaultColor; the share actions pass it to
     * ColorHelper.getAppName for their fallback text.
     */
    int defaultColor = -1;

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background of -1 means no colour came with the swatch, so the controls bar keeps its own
     * background. The foreground goes to applyThemeColors, where -1 again means fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {
        // Apply toolbar/statusbar theme
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarFgColor);
    }

    /**
     * Maps a RingtoneManager type, not a menu group number, to its label for the error toasts. Any
     * other value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSetTypeName(int settingsType) {
        int resId = 0;
        switch (settingsType) {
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
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }
        return getString(resId);
    }

    /**
     * Last step of setting a sound. It checks that external storage is mounted and that the row
     * holds a valid, non-live item, then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. A ringtone is refused when isCellular is false.
     * Every failure ends in a long toast naming the problem.
     */
    private void setRingtoneFor(int trackIndex, int settingsType) {
        String action = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(action)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(settingsType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Call on SetRingtoneService to set it
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getSetTypeName(settingsType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!isCellular() && settingsType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_TYPE", settingsType);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each context-menu item carries the row position as its id and the action as its group,
     * matching onCreateItemContextMenu. For groups 1 to 3, on API level M and later without
     * write-settings access the user is first sent to the system screen; otherwise the
     * storage-permission step runs directly. A group that breaks out without acting still reaches
     * the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentTrack = item.getItemId();
        // Items whose id is NO_POSITION, like unknown groups, are left to the superclass.
        if (currentTrack != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
                            requestSettingsPermission(1, currentTrack);
                        else
                            setRingtoneWithPermission(1, currentTrack);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
                            requestSettingsPermission(2, currentTrack);
                        else
                            setRingtoneWithPermission(2, currentTrack);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings())
                            requestSettingsPermission(3, currentTrack);
                        else
                            setRingtoneWithPermission(3, currentTrack);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the row's now-playing text as plain text through the system
                        // chooser; a missing item or playlist only shows a toast.
                        Intent send_intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrack);
                            String nowPlaying = "";
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorHelper.getAppName(this, defaultColor));
                                }
                                send_intent = new Intent(Intent.ACTION_SEND);
                                send_intent.setType("text/plain");
                                send_intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (send_intent != null) {
                            startActivity(send_intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(currentTrack);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            // Showing the progress dialog starts the fetch: onPrepareDialog reads
                            // pendingItem and picks the fetch task by the item's type.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download the item and play it when ready
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(currentTrack);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY true,
                            // and AudioCacheServiceReceiver plays the row when a broadcast for
                            // that FROM_URI carries AUTOPLAY.
                            if (cacheService != null)
                                cacheService.download(item2.uri, false, true);
                            else {
                                Intent i = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2.uri);
                                i.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download the item without playing it
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(currentTrack);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Same path as group 11, but with AUTOPLAY false, so the finished
                            // download only redraws the rows.
                            if (cacheService != null)
                                cacheService.download(item2.uri, false, false);
                            else {
                                Intent i = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2.uri);
                                i.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel a pending download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound service; without it nothing happens, though
                        // the item is still reported as handled.
                        AudioItem item2 = playlist.getItem(currentTrack);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play and resume both go through playTrackAt, which hands this list to the
                    // service and sends TRACK_INDEX for the row.
                    playTrackAt(currentTrack);
                    // Record analytics event
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause only if this is the current track
                    boolean active = (audioService != null && playlist != null);
                    // Pause and stop act only when this list is the service's and the row is its
                    // current track, so a menu opened on another row does nothing.
                    if (active && playlist.matches(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(currentTrack);
                        if (active) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 17:
                    // Stop only if this is the current track
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.matches(audioService.getPlaylist());
                        if (isActive)
                            isActive = playlist.isCurrentIndex(currentTrack);
                        if (isActive) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 18: {
                        // Restart 0:00
                        boolean progressReset = false;
                        // Restart: for the current track the service seeks to 0 and the cache's
                        // stored progress for the row's URL is set to 0. For any other row only
                        // that stored progress is reset, which needs the cache service. The rows
                        // are redrawn when something was reset.
                        boolean isActive = (audioService != null && playlist != null);
                        if (isActive) {
                            isActive = playlist.matches(audioService.getPlaylist());
                            if (isActive)
                                isActive = playlist.isCurrentIndex(currentTrack);
                            if (isActive) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getUrl(currentTrack), 0);
                                progressReset = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(currentTrack), 0);
                                progressReset = true;
                            }
                        }

                        if (progressReset) {
                            // Update the cached adapter progress bits
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete item from cache, if available
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(currentTrack);
                        if (item2 != null) {
                            // Deleting goes through the bound service or, if it is unbound, a
                            // DELETE intent; AudioCacheServiceReceiver redraws the rows when a
                            // DELETED broadcast arrives.
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                                return true;
                            } else {
                                Intent i = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", item2.uri);
                                startService(i);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * These fields hold the track-info dialog's contents, so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can fill the view from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null from the context-menu request until
     * showTrackInfo or an error, and it is saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * A URI for which shouldRefetchInfo declines a new metadata fetch; it is carried in saved
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialog ids for showDialog and removeDialog, handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True when the list comes through the playlist manager; it decides saving in onStop,
     * reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation without saved state, and it allows at most one automatic start
     * of track 0.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean refreshNeeded;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * This screen's list. onServiceConnected may replace it with the service's own matching
     * object, after which changes to it reach the service directly.
     */
    private Playlist playlist;
    private AsyncLoadTask infoLoaderTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    /**
     * One Toast is reused, so a quick series of mode changes replaces its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The starting value for both tints, kept until applyThemeColors finds colours in the theme or
     * swatch.
     */
    private int lightIconColor = 0xDFFFFFFF;
    private int darkIconColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Binds the AudioService and reconciles the lists. A non-empty service list that matches this
     * screen's replaces it, so both sides share one object. An empty or missing service list is
     * given this screen's. A non-matching list is left with the service. Afterwards the controls
     * and indicator icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; from here on audioService is what
            // every control and broadcast handler checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            bindPlayerUi();

            // Blink the time while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist q = audioService.getPlaylist();
                if (q != null && q.size() != 0) {
                    if (playlist.matches(q)) {
                        // Use the service's playlist
                        playlist = q;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(q);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay of the first track happens at most once per fresh creation, whichever
                // of this callback and refreshList gets there first, and under the same rule.
                if (needsInitialLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrackAt(0);
                    needsInitialLoad = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Negative positions from the adapter are ignored; any other row is played through
     * playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        // Record analytics event
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with group ids that onContextItemSelected switches on, and the row
     * position as every item's id. Only valid rows get a menu. A null item still gets the sound,
     * share, play and, when allowed, restart entries, but no info or download entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Build menu for selected track
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);


            // The ringtone entry needs telephony, the same rule setRingtoneFor enforces with a
            // toast.
            if (ringtoneEnabled && isCellular())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // Each is offered when its handler would act: 11 download and play, 12 download, 13
            // cancel, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete download.
            boolean current = isPlaybackActive() && playlist.isCurrentIndex(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null && cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            if (current && audioService.isPaused())
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            // current needs this list to be the service's and the row to be its current index, so
            // pause and stop appear only on the playing row.
            if (current) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Restart is offered for other rows only when both services are bound, since group 18
            // needs both to reset their stored progress.
            if (current || (audioService != null && cacheService != null))
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            if (item != null && cacheService != null && cacheService.isCached(item.uri))
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Publishes playlist as the manager's current playlist, then asks the manager service to write
     * it to this screen's file. The static hand-off has to come before startService so the service
     * finds the list; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        // Save the current playlist just in case we need it later
        Intent i = new Intent("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.SAVE", null,
                this, Audio323674_PlaylistManager.class);
        i.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323674_playlist.json");
        Audio323674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen (request 50). If access was granted, the
     * pending sound request continues to the storage-permission step; otherwise it is dropped. The
     * grant is checked with canWriteSettings rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Handle the authorization status
            if (canWriteSettings()) {
                // Go ahead and do the set
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
            } else {
                // You are not authorized to write system settings
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) Audio323674.this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API level M writing system settings needs no separate grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * First step of setting a sound on API level M and later. It remembers the request, and after
     * the user confirms it opens the system write-settings screen for this package;
     * onActivityResult resumes the request under REQUEST_CODE_WRITE_SETTINGS. Cancel drops the
     * request.
     */
    private void requestSettingsPermission(int type, int currentTrack) {
        pendingRequestCode = type;
        pendingItemId = currentTrack;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev594165.app804156"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Saves the scroll row and playback position each time the screen loses the foreground, so
     * refreshList can restore the row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Track last seen track and play position
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch so its listener does not open dialogs on a destroyed
     * activity, and drops the service reference kept since binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int
            REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The sound request waiting on a dialog or permission result: the menu group (1 to 3) and the
     * row, with -1 meaning nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Finishes the storage-permission step. Request codes 1 to 3 are the menu groups mapped to
     * RingtoneManager types, and the row comes from pendingItemId. A refusal or an empty result
     * sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On return from the background a manager-backed list is refreshed: an EXPANDED status expands
     * it again and a SAVED status reloads the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the playlist if needed
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio323674_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24); // Maximum age = 24 hours  (24 hours * 60 mins * 60 secs * 1000 millisecs)
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending info item, lastBadHtml, the track-info fields and
     * scroll offset, the spinner and refresh flags, whether the list is manager-backed, and the
     * title text. The scroll offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save scroll position for restore
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private PlaylistCacheTask cacheTask;

    /**
     * Binds the player and cache services once per start and registers four receivers, each
     * skipped if it is already registered; onStop reverses all of it. bindPlayerUi runs at once
     * with whatever service reference is held, and again when the connection completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev594165.app804156.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE is sent as 0, as the play button also does.
            intent.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same pass. cacheConn sets cacheBound when it
            // connects, which tells onStop to unbind.
            bindService(new Intent(this, AudioCacheService.class), cacheConn, Context.BIND_AUTO_CREATE);
        }
        // Register audio service callback receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        // Register audio set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Register cache service receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        bindPlayerUi();
    }

    /**
     * Background pass that brings the cache service's records in line with this screen's list and
     * the player's state. doInBackground runs off the main thread and reads the activity's fields
     * through activity, which startCacheTask sets before execute. It returns whether any record
     * changed, and onPostExecute redraws the rows only then. Nothing happens without both a
     * playlist and a bound cache service.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio323674 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Update the cache status of every item in the playlist
            boolean modified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // cacheAlways decides whether a record marked cached may stay available;
                // cachePlaylist decides whether queued items are downloaded now.
                boolean cacheAlways = CachePreferences.isCacheEnabled();
                boolean cachePlaylist = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSyncedPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Flag current track as PLAYING or PAUSED
                    AudioItem currentItem = (isSyncedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Check if we need to cache file
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a replaced or stopped scan ends
                    // within one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        // currentItem is AudioItem.empty() when the service plays another playlist,
                        // so no item in this list counts as current.
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            // A record marked cached stays available only when caching is enabled
                            // and its file still exists at getFilePath; otherwise it is marked
                            // unavailable. Example: caching switched off since the download means
                            // the record is marked unavailable even though the file is still
                            // there.
                            if (ci.cached) {
                                // Item was available, but download was deleted since last run
                                boolean recheckCache = (cacheAlways && uri != null
                                        && uri.length() > 0 && activity.cacheService != null
                                        && new File(activity.cacheService.getFilePath(uri)).exists());

                                if (!recheckCache) {
                                    // Mark the cache item as unavailable
                                    activity.cacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                            }

                            CacheItem.Status stat = ci.status;
                            // Queued items are downloaded when auto-download is on, except live
                            // streams and items that are not cacheable.
                            if (cachePlaylist && stat == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri, false, false);
                            } else if ((stat == CacheItem.Status.PLAYING
                                    || stat == CacheItem.Status.STREAMING)) {
                                // A record that claims PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current item on this same list.
                                if (!isSyncedPlaylist || !isCurrentItem) {
                                    // Doesn't match playing track, but says is playing (error?)
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current item then gets STREAMING or PLAYING while the service plays,
                        // or PAUSED while it is paused; a stopped service leaves its record as it
                        // is.
                        if (isSyncedPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // The same as above, without cache playing status
                    // Check if we need to cache file
                    int count = activity.playlist.size();
                    // Without a player only the availability rule runs; statuses are neither reset
                    // nor set.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            if (ci.cached) {
                                // Item was available, but download was deleted since last run
                                boolean recheckCache = (cacheAlways && uri != null
                                        && uri.length() > 0 && activity.cacheService != null
                                        && new File(activity.cacheService.getFilePath(uri)).exists());

                                if (!recheckCache) {
                                    // Mark the cache item as unavailable
                                    activity.cacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        /**
         * The result is the Boolean from doInBackground, and the rows are redrawn only when a
         * record changed and the scan was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Update the Adapter on main thread
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Undoes onStart. It saves a manager-backed list unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds both services and unregisters the receivers. It
     * also clears the cached title and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist just in case we need it later
        if (playlistExpandable && !Audio323674_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cleanup in-flight tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // It unbinds also when only a bind request is outstanding, covering binds made in onStart
        // or playTrackAt.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConn);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear stale cached references
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides where the list comes from. Saved state restores the info
     * dialog fields, title and menu flags. When the playlist manager is idle, a manager-backed
     * list is loaded from file; otherwise the list is built from the resource arrays at once. When
     * the manager is busy, its pending broadcast supplies the list and only the flags are set
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio323674_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id from its own layout file rather than an
            // id assigned by the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = ColorHelper.getDefaultColor(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a fetch was in progress; onPrepareDialog restarts it
            // when the platform re-creates the managed progress dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsInitialLoad = (savedInstanceState == null);

        if (!Audio323674_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323674_track_types,
                    R.array.Audio323674_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start loads with a maximum age of 86400000 ms (24 × 60 × 60 ×
                // 1000); while the info dialog is showing or a fetch is pending, the age passed is
                // 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio323674/playlist_804156_594165_323674";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio323674_track_files,
                        R.array.Audio323674_track_titles,
                        R.array.Audio323674_track_descriptions,
                        R.array.Audio323674_track_types);
                filled.origin = Playlist.Origin.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast will deliver the list, so a fresh creation
            // only works out whether the list is manager-backed and whether to show the spinner.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio323674_track_types,
                        R.array.Audio323674_track_files);
            if (Audio323674_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 takes the icon tints from the toolbar theme; onToolbarSwatchReady may apply other
        // colours later.
        applyThemeColors(-1);
    }

    /**
     * Keeps the share action always visible when enabled. The refresh item is kept only for
     * manager-backed lists, and a spinner requested before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Example:
     * ONE_TRACK checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set status checkbox on menu options on first load
        MenuItem smi = menu.findItem(R.id.shuffle_mode);
        if (smi != null) {
            SubMenu sm = smi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem mi = sm.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        smi = menu.findItem(R.id.repeat_mode);
        if (smi != null) {
            SubMenu sm = smi.getSubMenu();
            if (sm != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem mi = sm.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat changes need a playlist, but shuffle changes do not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes straight to the service and reports the item handled even when no service
            // is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            // Saves the scroll row first, then rebuilds the list from resources with the spinner
            // running.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                // Record analytics event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text, skipping the no-track placeholder, and adds
            // a remote item's URI. Without a loaded track it uses the list's current item, and the
            // app name is the last resort. Example: text "Song" with remote URI "u" gives the
            // listening_to text for "Song", a space, then "u".
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        // Add web URI
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                }
                Intent send_intent = new Intent(Intent.ACTION_SEND);
                send_intent.setType("text/plain");
                send_intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send_intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the player-bar buttons. Play hands this list to the service and starts the current
     * index (0 without a list). Prev and next go through the service while it is working on this
     * list; otherwise they only move the list's index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // Record analytics event
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();

                    // Redraw playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Redraw playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog. Closing the
     * info dialog with OK or back clears showingTrackInfo, so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg;
                dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task and forgets the item, so
                // nothing is left pending or saved for a restart.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel fetching track info
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills the title, or the no-title text, and shows each of artist, album,
     * year, network info and description with its heading and rule line only when non-empty. For
     * the progress dialog, starts the fetch for pendingItem: stream metadata for live streams,
     * tags from an asset file or from the remote URI otherwise. The listeners end in showTrackInfo
     * or a no-info toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set common title, which could come from item info OR Shoutcast stream
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // Artist
                        View labelView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (valueView != null) {
                                valueView.setText(trackInfoArtist);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (valueView != null)
                                valueView.setVisibility(View.GONE);
                        }

                        // Album
                        labelView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (valueView != null) {
                                valueView.setText(trackInfoAlbum);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (valueView != null)
                                valueView.setVisibility(View.GONE);
                        }

                        // Year
                        labelView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (valueView != null) {
                                valueView.setText(trackInfoYear);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (valueView != null)
                                valueView.setVisibility(View.GONE);
                        }

                        // Network/Shoutcast Info
                        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (valueView != null) {
                                valueView.setText(trackInfoShoutcast);
                                valueView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (valueView != null)
                                valueView.setVisibility(View.GONE);
                        }

                        // Description
                        labelView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (valueView != null) {
                                valueView.setText(trackInfoDescription);
                                valueView.setVisibility(View.VISIBLE);
                                // Restore scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's layout
                                    // pass, when the description has its height and the restored
                                    // offset can be reached.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (valueView != null)
                                valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml is not fetched again; the dialog then shows
                        // only what the item itself holds.
                        final boolean refetching = shouldRefetchInfo(item.uri);
                        if (refetching) {
                            // Fetch the stream metadata
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new OnShoutcastInfoListener() {
                                public void onShoutcastInfo(final StreamMetadata md) {
                                    showTrackInfo(item, md);
                                }
                            });
                            infoLoader = task;
                            task.execute(item.uri);
                        } else {
                            // Show what is known
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {
                        final boolean isAsset = item.isAsset();

                        // Start a fetch to show the info
                        pendingItem = item;
                        OnAudioInfoListener listener = new OnAudioInfoListener() {
                            public void onAudioInfo(Object o) {
                                if (o instanceof Exception) { OnError(); return; } // the tags could not be read
                                showTrackInfo(item, StreamMetadata.empty());
                            }

                            public void OnError() {
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog goes too, or it stays up behind the toast
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio323674.this,
                                                    R.string.track_has_no_info, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set. Example: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (isAsset) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoLoader = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                try {
                                    AssetFileDescriptor afd = getAssets().openFd(uri);
                                    task.execute(afd);
                                } catch (IOException e) {
                                    throw e;
                                }
                            } catch (IOException e) {
                                // A missing or unreadable asset clears the fetch state, removes
                                // the progress dialog and shows the no-info toast.
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio323674.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Read the metadata of the remote item
                            ItemMetadataTask task = new ItemMetadataTask(listener);
                            infoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio323674.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true for anything else.
     */
    private boolean shouldRefetchInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Binds the cache service, passes it this screen's cache file name (the name
     * AudioCacheServiceReceiver watches for in LOADED broadcasts) and starts a cache scan now that
     * records can be read.
     */
    private ServiceConnection cacheConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio323674_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoaderTask = null;
        }
    };

    /**
     * Each run flips the elapsed time between visible and invisible; BlinkHelper runs it between
     * start and stop. Callers that stop it set the view visible again, since a stop can land on
     * the invisible phase.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time visibility
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the thread that builds it, so work posted from fetch listeners
     * runs there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1; // Save last screen rotation status

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so it ends on pause or stop; bindPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Auto-restart the watcher
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
