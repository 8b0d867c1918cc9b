/*
 * Runs an Android service that keeps a cache of downloaded audio files keyed by source filename,
 * and answers the AsyncLoadTask methods by delegating to the current cache map, or by returning a
 * default when that map is null. Loading and saving the map itself are handed to AudioCacheLoader
 * and AudioCacheSaver. Their result broadcasts, and FileDownloader's progress broadcasts, arrive
 * at three inner receivers registered in onCreate. Those receivers update the map and re-broadcast
 * AudioCache actions to the rest of the app. The loading/saving fields track the current load and
 * save, and queuedFilename holds a cache file to load once the running save ends. onStartCommand
 * maps incoming actions onto startSave, startLoad, download and deleteItem.
 */
package net.mivorio.dev594165.app804156;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import net.mivorio.dev594165.app804156.CacheItem.Status;

@SuppressWarnings("unchecked")
public class AudioCacheService extends Service implements AsyncLoadTask {

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and is
	 * unregistered and nulled in onDestroy, so one instance of each is registered at a time.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Name of the cache file whose map is now in cache; it stays empty until a LOADED reply
	 * matches loadingFilename. queueSave compares against it to decide whether the current map
	 * must be saved first.
	 */
	private String loadedFilename = "";
	private boolean loading;
	/**
	 * Set by startLoad and cleared by the matching LOADED, CANCELLED or ERROR reply. startLoad
	 * rejects a name equal to this one, so a second request for the file already loading is
	 * dropped.
	 */
	private String loadingFilename;
	/**
	 * Cache file to load after the running save finishes; set by queueSave and started by
	 * AudioCacheSaverReceiver on any save outcome.
	 */
	private String queuedFilename = "";
	private boolean saving;
	/**
	 * Set by startSave and cleared by the matching saver reply or in onCreate/onDestroy; startSave
	 * rejects a name equal to this one.
	 */
	private String savingFilename;

	/**
	 * Starts as a fresh map, is replaced by the map parcelled in a LOADED reply, and is set to
	 * null in onDestroy, which is why every delegating method checks for null.
	 */
	private AsyncLoadTask cache = new AudioCacheMap();
	/**
	 * Receives status changes forwarded by the wrapper listener that is installed on each map.
	 */
	private CacheListener listener;

	private final Handler handler = new Handler();

	/**
	 * Asks AudioCacheLoader to read a cache file; the map comes back asynchronously through
	 * AudioCacheLoaderReceiver. Null or empty names, a null cache and a repeat of the name already
	 * loading are ignored.
	 */
	final void startLoad(final String filename) {
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(loadingFilename)) {
			// Start AudioCacheLoader intent passing in filename
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", filename);
			// The state is recorded before the service starts, so the loader's reply, matched by
			// filename in the receiver, finds loadingFilename already set.
			loading = true;
			loadingFilename = filename;
            startService(intent);
            // If filename is the queued filename for loading, clear it
			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}
	
