/*
 * Loads, expands and saves a playlist on the IntentService worker thread, holding the current
 * playlist in a static field. Progress is kept as a PlaylistStatus in a volatile field and also
 * written to private SharedPreferences, which the static isLoading, isExpanding and isSaving
 * helpers read. Each action ends by broadcasting an intent with the default category: loaded, not
 * loaded, expanded, saved or error. CANCEL takes effect in onStartCommand, outside the queue of
 * intents, by flagging the loader and expander that the worker checks. An EXPAND can also save its
 * result.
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

public class Audio322596_PlaylistManager extends IntentService {

    /**
     * Shared across the process; EXPAND and SAVE read it, and broadcastLoaded and
     * broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio322596_PlaylistManager() {
        super("Audio322596_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it answers even after the service has stopped; EXPANDING
     * counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "net.mivorio.dev594165.app804156.Audio322596.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                ret = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for writing is not cancelled while saving, so a save in progress is left
        // to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would queue CANCEL behind the work it is meant to stop; the intent is
            // still queued by super and then ignored there.
            if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.CANCEL".equals(action)) {
                // Never reset, so later intents handled by this instance also see the cancel.
                cancelled = true;
                if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        "net.mivorio.dev594165.app804156.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A load that finishes after a cancel is discarded even when it succeeded.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                broadcastLoaded(newPlaylist, filename);
                            }
                        } else {
                            // The broadcast carries whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the file was cancelled or
                            // failed on open without an exception.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so the static field being replaced does not change the
                // playlist mid-expansion.
                Playlist subject = currentPlaylist;
                if (subject != null) {
                    // All four resource ids must be supplied; a missing one yields 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                            "net.mivorio.dev594165.app804156.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (!cancelled) {
                        if (subject != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(subject.id, subject.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = subject.author;
                                    expander.artwork = subject.artwork;
                                    expander.description = subject.description;
                                    expander.genre = subject.genre;
                                    // The four arrays are passed side by side to expand.
                                    newPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before expansion starts ends the intent here without
                        // touching the resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, subject.id);
                        return;
                    }
                    // A cancel that arrives during expand is only detected once expand returns.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, subject.id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            broadcastExpanded(newPlaylist);
                        }
                        // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, subject.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null; savePlaylist turns that into an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opens without cancel or failure and is young enough;
     * every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before open, so the time open takes does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // counts as stale. Example: maxAge 86400000 and a file written 25 hours ago
                    // give age 90000000, so STALE.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after reading succeeds; an IOException from
                        // readPlaylist leads to ERROR_LOADING.
                        Playlist newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return newPlaylist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now holds a writer, which is why CANCEL and onDestroy check for SAVING
        // before marking it cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(saved);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastNotLoaded(final String filename) {
        Intent notLoaded = new Intent();
        notLoaded.setAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set most recently by setStatus.
        notLoaded.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());
        notLoaded.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(notLoaded);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        Intent loaded = new Intent();
        loaded.setAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so receivers can fetch it with
        // getCurrentPlaylist; status is left as loadPlaylist set it.
        currentPlaylist = playlist;
        loaded.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loaded);
    }

    private void broadcastExpanded(final Playlist playlist) {
        Intent expanded = new Intent();
        expanded.setAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        expanded.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        sendBroadcast(expanded);
    }

    /**
     * Filename and playlist id are added only when given, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent error = new Intent();
        error.setAction("net.mivorio.dev594165.app804156.Audio322596.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("net.mivorio.dev594165.app804156.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev594165.app804156.Audio322596.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }
}
