/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and all
 * three share the active playlist held in a static field. Each step records its status both in a
 * volatile field and, committed to private SharedPreferences under "STATUS", so other components
 * can poll progress with only a ContextWrapper through the static is… helpers. Results go out as
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name and a
 * filename or playlist ID. EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata and can save it straight after. CANCEL is intercepted on the main
 * thread in onStartCommand, because a queued intent would only run after the task it is meant to
 * stop.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via broadcasts.
 */
public class Audio323674_PlaylistManager extends IntentService {

	public Audio323674_PlaylistManager() {
		super("Audio323674_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives the service instance; LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread to
	 * cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, by CANCEL, so once set every later LOAD or EXPAND handled by
	 * this instance reports itself cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
	 * status tells which; a cancelled or failed open sets no status here, so it stays LOADING. A
	 * maxAgeMillisecs of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String targetFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, targetFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
					// old gives age 90,000,000 and STALE, while a timestamp later than now gives a
					// negative age and is also STALE.
					long ageMillisecs = now - loader.timestamp;

					// A saved playlist older than the allowed age (or from the future) is not used.
					if (maxAgeMillisecs > 0 && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers need no instance of the
	 * service; returns UNKNOWN until some status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs  = ctx.getSharedPreferences("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sends the current status name so receivers can tell a cancellation from a failure; the
	 * filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String targetFilename, String playlistID) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());

		if (targetFilename != null) {
			broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", targetFilename);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes only with a non-null playlist and a non-empty filename; otherwise it goes straight to
	 * ERROR_SAVING and an error broadcast without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename) {
		if ((playlist != null) && (targetFilename != null) && (!"".equals(targetFilename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.write(this, targetFilename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", targetFilename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}
			}

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		}
	}

	/**
	 * commit is synchronous, so the new status is stored before this returns and a following
	 * getStatus in another component already sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());

				edit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Both helpers compare against the persisted status, so they reflect the last step any
	 * instance of the service recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress can finish; the
		// expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String targetFilename = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
				// The default age limit is 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

				if ((targetFilename != null) && (!"".equals(targetFilename))) {

					Playlist playlist = loadPlaylist(targetFilename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist read just as CANCEL
					// arrived is discarded and currentPlaylist stays unchanged.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(targetFilename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", targetFilename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loading returned null without being cancelled; the status
						// extra is then STALE, NOT_FOUND, ERROR_LOADING or, after a failed open,
						// LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", targetFilename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename fails without any attempt to open a file.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(targetFilename, null);
				}

			} else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Copied once so the whole expansion works from the same source even if
				// setCurrentPlaylist is called meanwhile.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					String playlistID = sourcePlaylist.id;

					// A missing extra defaults to 0, which is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException; callers must pass
					// all four arrays.
					int filesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String targetFilename = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");

					// A null filename passes the empty-string test here and is then rejected
					// inside savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(targetFilename)) && (intent.getBooleanExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// A cancel that arrived before expansion starts ends the request here, leaving
					// currentPlaylist as it was.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The source playlist's metadata is copied onto the expander along
								// with its id and title.
								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								expander.description = sourcePlaylist.description;
								expander.genre = sourcePlaylist.genre;

								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// A cancel during expansion wins over any playlist the expander returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, targetFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String targetFilename = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, targetFilename);

			} else if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent so that it reaches a running task.
		if (intent != null) {
			if ("net.mivorio.dev594165.app804156.Audio323674.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				// The loader is left running while saving so a write already under way is not
				// abandoned.
				if ((status != PlaylistStatus.SAVING) && (loader != null)) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