	/**
	 * Sends the whole current map together with the target file name to AudioCacheSaver; the reply
	 * arrives in AudioCacheSaverReceiver. The same guards as in startLoad apply, so a second save
	 * to the file already being saved is dropped.
	 */
	private void startSave(final String filename) {
		if (filename != null && filename.length() > 0
				&& cache != null
				&& !filename.equals(savingFilename)) {
			// Start AudioCacheSaver intent passing in filename and cache
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast needs cache to be an AudioCacheMap; this holds for the field's initial
			// value and for the map set by the loader receiver.
			intent.putExtra("net.mivorio.dev594165.app804156.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(intent);
		}
	}

	/**
	 * False when cache is null, for example after onDestroy.
	 */
	@Override
	public final boolean isCached(final String sourceFilename) {
		boolean cached = false;
		if (cache != null)
			cached = cache.isCached(sourceFilename);
		return cached;
	}

	/* (non-Javadoc)
	 * @see AsyncLoadTask#hasItem(java.lang.String)
	 */
	@Override
	public final boolean hasItem(final String sourceFilename) {
		boolean hasItem = false;
		if (cache != null)
			hasItem = cache.hasItem(sourceFilename);
		return hasItem;
	}

	/* (non-Javadoc)
	 * @see AsyncLoadTask#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(final String sourceFilename) {
		// Returns CacheItem.empty() rather than null when there is no map, so callers get an
		// object in either case.
		CacheItem item;
		if (cache != null)
			item = cache.getItem(sourceFilename);
		else
			item = CacheItem.empty();
		return item;
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#getPartialPath(java.lang.String)
	 */
	@Override
	public final String getPartialPath(final String sourceFilename) {
		// Like the other getters, this falls back to an empty string when cache is null.
		String partialPath = "";
		if (cache != null)
			partialPath = cache.getPartialPath(sourceFilename);
		return partialPath;
	}

	/* (non-Javadoc)
	 * @see AsyncLoadTask#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(final String sourceFilename) {
		String filePath = "";
		if (cache != null)
			filePath = cache.getFilePath(sourceFilename);
		return filePath;
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#getStatus(java.lang.String)
	 */
	@Override
	public final Status getStatus(final String sourceFilename) {
		// Reports Status.NONE when there is no map.
		Status status = Status.NONE;
		if (cache != null)
			status = cache.getStatus(sourceFilename);
		return status;
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(final String sourceFilename, final int progress) {
		// Setters do nothing at all when cache is null.
		if (cache != null)
			cache.setProgress(sourceFilename, progress);
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#setProgressWithStatus(java.lang.String, int, Status)
	 */
	@Override
	public final void setProgressWithStatus(final String sourceFilename, final int progress, final Status status) {
		if (cache != null)
			cache.setProgressWithStatus(sourceFilename, progress, status);
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(final String sourceFilename, final String filePath) {
		if (cache != null)
			cache.setFilePath(sourceFilename, filePath);
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#setStatus(java.lang.String, Status)
	 */
	@Override
	public final void setStatus(final String sourceFilename, final Status status) {
		if (cache != null)
			cache.setStatus(sourceFilename, status);
	}
	
	/* (non-Javadoc)
	 * @see AsyncLoadTask#setAvailable(java.lang.String, boolean)
	 */
	@Override
	public final void setAvailable(final String sourceFilename, final boolean available) {
		if (cache != null)
			cache.setAvailable(sourceFilename, available);
	}

	/* (non-Javadoc)
	 * @see AsyncLoadTask#generatePath(java.lang.String)
	 */
	@Override
	public final String generatePath(final String sourceFilename) {
		String path = "";
		if (cache != null)
			path = cache.generatePath(sourceFilename);
		return path;
	}

	/* (non-Javadoc)
	 * @see AsyncLoadTask#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
		String cacheDirectory = "";
		if (cache != null)
			cacheDirectory = cache.getCacheDirectory();
		return cacheDirectory;
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one, and null stops forwarding.
	 */
	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Handles the three save outcomes. Replies for any name other than savingFilename are ignored,
	 * so a stale reply cannot clear the state of the current save. Every outcome clears the saving
	 * state and then starts the queued load, which completes queueSave's save-then-load sequence.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
					Intent response = new Intent();
					response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", cacheFilename);
					sendBroadcast(response);
					saving = false;
					// Clearing this lets a later startSave for the same file go ahead, since
					// startSave rejects the name held here.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						// Example: with map "a" loaded, queueSave("b") saves "a" and queues "b";
						// this SAVED reply for "a" then loads "b".
						startLoad(queuedFilename);
						// startLoad already clears queuedFilename when it starts that name; this
						// reset also covers a load that startLoad refused because the name was
						// already loading.
						queuedFilename = "";
					}
				}
			} else if ("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
					broadcastCancelled(cacheFilename);
					saving = false;
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
					// broadcastError sends an empty FILE extra, so listeners learn of the failure
					// but not which file it concerned.
					broadcastError();
					saving = false;
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Handles the loader's outcomes, again only for the name in loadingFilename. On LOADED the
	 * parcelled map replaces the service's map and loadedFilename is updated. On CANCELLED or
	 * ERROR the current map and loadedFilename stay as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
					loadedFilename = cacheFilename;
					// Get AudioCache from Intent and set
					cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev594165.app804156.extra.AUDIO_CACHE");
					// If filename is the queued filename for loading, clear it
					if (cacheFilename.equals(queuedFilename))
						queuedFilename = "";
					// The same forwarding listener as in onCreate is put on the new map, so its
					// status changes are broadcast and passed on to the service's listener.
					cache.setListener(new CacheListener() {

						@Override
						public final void setStatus(final String sourceFilename,
								final Status status) {
							broadcastStatusChange(sourceFilename, status);
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.setStatus(sourceFilename, status);
							}
						}
					});
					Intent response = new Intent();
					response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", cacheFilename);
					// The LOADED broadcast is sent before loadingFilename is cleared; the new map
					// is already in place when receivers react.
					sendBroadcast(response);
					loading = false;
					loadingFilename = "";
				}
			} else if ("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
					broadcastCancelled(cacheFilename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Every
	 * branch acts only for a non-empty FROM_URI that the map already holds, so downloads the map
	 * does not track are ignored. CANCELLED updates the status without a broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Handle broadcast action DOWNLOADING
			if ("net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				String sourceFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
				// If source filename is not empty
				// and if cache contains source filename
				if (sourceFilename != null && sourceFilename.length() > 0
						&& cache.hasItem(sourceFilename)) {
					// Get destination filename from intent
					String destinationFilename = intent
							.getStringExtra("net.mivorio.dev594165.app804156.extra.TO_PATH");
					// Marks the item as downloading before announcing it, so a receiver that reads
					// the status sees DOWNLOADING.
					cache.setStatus(sourceFilename, Status.DOWNLOADING);
					// Broadcast DOWNLOADING action to all calling broadcast
					// receivers with source filename and destination filename
					Intent response = new Intent();
					response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADING");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
					response.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", destinationFilename);
					sendBroadcast(response);
				}
			}
			// Handle broadcast action DOWNLOADED
			if ("net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String sourceFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
				// If source filename is not empty
				// and if cache contains source filename
				if (sourceFilename != null && sourceFilename.length() > 0
						&& cache.hasItem(sourceFilename)) {
					// Get destination filename from intent
					String destinationFilename = intent
							.getStringExtra("net.mivorio.dev594165.app804156.extra.TO_PATH");
					// Mark source filename as available in cache
					cache.setAvailable(sourceFilename, true);
					// Set "Downloaded" status for source filename in cache
					cache.setStatus(sourceFilename, Status.DOWNLOADED);
					// AUTOPLAY is carried over from the downloader's broadcast, defaulting to
					// false, and passed on in the DOWNLOADED response.
					boolean autoplay = intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
					// Broadcast DOWNLOADED action to all calling broadcast
					// receivers with source filename, destination filename and autoplay
					Intent response = new Intent();
					response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.DOWNLOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
					response.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", destinationFilename);
					response.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", autoplay);
					sendBroadcast(response);
				}
			// Handle broadcast action CANCELLED
			} else if ("net.mivorio.dev594165.app804156.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String sourceFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
				// If source filename is not empty
				// and if cache contains source filename
				if (sourceFilename != null && sourceFilename.length() > 0
						&& cache.hasItem(sourceFilename)) {
					// Set "Cancelled" status for source filename in cache
					cache.setStatus(sourceFilename, Status.CANCELLED);
					// (do not broadcast)
				}
			// Handle broadcast action ERROR
			} else if ("net.mivorio.dev594165.app804156.FileDownloader.broadcast.ERROR".equals(action)) {
				String sourceFilename = intent
						.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
				// If source filename is not empty
				// and if cache contains source filename
				if (sourceFilename != null && sourceFilename.length() > 0
						&& cache.hasItem(sourceFilename)) {
					// Set "Error" status for source filename in cache
					cache.setStatus(sourceFilename, Status.ERROR);
					// Get error message String from intent
					String errorMessage = intent
							.getStringExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE");
					// A non-empty message goes out in the FILE extra of an ERROR broadcast;
					// otherwise broadcastError sends one with an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						// Broadcast ERROR action to all calling broadcast
						// receivers with error message String
						Intent response = new Intent();
						response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ERROR");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("net.mivorio.dev594165.app804156.extra.FILE", errorMessage);
						sendBroadcast(response);
					} else
						broadcastError();
				}
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// A new ServiceBinder around this service is returned on every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The map is replaced when it is null or the shared AudioCacheMap.EMPTY instance, so the
		// listener set next goes on a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new CacheListener() {
			@Override
			public final void setStatus(final String sourceFilename, final Status status) {
				broadcastStatusChange(sourceFilename, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.setStatus(sourceFilename, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev594165.app804156.FileDownloader.broadcast.ERROR");
			// Each filter also lists CATEGORY_DEFAULT, the same category this service adds to its
			// own broadcasts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Registering the saver receiver resets the saving state, because replies for a
				// save started before registration would not arrive here.
				saving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev594165.app804156.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				// The loading state is reset in the same way, for the same reason.
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * On API 33 (TIRAMISU) and later the overload with a flag is used, and RECEIVER_NOT_EXPORTED
	 * keeps the receivers from taking broadcasts sent by other apps. Older releases lack that
	 * overload and use the two-argument form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Sends a cancel request only while the item's status is DOWNLOADING; in QUEUED or any other
	 * state nothing is sent. The change to CANCELLED arrives later through FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String sourceFilename) {
		if (cache != null && sourceFilename != null
				&& sourceFilename.length() > 0) {
			final Status status = cache.getStatus(sourceFilename);
			if (status == Status.DOWNLOADING) {
				final Intent intent = new Intent(
						"net.mivorio.dev594165.app804156.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI",
						sourceFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when a delete was started or no file was left to delete. Returns false when
	 * caching is disabled, the name is empty, or the item is not cached. For an existing file, the
	 * outcome arrives later as a DELETED or ERROR broadcast, so true does not mean the file is
	 * already gone.
	 */
	public final boolean deleteItem(final String sourceFilename) {
		boolean success = false;
		if (cache != null && sourceFilename != null
				&& sourceFilename.length() > 0) {
			// Return if caching is not enabled
			if (!CachePreferences.isCacheEnabled())
				return false;
			// If cache contains source filename
			if (cache.isCached(sourceFilename)) {
				// Get file path for source filename from cache
				final String filePath = cache.getFilePath(sourceFilename);
				// Return true if file path is empty or null
				if (filePath == null || filePath.length() <= 0)
					return true;
				// If destination file exists, delete it asynchronously
				// (either broadcast DELETED or ERROR action with filename
				// depending on return value)
				File file = new File(filePath);
				if (file.exists()) {
					// Runs with the deletion result; on success the item is marked unavailable and
					// READY and a DELETED broadcast carries both paths.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean deleted) {
							Intent intent;
							if (deleted) {
								setAvailable(sourceFilename, false);
								setStatus(sourceFilename, Status.READY);
								intent = new Intent();
								intent.setAction(
										"net.mivorio.dev594165.app804156.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
								intent.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", filePath);
							} else {
								// The error text comes from a string resource formatted with the
								// file path.
								String errorMessage = getString(R.string.unable_to_delete_file,
										filePath);
								intent = new Intent();
								intent.setAction(
										"net.mivorio.dev594165.app804156.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.mivorio.dev594165.app804156.extra.ERROR_MESSAGE", errorMessage);
								// Unlike broadcastError, this ERROR broadcast names the source
								// filename in FILE.
								intent.putExtra("net.mivorio.dev594165.app804156.extra.FILE", sourceFilename);
							}
							sendBroadcast(intent);
						}
					});
					deleter.execute(filePath);
					success = true;
				} else {
					// When the recorded file no longer exists, only the map is updated and no
					// broadcast is sent.
					cache.setAvailable(sourceFilename, false);
					cache.setStatus(sourceFilename, Status.READY);
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Switches the service to the cache file destinationFilename, which must not be null. With
	 * nothing loaded, it loads that file directly. With a different file loaded, it first saves
	 * the current map under the loaded name and queues the new name. With the same file loaded, it
	 * only clears the queue. Example: loadedFilename "a", call with "b": queuedFilename becomes
	 * "b" and startSave("a") runs; the SAVED reply for "a" then calls startLoad("b").
	 */
	public final void queueSave(final String destinationFilename) {
		if (destinationFilename.length() > 0) {
			// If loaded filename is null or zero-length, start loader
			if (loadedFilename == null || loadedFilename.length() == 0) {
				startLoad(destinationFilename);
			} else if (!destinationFilename.equals(loadedFilename)) {
				// If destination filename is not the loaded filename, queue
				// save and load operations
				queuedFilename = destinationFilename;
				startSave(loadedFilename);
			} else queuedFilename = "";
		}
	}

	/**
	 * Dispatches on the intent action; START, SET_ITEM and unrecognised actions do nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent.getAction();

		if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.SAVE_CACHE")) {
			String cacheFilename = intent
					.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
			// A missing or empty FILENAME falls back to a fixed default cache file name, and
			// loading uses the same default.
			if (cacheFilename == null || cacheFilename.length() == 0)
				cacheFilename = "net.mivorio.dev594165.app804156_cache.dat";
			startSave(cacheFilename);
		} else if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.LOAD_CACHE")) {
			String cacheFilename = intent
					.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME");
			if (cacheFilename == null || cacheFilename.length() == 0)
				cacheFilename = "net.mivorio.dev594165.app804156_cache.dat";
			startLoad(cacheFilename);
		} else if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.DOWNLOAD")) {
			// Start async download
			final String sourceFilename = intent
					.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", false);
			download(sourceFilename, overwrite, autoplay);
		} else if (action.equals("net.mivorio.dev594165.app804156.AudioCache.action.DELETE")) {
			final String sourceFilename = intent
					.getStringExtra("net.mivorio.dev594165.app804156.extra.FROM_URI");
			deleteItem(sourceFilename);
		}
		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// it has been killed.
		return START_NOT_STICKY;
	}

	/**
	 * Returns true when the file was already cached and present, or when a download was handed to
	 * FileDownloader. Returns false for an empty name or when caching is off. Without overwrite, a
	 * cached item whose file still exists is set to READY and announced with ALREADY_IN_CACHE.
	 * This happens even when caching is disabled, because that check comes first.
	 */
	public final boolean download(final String sourceFilename, final boolean overwrite, final boolean autoplay) {
		boolean success = false;
		if (cache != null && sourceFilename != null
				&& sourceFilename.length() > 0) {
			// Check for overwrite
			if ((!overwrite) && cache.isCached(sourceFilename)) {
				final String destinationFilename = cache.getFilePath(sourceFilename);
				// If the recorded file is missing, execution falls through and downloads the file
				// again to a newly generated path.
				if (new File(destinationFilename).exists()) {
					cache.setStatus(sourceFilename, Status.READY);
					Intent response = new Intent();
					response
							.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ALREADY_IN_CACHE");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
					response
							.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", destinationFilename);
					response.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", autoplay);
					sendBroadcast(response);
					return true;
				}
			}
			// Return if caching is not enabled
			if (!CachePreferences.isCacheEnabled())
				return false;
			// Set cache status for source filename to QUEUED
			cache.setStatus(sourceFilename, Status.QUEUED);
			// Ensure cache directory exists
			new File(cache.getCacheDirectory()).mkdirs();
			// Generate filename for destination path and set file path
			final String destinationFilename = cache.generatePath(sourceFilename);
			// The generated path is stored in the map before the downloader starts, and TO_PATH is
			// read back from the map, so the map and the downloader use the same path.
			cache.setFilePath(sourceFilename, destinationFilename);
			// Start FileDownloader intent passing
			// source filename and file destination
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.FROM_URI", sourceFilename);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.TO_PATH", cache.getFilePath(sourceFilename));
			intent.putExtra("net.mivorio.dev594165.app804156.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("net.mivorio.dev594165.app804156.extra.AUTOPLAY", autoplay);
			intent.putExtra("net.mivorio.dev594165.app804156.extra.OVERWRITE", false);
			ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			intent.putStringArrayListExtra(
					"net.mivorio.dev594165.app804156.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptables);
			startService(intent);
			success = true;
		}
		return success;
	}

	/**
	 * The status is sent as its enum name string, which Status.valueOf turns back into the
	 * constant.
	 */
	final void broadcastStatusChange(final String filename, final Status status) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev594165.app804156.extra.STATUS", status.name());
		intent.putExtra("net.mivorio.dev594165.app804156.extra.FILE", filename);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev594165.app804156.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Used for both loader and saver cancellations; the action is the same, so only the FILENAME
	 * extra tells them apart.
	 */
	final void broadcastCancelled(final String cacheFilename) {
		Intent response = new Intent();
		response.setAction("net.mivorio.dev594165.app804156.AudioCache.broadcast.CANCELLED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("net.mivorio.dev594165.app804156.extra.FILENAME", cacheFilename);
		sendBroadcast(response);
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Unregisters the receivers, starts one last save of the loaded map, then detaches and drops
	 * the map. After the unregistering, no receiver in this service is left to get the saver's
	 * reply.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// Runs after savingFilename has been cleared, so startSave's duplicate check cannot block
		// it; it does nothing when no file was ever loaded and loadedFilename is empty.
		startSave(loadedFilename);
		// The listener is removed so the map no longer calls back into this service once the map
		// is dropped.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

}
