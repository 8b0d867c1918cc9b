/*
 * Loads a playlist from a named file, builds an expanded playlist from string-array resources, and
 * saves playlists to files. Each result is reported as a broadcast. Work runs on the IntentService
 * worker thread one intent at a time through onHandleIntent. Cancel requests are intercepted on
 * the main thread in onStartCommand, which flags the running PlaylistFile or PlaylistExpander.
 * Status lives in a volatile field and is mirrored into SharedPreferences so the static status
 * helpers can query it through any ContextWrapper. A loaded or expanded playlist goes into a
 * static field, which the expand and save actions then read.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323676_PlaylistManager  extends IntentService
{
	/**
	 * Also used as the name of the SharedPreferences file that holds the persisted status.
	 */
	public final static String PLAYLIST_MANAGER_ID = "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager";
	//----------------------------------------------------------------------------------------------------------------------

	//Actions
	private static final String ACTION_LOAD   		= "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   		= "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL 		= "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.CANCEL";
	/**
	 * Used as a prefix: the suffixes .ERROR, .PLAYLIST_LOADED, .PLAYLIST_NOT_LOADED,
	 * .PLAYLIST_EXPANDED and .PLAYLIST_SAVED are appended to form the broadcast actions.
	 */
	private static final String ACTION_BROADCAST	= "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.broadcast";
	private static final String ACTION_EXPAND 		= "net.mivorio.dev594165.app804156.Audio323676.PlaylistManager.action.EXPAND";

	//Extra Strings
	public static final String EXTRA_PLAYLIST_ID 				= "net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS      				= "net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME    				= "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID		 		= "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		 		= "net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 		= "net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING		= "net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID			= "net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, loading uses a default of 86,400,000 ms (one day); a value of zero or less
     * disables the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS		 		= "net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Preference key under which setStatus stores the enum constant's name and readStatus looks it
	 * up.
	 */
	private static final String STATUS = "STATUS";
	//====================================================================================================

	private static Playlist currentPlaylist = null;
//========================================================================================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Expander
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the file object of the current load or save, so the main-thread cancel paths can reach
	 * it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set only by a cancel intent and never cleared in this class; the load branch checks it after
	 * loading, and the expand branch checks it before building the expander.
	 */
	private volatile boolean cancelled;

//======================================================================================================================
	public Audio323676_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio323676_PlaylistManager");
	}

//========================================================================================================

