/*
 * Shows one audio playlist as a list with playback buttons, a seek bar, shuffle and repeat
 * indicators, a per-row context menu and a track info dialog. onStart binds AudioService for
 * playback and AudioCacheService for downloads and registers four receivers. onStop undoes both,
 * and broadcasts from those services and from Audio323676_PlaylistManager keep the views in step.
 * The playlist is built from resource arrays in onCreate or, when expandable, taken from the
 * manager's static slot after a load or expand broadcast. playTrack and applyPlaylist hand it to
 * the service, and TrackCacheSyncTask matches cache records to playback state off the main thread.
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

@SuppressWarnings("ConstantConditions")
public class Audio323676 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu actions. onCreateItemContextMenu passes one of these as a menu item's group id
	 * and the track position as its item id, and onContextItemSelected switches on the group id;
	 * an item id equal to CONTEXT_MENU_IDLE goes straight to the superclass.
	 */
	private static final int CONTEXT_MENU_IDLE           = -1;
	private static final int CONTEXT_MENU_RINGTONE       = 1;
	private static final int CONTEXT_MENU_NOTIFICATION   = 2;
	private static final int CONTEXT_MENU_ALARM          = 3;
	private static final int CONTEXT_MENU_SHARE          = 4;
	private static final int CONTEXT_MENU_TRACK_INFO     = 6;
	private static final int CONTEXT_MENU_CACHE          = 11;
	private static final int CONTEXT_MENU_CACHE_OFF_LINE = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE   = 13;
	private static final int CONTEXT_MENU_PLAY           = 14;
	private static final int CONTEXT_MENU_PLAY_IMMEDIATE = 15;
	private static final int CONTEXT_MENU_PAUSE          = 16;
	private static final int CONTEXT_MENU_STOP           = 17;
	private static final int CONTEXT_MENU_RESET          = 18;
	private static final int CONTEXT_MENU_DELETE         = 19;

	/**
	 * Content type reported by getActivityTypeForAnalytics.
	 */
	private static final String CONTENT_TYPE_LISTEN = "Audio";

	/**
	 * Request code of the ringtone action. The notification and alarm actions use this value plus
	 * 1 and plus 2, so codes 1, 2 and 3 pick RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM in applyWithStoragePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_CHECK_PERMISSIONS = 1;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action only for a result carrying this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * File name sent in every load, save and expand intent to the playlist manager from this
	 * class.
	 */
	private static final String PLAYLIST_FILENAME = "Audio323676_playlist.json";
	/**
	 * Cache record file. cacheConnection queues a save of it, and AudioCacheServiceReceiver
	 * restarts the sync task only for a LOADED broadcast naming this file.
	 */
	private static final String CACHE_FILENAME    = "Audio323676_cache.dat";

	/**
	 * Milliseconds between seek bar refreshes: seekUpdater and updateSeekBar post with this delay,
	 * so the position is redrawn about once a second while playing.
	 */
	private static final long STATE_UPDATE_INTERVAL = 1000L;

	/**
	 * Managed dialog id of the track info view; the progress dialog shown while info is fetched
	 * uses id 3.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances of the class; isParentReachable asks it about the "material" theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Last toolbar color from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;

	/**
	 * Text last given to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and shown again in onCreate after recreation.
	 */
	private String statusText;

	/**
	 * Set by serviceConnection and set to null only in onDestroy; onServiceDisconnected and onStop
	 * leave it in place.
	 */
	private AudioService      audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between cacheConnection's connect and onStop or a disconnect; onStop unbinds the cache
	 * service only when it is set.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache service connects; the context menu, the sync task and the download
	 * actions skip work or fall back to intents while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and set
	 * back to null in onStop, so each is registered at most once per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The running cache sync; startSyncTask cancels it before starting a new one, and onStop
	 * cancels and drops it.
	 */
	private Audio323676.TrackCacheSyncTask syncTask;

	/**
	 * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description. It is saved with the instance state and
	 * reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. Fetch callbacks and showTrackInfo fill them in
	 * runnables posted to mainHandler, and they survive recreation through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while dialog 3 shows. It is saved as the "GettingTrackInfo"
	 * parcelable so onPrepareDialog for dialog 3 can fetch it again after recreation; it is
	 * cleared when a fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Task fetching info for pendingItem, kept so that cancelling dialog 3 or onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream uri that isNewHtml rejects: a live stream whose uri equals it skips the metadata
	 * fetch and shows the item's own fields. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding by the playlist manager. It keeps the refresh
	 * action, makes onStop save the list, and makes onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a launch without saved state. The first of refreshList or onServiceConnected
	 * to see both a playlist and a service applies the start-up play rule and clears it.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, found in onCreateOptionsMenu. It is null while the menu is not built or
	 * has no refresh action, and then showRefreshSpinner only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu starts
	 * it then. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable,
	 * and it is saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible, cleared by its OK button or by
	 * cancelling it. onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may swap it for the service's matching instance,
	 * and PlaylistManagerReceiver for the manager's result; the adapter shares it, and so does the
	 * service after playTrack.
	 */
	private Playlist playlist;
	private AsyncLoadTask trackInfoTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate replaces it with ColorHelper's default, and the share texts pass it
	 * to ColorHelper.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Ringtone action and track waiting on a permission grant or on the settings screen; -1 means
	 * none. Every outcome of the permission flow puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * ARGB white with alpha 0xDF until applyToolbarTheme replaces them: iconColor is for active
	 * controls, tintColor for the shuffle and repeat indicators when off.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * onStart binds only when both are false; onStop unbinds when either is true, so a bind that
	 * has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * Switches for the context menu entries and the share action; all start true and are checked
	 * both when menus are built and when their actions run.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the next blinker tick gives the current time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; fetch callbacks post dialog updates through
	 * it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it syncs the playlist in one of three ways: an empty
	 * service gets this list, a matching service list replaces this one, and a different service
	 * list is left playing.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, IBinder serviceBinder) {
			// The binder carries the service in serviceRef; the cast works only for a binder of
			// type ServiceBinder.
			final ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist sync, so the seek bar shows whatever the service was
			// already doing.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The idle service gets this list with auto play off, so binding alone starts
				// nothing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(Audio323676.this.playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's instance makes the activity and the service share one
					// current index and player state; the adapter is pointed at it so the rows
					// follow.
					if (Audio323676.this.playlist.matches(servicePlaylist)) {
						Audio323676.this.playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Starts track 0 once per fresh launch, under refreshList's rule; clearing the flag
				// keeps later reconnects from restarting playback.
				if (needsInitialLoad) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !Audio323676.this.playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}
			// The indicators read the modes from preferences and are redrawn after the playlist
			// sync.
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Connecting queues a save of the cache records to
	 * CACHE_FILENAME and starts a sync, which skips its work while cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, IBinder serviceBinder) {
			final ServiceBinder binder = (ServiceBinder)serviceBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.queueSave(CACHE_FILENAME);
			startSyncTask();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// trackInfoTask is dropped together with the cache service.
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; startBlink runs it when
	 * playback pauses, and stopBlink leaves the view visible.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for its position. It reposts itself only while the service reports
	 * playing, so the loop ends by itself after a pause or stop; updateSeekBar starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// -1 means the service has no position; the bar then gets -1 and the text
					// reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					final boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(seekUpdater, STATE_UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", and a remote item then gets a space and its uri. An item
	 * without a title uses its uri alone, and a null item uses an empty string; every result
	 * passes through R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String result = item.title;
			if (result != null && result.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The brackets appear only when at least one of artist, album or year is
				// non-empty, and the present parts are joined by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
				itemText = result;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * A tap on a row plays that track; negative positions are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's menu, for valid positions only. The header shows the item's title, or a
	 * generic title when the playlist returns no item; each entry's group id is its action and its
	 * item id is the row.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// isNotCellPhone is true when there is no TelephonyManager or the phone type is not
			// PHONE_TYPE_NONE, so devices reporting no phone radio get no ringtone entry.
			if (contextRingtoneEnabled && isNotCellPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Each of the cache and playback entries is offered when its handler would act.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			// The download entries need a cacheable item that is not a live stream, the same test
			// the download handlers repeat.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(CONTEXT_MENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_CACHE_OFF_LINE, position, 0, R.string.audio_context_menu_download);
			}
			// Cancel is offered only while the bound cache reports the item as downloading.
			if (item != null && cacheService != null && cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
				menu.add(CONTEXT_MENU_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
			// current can be true only when audioService is non-null, since
			// isPlayingCurrentPlaylist checks it, so this call is guarded.
			if (current && audioService.isPaused()) {
				menu.add(CONTEXT_MENU_PLAY_IMMEDIATE, position, 0, R.string.audio_context_menu_resume);
			}
			if (current) {
				menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current track, or for any row when both services are
			// known, because then the saved position can be cleared.
			if (current || (audioService != null && cacheService != null)) {
				menu.add(CONTEXT_MENU_RESET, position, 0, R.string.audio_context_menu_restart);
			}
			if (item != null && cacheService != null && cacheService.isCached(item.uri)) {
				menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Runs the action picked from a row's menu. Each case checks the playlist and the services
	 * again before acting.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menu items built in onCreateItemContextMenu carry the action in their group id and the track
		// position in their item id. The switch reads the action from getGroupId and the track
		// from getItemId.
		final int trackIndex = item.getItemId();
		if (trackIndex == CONTEXT_MENU_IDLE) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						ai.type.isLiveStream();
						pendingItem = ai;
						// Dialog 3 is the progress dialog; onPrepareDialog for it starts the info
						// fetch for pendingItem.
						showDialog(3);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (contextRingtoneEnabled) {
					// Ringtone, notification and alarm share one flow: the write-settings grant
					// first, then the storage permission, then setRingtone. The request code names
					// the sound type and travels through both prompts.
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_CODE_CHECK_PERMISSIONS, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_CHECK_PERMISSIONS, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_CODE_CHECK_PERMISSIONS + 1, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_CHECK_PERMISSIONS + 1, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_CODE_CHECK_PERMISSIONS + 2, trackIndex);
					} else {
						requestWriteSettings(REQUEST_CODE_CHECK_PERMISSIONS + 2, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (contextShareEnabled) {
					// A missing playlist or item shows a toast and sends nothing.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(trackIndex);
						if (ai != null) {
							String url = describeItem(ai);
							if (url.length() == 0) {
								url = getString(R.string.listening_to, ColorHelper.getAppName(this, accentColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, url);
						} else {
							// Can't find clicked item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// No playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_CACHE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
						if (cacheService != null) {
							// With a bound cache the download is asked for directly, otherwise a
							// DOWNLOAD intent starts the service. The last argument mirrors the
							// fallback's AUTOPLAY extra, and a cache broadcast with AUTOPLAY true
							// makes AudioCacheServiceReceiver play the track.
							cacheService.download(ai.uri, false, true);
						} else {
							Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", ai.uri);
							intent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_CACHE_OFF_LINE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
						if (cacheService != null) {
							// The same download without play: the last argument and the AUTOPLAY
							// extra are false.
							cacheService.download(ai.uri, false, false);
						} else {
							Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", ai.uri);
							intent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_IMMEDIATE:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause acts only when the service plays this list and the row is its current
					// track; other rows are left alone.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// The intent targets the service's own class with its pause action, so the
						// command reaches it through startService.
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					// reset records whether a saved position changed, so the rows are redrawn only
					// then.
					boolean reset = false;
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// The playing track seeks to its start, and with a bound cache its saved
						// position is cleared too.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						// Simply reset the saved position.
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
						reset = true;
					}
					if (reset) {
						final RecyclerView.Adapter adaptor = recyclerView.getAdapter();
						if (adaptor != null) {
							adaptor.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						if (cacheService != null) {
							// Deletion goes to the bound service directly, or through a DELETE
							// intent when none is bound; the DELETED broadcast then redraws the
							// rows.
							cacheService.deleteItem(ai.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev594165.app804156.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the action and track before any prompt, because the permission result and the
	 * settings screen return only a request code. When storage access is already granted it calls
	 * setRingtone at once with the type picked by requestCode and clears the pending pair.
	 */
	private void applyWithStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks again only on OK; Cancel or dismissing it clears the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										switch (i) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio323676.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingRequestCode);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								});
			} else {
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_CHECK_PERMISSIONS:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_CHECK_PERMISSIONS + 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_CHECK_PERMISSIONS + 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage request started by applyWithStoragePermission, taking the track from
	 * pendingTrackIndex. An empty grantResults, as with an interrupted request, or a denial sets
	 * nothing. The pending pair is cleared for every request code, including codes passed on to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_CHECK_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case REQUEST_CODE_CHECK_PERMISSIONS + 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case REQUEST_CODE_CHECK_PERMISSIONS + 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Asks to allow changing system settings. OK opens the system screen for this package with
	 * REQUEST_CODE_WRITE_SETTINGS and keeps the pending pair for onActivityResult; Cancel or
	 * dismissing clears it.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:net.mivorio.dev594165.app804156"));
										startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
	}

	/**
	 * The grant is read from canWriteSettings, not from resultCode. When writing is now allowed,
	 * the kept action goes on to the storage check; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode !=  -1 && pendingTrackIndex != -1) {
					applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Build.VERSION_CODES.M there is no runtime write-settings grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * True when there is no TelephonyManager or it reports a phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotCellPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone type; each failure shows a toast and returns. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and answers by
	 * broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isNotCellPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Only alarm, ringtone and
	 * notification are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Builds the controls and list, restores saved state, then obtains the playlist. With the
	 * manager idle, an expandable list is loaded by the manager and a plain one is built from
	 * resource arrays at once; with the manager busy, its broadcast delivers the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio323676_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updateControls swaps their visibility; the
		// other buttons only need listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorHelper.getDefaultColor(this);
		}

		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was showing or a fetch was under way,
		// which sets the playlist load's maximum age to 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Only a launch without saved state may start playback by itself.
		needsInitialLoad = (savedInstanceState == null);

		if (!Audio323676_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio323676_track_types, R.array.Audio323676_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the saved playlist in milliseconds: 24 * 60 * 60 * 1000 =
				// 86,400,000, one day, or 0 while track info is pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending
								? 24 * 60 * 60 * 1000L
								: 0L);
			} else {
				// A non-expandable list is built at once from four parallel resource arrays,
				// named, marked AUTOMATIC and given the saved modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio323676/playlist_804156_594165_323676";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio323676_track_files,
								R.array.Audio323676_track_titles,
								R.array.Audio323676_track_descriptions,
								R.array.Audio323676_track_types);
				tracks.origin = Playlist.Origin.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// With the manager still working, the flags are recomputed only on a fresh launch,
			// since a restored state already carries them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio323676_track_types, R.array.Audio323676_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager expands, the spinner is shown, or deferred by showRefreshSpinner
			// until the menu exists.
			if (Audio323676_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Colors the music controls. iconColor is the given color, or the theme's active color when
	 * toolbarTextColor is -1; tintColor is the theme's inactive color derived from iconColor, or
	 * iconColor when the theme attribute is missing. Buttons and time texts get iconColor, the
	 * shuffle and repeat indicators tintColor.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getActiveColor(ThemeUtils.getStyledAttributes(this, themeId));
			}
		} else {
			iconColor = toolbarTextColor;
		}

		tintColor = iconColor;
		final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyledAttributes(this, themeId), iconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio323676_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return CONTENT_TYPE_LISTEN;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the shared themeChecker about the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Parent activity class names come from the R.array.activity_000_classes resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reloads the ad into the same layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds.
	 * PlaylistManagerReceiver then gets PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.LOAD", null, this, Audio323676_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Preferences file for the shuffle and repeat modes, separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev594165.app804156.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the player state name and current
	 * track, to the activity's own preferences; refreshList scrolls back to "listIndex". Nothing
	 * is written before layoutManager exists, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedPosition == RecyclerView.NO_POSITION) {
				savedPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedPosition);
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
	 * Points the adapter at the current playlist, creating the adapter the first time, then
	 * restores the saved scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323676));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Start-up play rule, applied at most once per instance: a stopped service plays track 0,
		// a service paused on a different list plays track 0, and a playing service or one paused
		// on this list is left alone.
		if (needsInitialLoad && playlist != null && audioService != null) {
			boolean onSameList = playlist.matches(audioService.getPlaylist());

			boolean mayPlayWhenStarting = false;

			if (audioService.isStopped()) {
				mayPlayWhenStarting = true;
			} else if (audioService.isPaused()) {
				mayPlayWhenStarting = !onSameList;
			}

			if (mayPlayWhenStarting) {
				playTrack(0);
			}
			needsInitialLoad = false;
		}
		// Each list change starts a fresh cache sync so the row marks match the new list.
		startSyncTask();
	}

	/**
	 * Replaces a running TrackCacheSyncTask with a new one, which redraws the list if it changes a
	 * cache record.
	 */
	private void startSyncTask() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new TrackCacheSyncTask();
		syncTask.execute();
	}

	/**
	 * Position and state are saved on every pause, so a later refreshList restores them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Only an expandable list is refreshed on return: an EXPANDED status re-expands it, and a
	 * SAVED status loads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio323676_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Shuffle items return false after acting, so the superclass also sees them; repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Playlist.ShuffleMode mode;

		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// The share text prefers the service's now-playing text, skipped when empty or equal
			// to R.string.no_track, and adds the uri of a remote current item. With no track in
			// the service it describes the playlist's current item, and the app name is the last
			// fallback.
			case R.id.share:
				String url = "";
				final boolean isPlaying = audioService != null && audioService.hasTrack();
				if (isPlaying) {
					final String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						url = getString(R.string.listening_to, text);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (ai.isRemote()) {
							if (url.length() > 0) {
								url += " ";
							}
							url += ai.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					url = describeItem(playlist.getCurrentItem());
				}
				if (url.length() == 0) {
					url = getString(R.string.listening_to, ColorHelper.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(sendIntent);
				result = true;
				break;
			default:
				result = false;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * When enabled, the share action is always shown; otherwise it is removed. The refresh item
	 * stays only when needRefreshAction is set, and a spinner asked for earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes; any shuffle mode other than
	 * SEQUENTIAL checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem selectedShuffleItem = shuffleSubmenu.findItem(index);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int index;
				switch (repeatMode) {
					case OFF:
					default:
						index = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						index = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						index = R.id.repeat_mode_all;
						break;
				}
				final MenuItem selectedRepeatItem = repeatSubmenu.findItem(index);
				if (selectedRepeatItem != null) {
					selectedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the saved repeat mode, OFF by default. Playlist.RepeatMode.valueOf throws on an
	 * unknown name rather than returning null, so the fallback to the playlist, the service and
	 * OFF runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat;
		if (prefs != null) {
			final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(name);
		} else {
			repeat = null;
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * The same lookup for the shuffle mode, saved under "PLAYLIST_MODE" with SEQUENTIAL as
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffle;
		if (prefs != null) {
			final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(name);
		} else {
			shuffle = null;
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Saves the info dialog and menu state. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise the key is left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask !=  null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * DIALOG_TRACK_INFO wraps trackInfoView, and its OK and cancel both clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
	 * dialog, so the next showDialog(3) builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								})
								.create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it copies the info strings
	 * into the view; for id 3 it starts the fetch for pendingItem, whose result later replaces the
	 * progress dialog with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					// Artist, album, year, stream status and description each show heading, line
					// and text only when the value is non-empty, and hide all three otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The restored scroll is applied in a posted runnable, after the new
							// text has been laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml skips the metadata fetch and shows the
					// item's own fields.
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						OnShoutcastInfoListener listener = new OnShoutcastInfoListener() {
							@Override
							public void onShoutcastInfo(StreamMetadata result) {
								// instanceof is false for null, so a null result also leads to the
								// empty metadata.
								if (result instanceof StreamMetadata) {
									StreamMetadata metadata = result;
									// Metadata identical to the shared empty instance counts as
									// none.
									if (StreamMetadata.empty() != metadata) {
										showTrackInfo(item, metadata);
										return;
									}
								}
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					// A file has no stream status, so none left from a stream's dialog is shown.
					trackInfoShoutcast = "";

					OnAudioInfoListener listener = new OnAudioInfoListener() {
						@Override
						public void onAudioInfo(Object result) {
							// A Tag result fills every field, and an empty tag title falls back to
							// the item's title; the dialog swap is posted to mainHandler.
							if (result instanceof Tag) {
								final Tag tag = (Tag)result;
								removeDialog(3);
								pendingTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTitle = tag.title.length() != 0
															? tag.title
															: item.title;
											trackInfoArtist = tag.artist;
											trackInfoAlbum = tag.album;
											trackInfoYear = tag.year;
											trackInfoDescription = tag.comment;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							} else if (result instanceof Exception) {
								final Exception e = (Exception)result;
								removeDialog(3);
								pendingTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTitle = e.getMessage();
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
					};
					// Assets are opened relative to a non-empty playlist folder: uri "intro.mp3"
					// in folder "audio" opens "audio/intro.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try {
							String fileName = item.uri;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog shows the item's own title
							// and description.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Other files are read by ItemMetadataTask from the item's uri.
						ItemMetadataTask task = new ItemMetadataTask(listener);
						pendingTask = task;

						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Forgets the finished fetch, as showTrackInfo does first.
	 */
	void cleanupCachedInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Makes the info fields safe to show: a missing value becomes "", and surrounding blanks go.
	 */
	void sanitizeInfoStrings() {
		trackInfoTitle = trackInfoTitle != null ? trackInfoTitle.trim() : "";
		trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : "";
		trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum.trim() : "";
		trackInfoYear = trackInfoYear != null ? trackInfoYear.trim() : "";
		trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast.trim() : "";
		trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
	}

	/**
	 * Scrolls a new info dialog back to the top, as showTrackInfo does.
	 */
	void scaleUrls() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch at once, then on the main thread replaces dialog 3 with the info
	 * dialog. With stream metadata the title gets the current song after a blank line, and the
	 * stream section lists status, listeners, peak, maximum and bitrate, one per line; album,
	 * artist and year stay blank.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String album;
					String artist;
					String year;
					String shoutcast;
					String description;
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						title = item.title;
						final String newLine = System.getProperty("line.separator");
						if (streamMetadata.getSongTitle().length() > 0) {
							title = item.title +
											newLine +
											newLine +
											streamMetadata.getSongTitle();
						}
						// A non-zero status reads as online, zero as offline.
						String status = streamMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast = status + newLine +
										getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					album = "";
					artist = "";
					description = item.description;
					year = "";

					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both lists. The service list is shuffled only when its order differs from
	 * the activity's list or there is none, so a shared instance shuffled above is not shuffled
	 * twice. The mode is saved under "PLAYLIST_MODE"; a null or empty message, as from the options
	 * menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = this.playlist != null
								? !servicePlaylist.hasSameOrder(this.playlist)
								: true;
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, redraws the indicator and saves it
	 * under "REPEAT_MODE"; the toast follows the same rule as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * True only with a known service whose list matches this one; callers use it to guard
	 * audioService.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Pause is visible only while playing and the service plays this list; otherwise play is
	 * visible.
	 */
	private void updateControls(boolean isPlaying) {
		final boolean shouldShow = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the bound cache's file path for a non-empty url exists on disk; the sync task
	 * calls it from its background thread.
	 */
	private boolean isAvailableOnDisk(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and dims it with tintColor; SHUFFLE keeps the drawable
	 * and uses the full iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int tintColor;
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = this.tintColor;
					break;
				case SHUFFLE:
					tintColor = this.iconColor;
					break;
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
	 * repeat icon, both ending in iconColor through the final setColorFilter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int tintColor;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = this.tintColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = iconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(tintColor);
					tintColor = iconColor;
					break;
			}
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the saved modes.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different but matching playlist,
	 * its current track carries over. The service's index is reused if it still points at the item
	 * being played; otherwise the item is searched for, first as an object and then by url. An
	 * index that is not found leaves newPlaylist's index as it was. A non-matching service
	 * playlist returns early and keeps playing.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.empty();
				// The index transfer is skipped when servicePlaylist.isSame(this.playlist) holds.
				if (!servicePlaylist.isSame(this.playlist)) {
					final boolean listsMatch = servicePlaylist.matches(newPlaylist);
					if (!listsMatch) {
						// A list that does not match leaves the service untouched.
						return;
					}
					int trackNumber = servicePlaylist.getCurrentIndex();

					// Example: the service's index 4 no longer holds the playing item, so that
					// item is looked up in newPlaylist, found at 6, and 6 becomes newPlaylist's
					// current index.
					if (trackNumber == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							trackNumber = newPlaylist.indexOf(ai);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber)) {
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				// newPlaylist takes on the service's playback state so indicators drawn from it
				// agree with the service.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, held the same one, or held a matching one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Handles the control buttons. Play hands the whole list to the service and plays its current
	 * index, or 0 without a playlist. Prev and next command the service when it plays this list;
	 * otherwise they only move the list's current index and redraw, without starting playback.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid changes replace its text instead of queuing new toasts.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}


	/**
	 * Binds both services and registers the four receivers; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both bindings depend on the audio service flags, so the cache service is bound in the
		// same step.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			final Intent intent = new Intent("net.mivorio.dev594165.app804156.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Playback broadcasts handled by AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev594165.app804156.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Redraws the seek bar from the service if one is already known.
		updateSeekBar();
	}

	/**
	 * The playlist travels through the manager's static slot, since the SAVE intent carries only
	 * the file name; the slot is filled before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.SAVE", null, this, Audio323676_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio323676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * sync, unbinds, unregisters the receivers and forgets the title and seek bar views so they
	 * are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio323676_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindingInProgress) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Stopping leaves the current time visible, whichever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks the seek bar up again and ties it to the service. It is disabled unless the service
	 * plays this list; with a track, max is the duration and progress the position, so duration
	 * 200 and position 50 fill a quarter of the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int length = audioService.getDuration();
					seekBar.setMax(length);
					// The title is filled only when no title view is cached, which playTrack and
					// onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalLength = audioService.getDuration();
					setTotalTimeText(totalLength != -1 ? TimeFormatter.format(totalLength) : "0:00");
					// Starts the seekUpdater loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, STATE_UPDATE_INTERVAL);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this list; the time text
				// follows the thumb for any user drag while a service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Starts an expansion. A named playlist built with the saved modes goes into the manager's
	 * static slot, and the intent carries the four resource array ids and asks the manager to save
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio323676_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio323676/playlist_804156_594165_323676";
		expander.origin = Playlist.Origin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio323676_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", R.array.Audio323676_track_files);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio323676_track_titles);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio323676_track_descriptions);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio323676_track_types);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Expands the refresh item's action view when the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// The spinner is started later, once the menu item exists.
		refreshSpinning = (refreshMenuItem == null);
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * A toolbarColor of -1 leaves the music controls background as it is; the text color is passed
	 * on, where -1 again means read from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColorWithGoodContrast) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(textColorWithGoodContrast);
	}

	/**
	 * Sets the list's current index first so the service receives the list with that index.
	 * Nothing is sent when the adapter has no item at that index or no service is known. Clearing
	 * trackTitleView makes updateSeekBar refresh the title; without a binding, the play intent is
	 * bound again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null
						? adapter.getItem(trackIndex)
						: null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev594165.app804156.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev594165.app804156.SetRingtoneService.RINGTONE_SET".equals(action)) { // Ringtone was set successfully.
			} else if ("net.mivorio.dev594165.app804156.SetRingtoneService.ERROR".equals(action)) {  // There was an exception setting the ringtone.
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service plays this list; broadcasts about other
	 * lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state arrives as a PlaybackState name, and valueOf throws on a missing or
			// unknown name. Every state change ends with a redraw of the rows.
			if ("net.mivorio.dev594165.app804156.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.STATE");
				intent.getIntExtra("net.mivorio.dev594165.app804156.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState internalState = AudioService.PlaybackState.valueOf(state);
				switch (internalState) {
					// Preparing shows the new title and the pause control and resets the time to
					// 0:00; Stopped clears any title other than R.string.no_track; Paused starts
					// the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updateControls(true);
						stopBlink();
						break;
					case Stopped:
						resetSeekBar();
						updateControls(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updateControls(false);
						startBlink();
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev594165.app804156.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the broadcast, 0 if missing.
					int position = intent.getIntExtra("net.mivorio.dev594165.app804156.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev594165.app804156.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.NOW_PLAYING_TEXT");
				// An empty text shows R.string.no_track; a stopped service blanks the title unless
				// it already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("net.mivorio.dev594165.app804156.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev594165.app804156.broadcast.ERROR".equals(action)) {  // Failed to start playback.
				String message = intent.getStringExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Looked up on first use and cached; onStop does not clear this view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Puts the bar and the time text back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so a restored instance shows the last
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache records with playback. It reads the
	 * activity's fields from the worker thread and returns true when any record changed, which
	 * onPostExecute turns into a redraw unless cancelled.
	 */
	final class TrackCacheSyncTask extends AsyncTask {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean shouldRedraw = false;

			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem ai = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String queueId = item.uri;
							boolean isCurrentItem = item.matches(ai);
							if (cacheService.hasItem(queueId)) {
								CacheItem cacheItem = cacheService.getItem(queueId);
								// A record marked cached loses that mark when caching is off or
								// its file is gone.
								if (cacheItem.cached && (!cacheEnabled || !isAvailableOnDisk(queueId))) {
									cacheService.setAvailable(queueId, false);
									shouldRedraw = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued records are downloaded when auto download is on and the
								// item is cacheable and not a live stream; playing or streaming
								// records of any item other than the current one become STOPPED.
								if (downloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											cacheService.download(item.uri, false, false);
										}
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!isPlayingCurrentPlaylist || !isCurrentItem) {
										cacheService.setStatus(queueId, CacheItem.Status.STOPPED);
										shouldRedraw = true;
									}
								}
							}
							// The item the service is on gets STREAMING, PLAYING or PAUSED from
							// the service state.
							if (isPlayingCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(queueId, CacheItem.Status.STREAMING);
										shouldRedraw = true;
									} else {
										cacheService.setStatus(queueId, CacheItem.Status.PLAYING);
										shouldRedraw = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(queueId, CacheItem.Status.PAUSED);
									shouldRedraw = true;
								}
							}
						}
					}
				} else {
					// Without a service only the on-disk check runs.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String queueId = item.uri;
							if (cacheService.hasItem(queueId)) {
								CacheItem cacheItem = cacheService.getItem(queueId);
								if (cacheItem.cached && (!cacheEnabled || !isAvailableOnDisk(queueId))) {
									cacheService.setAvailable(queueId, false);
									shouldRedraw = true;
								}
							}
						}
					}
				}
			}
			return shouldRedraw;
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean shouldRedraw = (Boolean)o;
			if (!isCancelled() && shouldRedraw && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns "audio_event": "Audio" in lower case followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED replace the playlist with the
	 * manager's copy, keep the saved modes, pass it through applyPlaylist, redraw, and give it to
	 * the service when that had no list or a matching one. NOT_LOADED starts an expansion, and
	 * ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean wasPlaying;
			if ("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before playlist is replaced, so it compares the service
				// with the old list.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio323676_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					refreshIndicators();
					// A loaded list is saved back at once; an expanded one is not, since
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					// The blink resumes when the service is paused on the new list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio323676_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					refreshIndicators();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// valueOf throws on an unknown status name.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Follows the cache. The load of CACHE_FILENAME has its records checked again; a download
	 * asked for with play plays its track as a tap on its row does; a download or a deletion
	 * redraws the rows' cached marks.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED".equals(action)) {
				if (CACHE_FILENAME.equals(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME"))) {
					startSyncTask();
				}
				return;
			}

			// Row of the broadcast's uri, or -1 when there is no playlist or the uri is not in it.
			final int index = playlist != null
							? playlist.indexOfUri(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI"))
							: -1;
			if (index != -1 && intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false)) {
				playTrack(index);
			}

			// ALREADY_IN_CACHE skips the redraw, though its AUTOPLAY flag still plays the track
			// above.
			if (!"net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
