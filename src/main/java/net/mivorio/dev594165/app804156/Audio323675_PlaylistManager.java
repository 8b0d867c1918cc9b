package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists on a worker thread. */
public class Audio323675_PlaylistManager extends IntentService
{
	/** The playlist that was last loaded (or null if none). */
	private static Playlist loadedPlaylist;

	/**
	 * Static so it outlives each service instance. LOAD and EXPAND set it, and EXPAND and SAVE
	 * read it.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist)
	{
		loadedPlaylist = newLoadedPlaylist;
	}

	private volatile Playlist.PlaylistExpander expander;	// The expander doing the work. (Used for cancellation.)

	private volatile Playlist.PlaylistFile loader; 	// The loader doing the work. (Used for cancellation.)

	/**
	 * Kept in memory for the broadcasts, and mirrored to shared preferences by setStatus so
	 * getStatus can read it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "net.mivorio.dev594165.app804156.Audio323675.PlaylistManager";

	/** True if we're loading or expanding a playlist and should stop. */
	private volatile boolean cancelled;

	/** Gets the current status of this service. */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has been stored yet, for example before the service has
		// ever run.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
			if (status != null)
				returnStatus = status;
		}

		return returnStatus;
	}

	/** True if this service is currently expanding a playlist. */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** True if this service is currently loading or expanding a playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** True if this service is currently saving or expanding a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcasts an error, along with the current status, to other app components.
	 *
	 * @param fileName  The file name of the playlist (if any)
	 * @param playlistId  The ID of the playlist (if any)
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());
		// Include the filename and ID as well.
		if (fileName != null)
			intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	public Audio323675_PlaylistManager()
	{
		super("Audio323675_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or its open was cancelled or
	 * failed; the status set here tells those cases apart. A maxAgeMillis of zero or less turns
	 * off the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist loaded = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				// If the open was cancelled or failed without an exception, the status is left as
				// the caller's LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies in the future, and it counts as
					// stale too. For example, maxAgeMillis 86400000 and age 90000000 give STALE.
					if (maxAgeMillis > 0L &&
						(age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// If the service is being destroyed while it's loading or expanding,
		// stop the work.  But don't stop the loader while saving,
		// since that could leave the file corrupted.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Cancel the loading.
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, because only the loader writes the file.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// Cancel the expanding.
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap. CANCEL takes effect earlier, in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms. Pass 0 to accept a file
				// of any age.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// These flags can be set from onStartCommand on another thread while the load
					// runs, which is why they are volatile.
					if (cancelled || loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled())
					{
						// We were cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						// A null result covers stale, missing and unreadable files. Receivers tell
						// these apart by the STATUS extra.
						if (playlist == null)
						{
							// Not loaded.  Send basic info about it.
							Intent loadIntent = new Intent();
							loadIntent.setAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());
							loadIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadIntent);
						}
						else
						{
							if (playlist != null)
							{
								// We've got it loaded.  Broadcast the info.
								Intent loadIntent = new Intent();
								loadIntent.setAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch it with
								// getLoadedPlaylist().
								setLoadedPlaylist(playlist);
								loadIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loadIntent);
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist.
				Playlist playlist = null;
				// EXPAND needs a playlist from an earlier LOAD or EXPAND. Without one it reports
				// ERROR_EXPANDING with no ID.
				Playlist loadedPlaylist = getLoadedPlaylist();
				String loadedId = null;
				if (loadedPlaylist != null)
				{
					loadedId = loadedPlaylist.id;
					// The track data comes from the resource arrays named in the extras.
					int filesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name still passes this test and
					// is then rejected by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) &&
												 intent.getBooleanExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The loaded playlist's ID, title and header fields carry over to the
							// expanded copy. The tracks come from the four resource arrays.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = loadedPlaylist.author;
								expander.genre = loadedPlaylist.genre;
								expander.description = loadedPlaylist.description;
								expander.artwork = loadedPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if it returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						// We were interrupted.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							// We've got it expanded.  Broadcast the info.
							Intent expandIntent = new Intent();
							expandIntent.setAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// told.
							setLoadedPlaylist(playlist);
							expandIntent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandIntent);
						}

						// Save the expanded list if we were asked to.
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. A null playlist is reported
				// as ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here; onStartCommand() handles the cancellation.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker. That
	 * lets CANCEL stop a LOAD or EXPAND that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle a cancellation request.
		if (intent != null &&
			"net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Note the cancellation and stop the work.
			cancelled = true;

			if (status != PlaylistStatus.SAVING && loader != null)
			{
				// Cancel the loading.
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}

			if (expander != null)
			{
				// Cancel the expanding.
				expander.cancel();
			}

			stopSelf();
		}

		// Every intent is passed on, CANCEL included, and queued for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Saves the given playlist to the given filename. */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so the cancellation paths can reach it. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev594165.app804156.Audio323675.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
}