@Override
public int onStartCommand(Intent intent,int flags,int startId)
{
	if(intent != null)
	{
		String action = intent.getAction();
		// Cancel is handled here because onStartCommand runs at once on the main thread, whereas
		// onHandleIntent would see the cancel intent only after the queued work ahead of it
		// finished.
		if(ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			// A save in progress is left untouched; only a file being loaded is marked CANCELLED.
			if(status != PlaylistStatus.SAVING && playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
	}
	// The superclass still queues the intent for the worker, which for a cancel intent reaches an
	// empty branch in onHandleIntent.
	return super.onStartCommand(intent,flags,startId);
}
//========================================================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Uses the same guard as cancelling, but marks the file only if it is still pending or
		// running.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			 playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


//====================================================================================================================

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra yields one day, so a file older than 24 hours is reported STALE.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				// A null or empty name fails before any file is opened, and the error broadcast
				// then carries no filename extra if the name was null.
				if(fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(fileName,maxAge);
					// loadPlaylist does not check the cancelled flag itself, so cancellation is
					// tested only after it returns; a cancel takes priority over any playlist it
					// read.
					if(cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					}
					else if(newPlaylist == null)
					{
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, FRESH, or still LOADING if the file reported cancelled or
						// failed. Receivers tell these cases apart through EXTRA_STATUS.
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS,status.name());
						newIntent.putExtra(EXTRA_FILENAME,fileName);
						sendBroadcast(newIntent);
					}
					else if(newPlaylist != null)
					{
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is replaced before broadcasting so receivers calling
						// getCurrentPlaylist see the new playlist; status stays FRESH as set by
						// loadPlaylist.
						currentPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_FILENAME,fileName);
						sendBroadcast(newIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field into a local variable so the whole expansion works on
				// one playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist masterPlaylist = currentPlaylist;
				if(masterPlaylist != null)
				{
					String masterPlaylistId = masterPlaylist.id;
					// Each of the four resource ids defaults to 0 when its extra is absent.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					Resources res;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist newPlaylist = null;
					// True only when the flag is set and the name is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					// A cancel that arrived before this point stops the work before the expander
					// is built.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,masterPlaylist.id);
						return;
					}
					else if(masterPlaylist != null && (res = getResources()) != null)
					{
						// The expander is stored in the field so onStartCommand can cancel it from
						// the main thread while expand runs.
						expander = new Playlist.PlaylistExpander(masterPlaylist.id,masterPlaylist.title);
						if(expander != null)
						{
							String[] filesStringArray = res.getStringArray(filesResourceId);
							String[] titlesStringArray = res.getStringArray(titlesResourceId);
							String[] descriptionsStringArray = res.getStringArray(descriptionsResourceId);
							String[] trackTypesStringArray = res.getStringArray(trackTypesResourceId);
							// The master playlist's metadata is copied onto the expander before
							// expand is called with the four parallel arrays.
							expander.description = masterPlaylist.description;
							expander.artwork = masterPlaylist.artwork;
							expander.author = masterPlaylist.author;
							expander.genre = masterPlaylist.genre;
							newPlaylist = expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).getPlaylist();
						}
					}
					// A cancel during expansion outranks any playlist that expand returned.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,masterPlaylistId);
					}
					else if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, so receivers and
							// a later ACTION_SAVE use the expanded version.
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
							sendBroadcast(newIntent);
						}

						// Runs after the expanded broadcast. It moves status through SAVING to
						// SAVED or ERROR_SAVING and sends its own broadcast.
						if(saveAfterExpanding)
							savePlaylist(newPlaylist,filename);
					}
					else //newPlaylist == null
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,masterPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}
//---------------------------------------------------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

//-----------------------------------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	/**
	 * Reads the persisted status rather than the instance field, so callers need no service
	 * instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

//-----------------------------------------------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

//-----------------------------------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		// commit writes synchronously, so a readStatus call made right after setStatus returns
		// sees the new value.
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_ID,Context.MODE_PRIVATE);
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(STATUS,stat.name());
				editor.commit();
			}
		}
	}
//----------------------------------------------------------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences;
		// A missing preference file or key leaves the status UNKNOWN.
		if((preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ID,Context.MODE_PRIVATE)) != null && preferences.contains(STATUS))
		{
			String playlistStatusName = preferences.getString(STATUS,PlaylistStatus.UNKNOWN.name());
			// Stored names always come from setStatus through name(), so they map back to the same
			// constant here.
			playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
		}
		return playlistStatus;
	}

//----------------------------------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String masterPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra reflects the state at the moment of failure, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS,status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME,filename);
		if(masterPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID,masterPlaylistId);
		sendBroadcast(intent);
	}
//------------------------------------------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
//------------------------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, fails without creating a file object.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so the cancel paths can see it; they skip it while status is
			// SAVING, so the write is not marked cancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile != null)
			{
				try
				{
					playlistFile.write(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST + ".PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(intent);
				}
				catch(IOException e)
				{
					// Any write failure becomes ERROR_SAVING and an error broadcast that carries
					// the filename.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
//------------------------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist newPlaylist = null;
		// Assigned to the field before open so a cancel arriving during the read can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null)
		{
			try
			{
				// The current time is sampled before opening, so time spent opening does not add
				// to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this,filename);
				// A cancelled or failed open returns null without changing status, which stays
				// LOADING.
				if(playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					//nothing to read
				}
				else
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past,
					// the age exceeds the limit, so the file is STALE and is not read. A future
					// timestamp gives a negative age and is also treated as STALE.
					long age = now - playlistFile.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						newPlaylist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass, so a missing file reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
}
