/*
 * Shows a fixed track list, built from string-array resources, in a RecyclerView. Playback runs
 * through a bound AudioService and downloads through a bound AudioCacheService, while the shuffle
 * and repeat choices live in a shared-preferences file. onCreate either builds the list straight
 * from the resources or asks Audio323675_PlaylistManager to load or expand it. The manager's
 * broadcasts then deliver the list, which is synced to the service and shown by refreshAdapter.
 * onStart binds the services and registers four receivers, and onStop unbinds, unregisters and
 * saves the list. Commands leave as service intents built from the service's own action strings,
 * and state comes back as broadcasts that redraw the seek bar, title, buttons and rows.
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
 * The class is its own click listener for the player buttons, and it is the row-click and
 * context-menu listener for PlaylistAdapter. refreshAdapter passes this instance in both roles, so
 * a row tap ends in onItemClick and a long press ends in onCreateItemContextMenu.
 */
public class Audio323675 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Both tints start as a translucent white and are replaced in onCreate by applyThemeColor.
     * primaryColor marks active controls and a shuffle or repeat mode that is on, and
     * secondaryColor marks a mode that is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called. onStart checks both so a pending bind is not repeated, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * These four flags decide which long-press entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Nothing in this class sets them to false.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * -1 marks the colour as not yet read. onCreate fills it from ColorHelper, and both share
     * fallbacks pass it to ColorHelper.getAppName.
     */
    int defaultColor = -1;
    /**
     * Created with the activity, so its posts run on the main thread. Track-info callbacks use it
     * to remove and show dialogs there.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Only one sync task is kept at a time. startCacheSyncTask cancels the old one before starting
     * another, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;

    /**
     * Holds the last text given to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private boolean retaining;
    /**
     * True only when onCreate ran without saved state. It is cleared by the first of
     * onServiceConnected and refreshAdapter to see both a service and a list.
     */
    private boolean initialSetup;

    /**
     * The list on screen. It is null until it is built from resources or delivered by the playlist
     * manager, and it may be replaced by the service's own instance when the two match.
     */
    private Playlist playlist;
    private AsyncLoadTask loadTask;
    /**
     * Records that the refresh progress view was asked for before the menu item existed, so
     * onCreateOptionsMenu can expand it later. needRefresh keeps the refresh item in the menu and
     * is set only for an expandable playlist.
     */
    private boolean startProgress;
    private boolean needRefresh;
    /**
     * Null whenever the menu has no refresh entry. showRefreshItem and hideRefreshItem both test
     * it.
     */
    private MenuItem refreshItem;
    private boolean playlistExpandable;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean flag = true;

    /**
     * Codes 1 to 3 do double duty: they are the pending action kept in pendingType and the request
     * code given to requestPermissions. onRequestPermissionsResult can therefore map the code
     * straight back to a ringtone type.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending choice.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * showMessage reuses this one Toast, so a new shuffle or repeat message replaces the text of
     * the one already on screen.
     */
    private Toast toast = null;
    private int toolbarColor;

    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and sets the field back to null, so each start after a stop registers it
     * exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound in the same block as the audio service. Its bind is therefore
        // skipped whenever the audio service is already bound or still binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 travel on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent i = new Intent("net.mivorio.dev594165.app804156.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts. Every filter in this method also adds the DEFAULT category.
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev594165.app804156.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // On a fresh start this runs before the service connects, which leaves the seek bar
        // disabled. onServiceConnected calls it again once audioService is set.
        updatePlayerUi();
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
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on return. If the manager last finished an
        // expansion, the list is expanded again; if it last saved, the saved file is reloaded with
        // a maximum age of 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio323675_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323675_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // The shuffle submenu has two radio items, and any stored mode other than
                // SEQUENTIAL checks the "on" item.
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = modeMenu.findItem(menuId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // OFF is the starting choice, and it also covers any mode the switch does not
                // list.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = modeMenu.findItem(menuId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is true in this class, so the share entry is pinned to the toolbar with
        // its icon. The else branch would remove the entry.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. If an expansion started before
        // this menu was built, startProgress is still set, and showRefreshItem now expands the
        // item and clears the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is chosen in order of preference. First comes the service's
                // now-playing text plus the item's uri when the item is remote, then the list's
                // current item through buildNowPlayingText, and last a generic line with the app
                // name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(currentItem);
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            // The repeat items need a list. The shuffle items apply without one, and they leave
            // handled false, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Saving the scroll row first lets refreshAdapter scroll back to the same row when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Only a toast is shown; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // The stop request reaches the service as an intent carrying the service's own
                // stop action. The item counts as handled even when there is no service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled ids reach the superclass, and that includes both shuffle items.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // While a track-info lookup is pending, its item is saved. onCreate then sees that a
        // lookup was under way and passes a maximum age of 0 instead of one day.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // These keys must match the reads in onCreate; renaming one on only one side loses that
        // value on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // A grant runs the chosen action on the row kept in pendingIndex; a denial does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result: granted, denied or unrelated.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the chain resumes at the storage permission
        // step if access is now allowed and a choice is still pending. Otherwise the choice is
        // dropped. The result code is not checked; only canWriteSettings decides.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestSetAs(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row so that refreshAdapter can return the list to it.
        savePosition();

        // Set by onRetainCustomNonConfigurationInstance and cleared on each pause.
        retaining = false;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, as with an empty list. That case is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            // These values go to this activity's private preferences from getPreferences. That
            // file is separate from the named settings file holding the shuffle and repeat modes.
            // commit writes synchronously.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is still saving or expanding, so two writes to
            // the same JSON file do not overlap.
            if (!Audio323675_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads the activity's services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checking serviceBinding as well covers a bind that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache connection is unbound only after it has connected, because cacheBound is set
        // in its onServiceConnected.
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Nulling these views makes updatePlayerUi and setTrackTitle look them up again on the
        // next start. updatePlayerUi writes the service's title only while titleView is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress view and clears startProgress, so the next menu build
        // does not expand it.
        hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef, and the bound flag is set only
            // once that reference is stored.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            AudioService.PlaybackState state = audioService.getState();

            // A paused player makes the current time blink as soon as the connection is made.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The lists are reconciled in three cases. A service with no list, or an empty
                // one, takes this screen's list without auto-play. A service whose list matches
                // keeps its own instance, and the activity and adapter switch to it, so both sides
                // share one current index and order. A service playing some other list is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist; // keep same copy

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only a fresh start (no saved state) auto-plays track 0, and only once.
                // refreshAdapter clears the same flag, so whichever of the two first sees both a
                // service and a list does the auto-play, under the same rule.
                if (initialSetup) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialSetup = false;
                }
            }

            // Icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops. audioService keeps its last value until onDestroy, and
            // onStop still unbinds, as serviceBinding stays set.
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart for the set-ringtone result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev594165.app804156.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * -1 means no pending choice. pendingType holds one of the request codes 1 to 3, and
     * pendingIndex holds the row; both survive the write-settings screen, the rationale dialog and
     * the permission result.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this list before the play intent, so it plays from this
                    // list's current index. 0 is sent when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);

                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the list's current index moves and the rows are redrawn, and nothing plays.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast for each step.
                switch (mode) {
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
        }
    }

    /**
     * The info dialog's scroll offset. It is saved and restored across recreation, and reset to 0
     * for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog. fillTrackInfo sets these fields, and onPrepareDialog shows each one
     * only when it is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a lookup is pending. onPrepareDialog reads it to start the lookup, and
     * showTrackInfo clears it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the info dialog is open. It is set just before showDialog and cleared by the
     * dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * A live-stream uri equal to this value skips the network metadata fetch, and the dialog then
     * shows the item without stream details.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs: this method builds each id once and the activity keeps the dialog, while
     * onPrepareDialog refills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int choice) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the lookup task and removes the dialog. The next showDialog
                // then builds a fresh dialog, whose prepare step starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section has a heading, a divider line and a text view. All three are shown
        // for a non-empty value and set to GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // before layout, the content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the lookup. The item is captured in a
            // final local so that each callback shows that item even if trackInfoItem changes.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live-stream uri that differs from lastBadHtml gets a MetadataFetchTask, whose
                // result feeds showTrackInfo. An equal uri is shown at once with empty stream
                // metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        OnShoutcastInfoListener listener = new OnShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // For other items, the listener ignores the metadata it receives and passes
                    // empty stream metadata. The dialog therefore shows only the item's title and
                    // description.
                    OnAudioInfoListener listener = new OnAudioInfoListener() {
                        @Override
                        public void onAudioInfo(Object metadata) {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };

                    // Bundled items are opened from the app's assets, with a non-empty list folder
                    // as prefix. For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ItemMetadataTask metadataTask = new ItemMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // When there is no item to look up, as when the dialog is restored after its
                // lookup was cleared, the dialog is removed on a later turn instead of staying
                // open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, as showTrackInfo does first.
     */
    void cleanupCachedInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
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

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup state is cleared at once. The dialog swap is posted to the handler, so it
        // runs on the main thread whichever thread delivered the callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Stream details are added only for real metadata, not for the shared empty instance,
        // which is compared by identity. For example, item title "News" and song "Live Hour" give
        // "News", two line separators, then "Live Hour". The status line reads online for a
        // nonzero status and is followed by listener, peak, maximum and bitrate lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied, so those sections of the dialog stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so it never starts a fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings grant does not exist, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(int type, int audioItemIndex) {
        // The choice is stored first so that onActivityResult can resume it after the settings
        // screen.
        pendingType = type;
        pendingIndex = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system screen is opened for this app's package, and its result
                        // returns with code 50.
                        intent.setData(Uri.parse("package:net.mivorio.dev594165.app804156"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private void requestSetAs(int type, int audioItemIndex) {
        pendingType = type;
        pendingIndex = audioItemIndex;
        // With storage permission granted, the action runs at once and the pending choice is
        // cleared.
        boolean hasWritePerm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePerm) {
            // When Android says a rationale should be shown, a confirm dialog comes first, and OK
            // requests the permission with pendingType as the code. pendingType holds the same
            // value as type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio323675.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type other than 1 to 3 does nothing here.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAs(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAs(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAs(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void setAs(int index, int type) {
        // The guards run in order: external storage must be mounted, a list must exist, the index
        // must be valid, the item must not be a live stream, and a ringtone needs a phone. Each
        // failure shows a toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the list's folder and the
                    // RingtoneManager type. It reports back through the broadcasts
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel. Callers switch on which, so BUTTON_NEGATIVE
        // clears the pending choice.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu puts the row index in the item id and the action in the group
        // id. -1 is not a row, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Every listed group ends by returning true, even when a guard stopped it. Only an unknown
        // group reaches the superclass.
        switch (item.getGroupId()) {
            case 1: // set as ringtone
                if (canSetRingtone) {
                    // Without write-settings access, the choice goes through the settings screen
                    // first; with it, the choice goes straight to the storage permission step.
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case 2: // set as notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                    }
                    return true;
                }
                break;

            case 3: // set as alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetAs(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, index);
                    }
                    return true;
                }
                break;

            case 4: // share
                if (canShare) {
                    Intent shareIntent = null;
                    // Sharing a row uses buildNowPlayingText for that item, with the app-name line
                    // as fallback.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean startNullLookup = audioItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Only cacheable, non-stream items are downloaded. With a bound cache service the call
            // is direct. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service, and
            // the cache receiver plays the row when a broadcast carries that flag.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // A download can be stopped only through a bound cache service.
            case 13: // stop download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Deleting uses the bound service when there is one, and otherwise a DELETE intent.
            case 19: // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // For the row the service is on, reset seeks the player to 0 and clears the
                    // stored progress. For other rows only the cache service's stored progress is
                    // cleared, so without that service nothing happens and the break leads to the
                    // final return true.
                    boolean usingItem = playlist.matches(audioService.getPlaylist());
                    if (usingItem && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        needsRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            needsRefresh = true;
                        }
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;

            // Pause and stop act only on the row that is the service's current track in this list.
            case 16: // pause
                if (audioService != null) {
                    if (playlist != null) {
                        boolean usingItem = playlist.matches(audioService.getPlaylist());
                        if (usingItem && playlist.isCurrentIndex(index)) {
                            usingItem = true;
                        } else {
                            usingItem = false;
                        }

                        if (usingItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                }
                break;

            // Play and resume both go through playTrack, which starts the service on that row.
            case 14: // play
            case 15: // resume
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 17: // stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean usingItem = playlist.matches(audioService.getPlaylist());
                        if (usingItem && playlist.isCurrentIndex(index)) {
                            usingItem = true;
                        } else {
                            usingItem = false;
                        }

                        if (usingItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION, is ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Items are added only for a valid row. The group id names the action, and the item id
        // carries the index that onContextItemSelected reads back.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone needs a phone; hasPhone treats a missing TelephonyManager as a phone.
                if (canSetRingtone && hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (canSetNotification) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarm) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // Each is offered when its handler would act: 11 download and play, 12 download,
                // 13 stop download, 14 play, 15 resume, 16 pause, 17 stop, 18 reset progress, 19
                // delete file.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (audioItem != null && cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }

                menu.add(14, index, 0, R.string.audio_context_menu_play);
                // current is true only when isPlayingPlaylist found a service, so audioService is
                // non-null here.
                if (current && audioService.isPaused()) {
                    menu.add(15, index, 0, R.string.audio_context_menu_resume);
                }
                if (current) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Reset is offered when the row is current or when both services are bound,
                // matching the handler's two branches.
                if (current || (audioService != null && cacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
                if (audioItem != null && cacheService != null && cacheService.isCached(audioItem.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the superclass's delayed work, the ad is loaded into the content layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is asked to queue a save of this screen's cache file. A sync pass
            // then checks the list's cached records against the files on disk.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio323675_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference; only the bound flag and loadTask are reset.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)",
     * and a remote item adds a space and its uri. With no title the uri alone is used; with
     * neither, the format gets an empty string. The result is always passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += audioItem.artist;
                        if (hasAlbum) title += ", " + audioItem.album;
                        if (hasYear) title += ", " + audioItem.year;
                    } else if (hasAlbum) {
                        title += audioItem.album;
                        if (hasYear) title += ", " + audioItem.year;
                    } else if (hasYear) {
                        title += audioItem.year;
                    }

                    title += ')';
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += audioItem.uri;
                }

                nowPlaying = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private SharedPreferences getSettings() {
        // A named file shared by every instance of this screen. It holds REPEAT_MODE and
        // PLAYLIST_MODE, apart from the getPreferences file used for the scroll row.
        return getSharedPreferences("net.mivorio.dev594165.app804156.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            // The stored name is parsed with valueOf, which throws IllegalArgumentException for a
            // name not in the enum. With nothing stored, OFF is used. The fallbacks below run only
            // if no preferences object came back.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter = secondaryColor;
            int imageId = R.drawable.ic_repeat_black_24dp;
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // primaryColor. OFF uses the plain icon in secondaryColor.
            switch (mode) {
                case ONE_TRACK:
                    imageId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;

                case OFF:
                default:
                    imageId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = secondaryColor;
                    break;
            }
            repeatIndicator.setImageDrawable(getResources().getDrawable(imageId));
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local list, the icon and the settings file, in that
        // order. The toast shows only when a message was given, and menu items pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter = secondaryColor;
            // With shuffle on, the current drawable is kept and tinted primary. With it off, the
            // drawable is reset and tinted secondary.
            switch (mode) {
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reorders the local list. The service's list is reshuffled only
            // when its order differs from the local list, so a shared instance already shuffled
            // above is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        boolean shuffleAudioService = audioService != null;
        if (shuffleAudioService) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!audioPlaylist.hasSameOrder(playlist)) {
                            audioPlaylist.shuffle();
                        }
                    } else {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call, since onStop nulls it.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            // The controls are live only when the service plays this screen's list. Otherwise the
            // seek bar is disabled and the buttons are left as they are.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int playerPosition = audioService.getPosition();
                    String currentTimeText = "";
                    // A position of -1 means none: the bar is set to 0 and "0:00" is shown. The
                    // total time follows the same rule with the duration.
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        currentTimeText = TimeFormatter.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    playerPosition = audioService.getDuration();
                    currentTimeText = "0:00";
                    if (playerPosition != -1) {
                        currentTimeText = TimeFormatter.format(playerPosition);
                    }
                    setTotalTimeText(currentTimeText);

                    // While playing, progressRunnable is scheduled one second out, and it
                    // reschedules itself every second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list.
                        // The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause shows only when the player is playing and the list is this one; in every other
        // case play shows. Exactly one of the two buttons is visible whenever both exist.
        boolean displayIsPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable stops rescheduling once the service is not playing, and also when
            // onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time between visible and invisible. blinkHelper runs it
            // while paused, and stopBlinking leaves the time visible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // stops blinking the current time and leaves it visible
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service plays another list, errors included.
            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows play and starts blinking. Playing redraws the player, which
                    // also restarts the one-second ticks. Stopped resets the bar and the time.
                    // Preparing shows the new title and zeroes the time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;

                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        setPlayPauseVisible(false);
                        stopBlinking();

                        // When stopped, any title other than the no_track placeholder is cleared;
                        // the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after each state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev594165.app804156.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the title currently shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev594165.app804156.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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
                // Only a load of this screen's own cache file triggers a sync pass.
                if ("Audio323675_cache.dat".equals(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME"))) {
                    startCacheSyncTask();
                }
                return;
            }

            // The broadcast's uri is matched to a row, giving -1 when the list is missing or holds
            // no such uri.
            int index = (playlist != null)
                    ? playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI")) : -1;
            if (index != -1 && intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false)) {
                playTrack(index);
            }

            // ALREADY_IN_CACHE changes nothing stored, so the rows are redrawn for every other
            // action only.
            if (!"net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text, and its text is replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * doInBackground runs on a background thread and reads the activity's playlist and services
     * through the activity field, which startCacheSyncTask sets before execute. It checks
     * isCancelled at the start of each row and returns whether any cache record changed.
     * onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio323675 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isPlayingCurrentPlaylist = false;
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With an audio service, each row goes through three checks: whether its cached
                // file is still on disk, what its queued or playing status should be, and whether
                // it is the service's current track.
                if (activity.audioService != null) {
                    isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, isPlayingCurrentPlaylist is false, so
                    // the status updates at the end of the loop skip every row.
                    AudioItem currentAudioItem = (isPlayingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;

                        AudioItem playlistAudioItem = activity.playlist.getItem(i);
                        if (playlistAudioItem == null) continue;

                        String url = playlistAudioItem.uri;
                        boolean isCurrentItem = playlistAudioItem.matches(currentAudioItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean isAvailable = false;
                                // The file on disk is checked only when caching is enabled.
                                // When it is off, isAvailable stays false, and every entry marked
                                // available is marked unavailable.
                                if (cacheEnabled) {
                                    isAvailable = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                }

                                if (!isAvailable) {
                                    activity.cacheService.setAvailable(url, false);
                                    dataChanged = true;
                                }
                            }

                            CacheItem.Status status = cacheItem.status;
                            // A queued record is downloaded only when auto-download is on and the
                            // item is cacheable and not a live stream. A record marked PLAYING or
                            // STREAMING that is not the service's current row in this list is
                            // reset to STOPPED.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (playlistAudioItem.isCacheable() && !playlistAudioItem.type.isLiveStream()) {
                                    activity.cacheService.download(playlistAudioItem.uri, false, false);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; a stopped player leaves it as it is. Each of these
                        // counts as a change, so the rows are redrawn afterwards.
                        if (isPlayingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the availability of cached files is checked.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;

                        AudioItem playlistAudioItem = activity.playlist.getItem(i);
                        if (playlistAudioItem == null) continue;

                        String url = playlistAudioItem.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean isAvailable = false;
                                if (cacheEnabled) {
                                    isAvailable = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                }

                                if (!isAvailable) {
                                    activity.cacheService.setAvailable(url, false);
                                    dataChanged = true;
                                }
                            }
                        }

                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // A cancelled task skips the redraw; the task that replaced it does its own.
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // rebuildPlaylist is computed before playlist is replaced, so it compares the
                // service's list with the old one. When it is true, the service later gets the new
                // list directly.
                boolean rebuildPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio323675_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is synced to the service, shown,
                    // saved again and, if rebuildPlaylist is set, handed over. The player is then
                    // redrawn and blinks if paused.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (rebuildPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, except the save, since the expand request already
                // asked the manager to save.
                boolean rebuildPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio323675_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (rebuildPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The progress view collapses once the expansion has arrived.
                hideRefreshItem();
            } else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf. Only an expansion error changes the
                // screen, by collapsing the progress view.
                String statusText = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.empty();
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one. If the service holds a different list that does
                // not match, the method returns and the service keeps that list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's current index is unset, or its item is not the
                    // service's current item, the current item is found in the new list, first as
                    // the same item and then by uri. An index still at -1 leaves the new list's
                    // position alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list. A service with no list skips all
                // of this and just receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so it survives recreation and
        // guides the stopped-state checks.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index is set first, and then the row is fetched from the adapter.
            // Nothing plays without a service, or when the adapter has no item at that index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", index);

                startService(i);

                // Nulling titleView makes the next updatePlayerUi write the new title.
                titleView = null;

                // If the connection has dropped, the play intent is reused to bind again, and
                // onServiceConnected redraws the player. Otherwise the player is redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are valid; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean hasPhone() {
        TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE means there is
        // none.
        return service == null || (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlayingPlaylist() {
        // The guard behind most player actions: it is true only when a service is connected, a
        // list exists, and the service's list matches it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323675_PlaylistManager.class);

        // A playlist with this screen's name, modes and owner goes into the manager's loaded slot,
        // and the track resource arrays travel as extras. The manager expands them and, as
        // SAVE_AFTER_EXPANDING is true, is asked to write Audio323675_playlist.json.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio323675/playlist_804156_594165_323675";
        expander.origin = Playlist.Origin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio323675_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323675_track_files);
        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323675_track_titles);
        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323675_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323675_track_types);
        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323675_playlist.json");
        expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The progress view shows at once, or, if the menu does not exist yet, when the menu is
        // built.
        showRefreshItem();
    }

    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.LOAD", null, this, Audio323675_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323675_playlist.json");
        // The age limit goes to the manager. The receiver answers PLAYLIST_NOT_LOADED with an
        // expansion and PLAYLIST_LOADED by adopting the list.
        loadIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void showRefreshItem() {
        // Without a menu item, only the request is remembered, and onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.SAVE", null, this, Audio323675_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", "Audio323675_playlist.json");
        // The current list goes into the manager's static slot before the SAVE intent, because the
        // intent carries only the file name.
        Audio323675_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as the row-click and context-menu
        // listener; later calls only swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323675));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePosition stored, or to row 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (initialSetup) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }

                initialSetup = false;
            }
        }

        // Every refresh ends with a cache sync pass, which brings the rows' cache states up to
        // date.
        startCacheSyncTask();
    }

    /**
     * Replaces a running CacheSyncTask with a new one, which redraws the list if it changes a
     * cache record.
     */
    private void startCacheSyncTask() {
        // cancel(true) may interrupt the running pass. The new task gets its activity before
        // execute, since doInBackground reads it at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio323675_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout. If inflation
            // returns no view, the stub is hidden.
            stub.setInflatedId(ViewStub.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorHelper.getDefaultColor(this);
        }

        // Records whether a lookup was pending when the activity was recreated.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again before any service reports.
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        initialSetup = savedInstanceState == null;
        // If the manager is not already busy for this screen, the list is started here. An
        // expandable list is loaded from its saved file, with a one-day age limit unless an info
        // dialog is showing or was being fetched, in which case 0 is passed. A fixed list is built
        // straight from the resource arrays and shown.
        if (!Audio323675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio323675_track_types, R.array.Audio323675_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean blockingAllowed = !(showingTrackInfo || gettingTrackInfo);
                long maxAge = (blockingAllowed) ? 86400000L : 0;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio323675/playlist_804156_594165_323675";

                expander = expander.fromResources(this, R.array.Audio323675_track_files, R.array.Audio323675_track_titles, R.array.Audio323675_track_descriptions, R.array.Audio323675_track_types);
                expander.origin = Playlist.Origin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A fresh instance with a busy manager computes the flags here, while a restored one
            // keeps its saved flags. The result arrives through the receiver registered in
            // onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio323675_track_types, R.array.Audio323675_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio323675_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to read its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The info lookup task is cancelled and the service reference dropped; unbinding has
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    private void applyThemeColor(int themeColor) {
        // -1 means the active colour is read from the toolbar theme attribute, and a missing theme
        // (resource id 0) keeps the current primaryColor. secondaryColor starts equal to primary
        // and becomes the theme's inactive colour, derived from primary, when a theme exists.
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.getStyledAttributes(this, themeRes));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledAttributes(this, themeRes), primaryColor);
        }

        // Play, pause, the title, both times and prev/next take primaryColor. Shuffle and repeat
        // take secondaryColor until updateShuffleIcon and updateRepeatIcon set them by mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means none; any other swatch colours the controls bar. The theme colour
        // is applied either way, and -1 there again means it is read from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining stays true until the next onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
