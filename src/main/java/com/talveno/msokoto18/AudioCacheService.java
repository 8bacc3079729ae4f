/*
 * Keeps the map of downloaded audio items for the selected cache file and drives helper services
 * that download, save, load and update entries, then reports each result as a local broadcast.
 * Requests arrive through onStartCommand actions or bound-method calls. Helper results come back
 * to four inner receivers registered in onCreate, which update item status in cacheMap, the
 * pending-download set and the save/load bookkeeping. Saves and loads are serialised:
 * savingFilename and loadingFilename mark the one in flight, and a load asked for during a save
 * waits in queuedFilename. Started downloads keep the service in the foreground until
 * activeDownloads returns to zero, when unsaved changes are written.
 */
package com.talveno.msokoto18;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheItemListener {
    /**
     * Intent actions that onStartCommand dispatches on; SAVE and LOAD read EXTRA_FILENAME, while
     * DOWNLOAD and DELETE read EXTRA_FROM_URI.
     */
    public static final String ACTION_START = "com.talveno.msokoto18.AudioCache.action.START";
    public static final String ACTION_LOAD = "com.talveno.msokoto18.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE = "com.talveno.msokoto18.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.talveno.msokoto18.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.talveno.msokoto18.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.talveno.msokoto18.AudioCache.action.DELETE";

    /**
     * Extra keys shared by incoming requests, helper-service intents and outgoing broadcasts;
     * FROM_URI carries an item's URL, which is also the key used for that item in cacheMap.
     */
    public static final String EXTRA_FROM_URI = "com.talveno.msokoto18.extra.FROM_URI";
	public static final String EXTRA_FILENAME = "com.talveno.msokoto18.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.talveno.msokoto18.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.talveno.msokoto18.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.talveno.msokoto18.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.talveno.msokoto18.extra.ONLY_IF_CHANGED";

	/**
	 * Outcome broadcasts; error broadcasts carry the affected name under EXTRA_FILE and, when one
	 * is known, text under EXTRA_ERROR_MESSAGE.
	 */
	public static final String BROADCAST_SAVED = "com.talveno.msokoto18.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.talveno.msokoto18.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.talveno.msokoto18.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED="com.talveno.msokoto18.AudioCache.broadcast.LOADED";
	public static final String EXTRA_ERROR_MESSAGE = "com.talveno.msokoto18.extra.ERROR_MESSAGE";

    public static final String EXTRA_FILE = "com.talveno.msokoto18.extra.FILE";
    /**
     * EXTRA_STATUS holds a CacheItem.Status enum name as a string, and EXTRA_TO_PATH the local
     * file of an item.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.talveno.msokoto18.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.talveno.msokoto18.extra.STATUS";
    public static final String BROADCAST_DOWNLOADED = "com.talveno.msokoto18.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.talveno.msokoto18.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.talveno.msokoto18.AudioCache.broadcast.DELETED";
    public static final String EXTRA_TO_PATH = "com.talveno.msokoto18.extra.TO_PATH";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.talveno.msokoto18.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Outside listener that mapItemListener forwards each status change to; while null, changes
     * are only broadcast.
     */
    private CacheItemListener.CacheItemCallback itemListener;
	/**
	 * Name of the cache file whose save is running, or empty; startSave skips a second save of
	 * this name and loadFile queues behind any non-empty value.
	 */
	private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the loader is reading, or empty; a repeat load of it is ignored, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results for other names are dropped.
     */
    private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
	private long lastSaveTime; // start time of the last save that reached the file (as returned by System.currentTimeMillis())
	private long savingStartTime; // start time of the save in savingFilename
	private long lastChangeTime; // last time cache was changed
	/**
	 * URLs with a download in flight; created on first add and set back to null once emptied, so
	 * every reader tests for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started by startDownload and not yet finished; when finishDownload brings it to
	 * zero, the foreground notification goes and a save runs if needed.
	 */
	private int activeDownloads;
	/**
	 * Built once and reused, so each progress update changes the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;


    /**
     * Name of the cache file whose map is in cacheMap, empty until setCurrentFile runs; downloads
     * record it so their results can be routed back.
     */
    String currentFilename = "";
    /**
     * Holds one name, so a later load request made during a save replaces an earlier one.
     */
    private String queuedFilename = ""; // filename to load once the current save finishes
	
	/**
	 * Static, so it outlives a service instance; created on the first registerMap, and a
	 * ConcurrentHashMap, so it takes access from several threads without outside locking.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Attached to every map this service adopts, turning the map's delete results into
	 * BROADCAST_DELETED or an error broadcast.
	 */
	private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        // Reports the result of deleting a cached file.
        public final void onDeleteResult(String cacheKey, String filePath, boolean success) {
            if (success) broadcastDeleted(cacheKey, filePath);
            else broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * The map for currentFilename; onDestroy sets it to null, which is why the public accessors
     * below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Every status change in the adopted map stamps lastChangeTime, which makes
	 * hasChangesSinceSave true and so drives the next save.
	 */
	private CacheItemListener.CacheItemCallback mapItemListener = new CacheItemListener.CacheItemCallback() {
		@Override
		public final void onStatusChanged(String cacheKey, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(cacheKey, newStatus);
            // Just pass this through
            if (itemListener != null) itemListener.onStatusChanged(cacheKey, newStatus);
		}
	};

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'; e.g.
     * "a/b\c.mp3" gives "b\c.mp3", "x\y.mp3" gives "y.mp3", and null gives "".
     */
    static private String baseName(String path) {
        int slash;
        if (path == null) return "";
        slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        if (slash >= 0) path = path.substring(slash+1);
        return path;
    }

    /**
     * A set, so adding a URL twice keeps one copy; the DOWNLOADING broadcast re-adds a URL
     * startDownload already added.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Clamps at zero so an extra finish cannot drive the count negative; e.g. with two active, the
     * first call leaves 1 and stays in the foreground, the second reaches 0, saves if changed and
     * leaves the foreground.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true); // This removes the notification
        }
    }

	/**
	 * Hands a download that finished for a cache file other than the current one to the updater
	 * service, with its cache name, URL and path; any null or empty argument makes this do
	 * nothing.
	 */
	private void startUpdater(String cacheKey, String originalUrl, String filePath, Intent downloadedIntent) {
		if (cacheKey == null || cacheKey.isEmpty() || originalUrl == null || originalUrl.isEmpty()
            || filePath == null || filePath.isEmpty()) return;
        Intent intent = new Intent("com.talveno.msokoto18.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// Copied first, so the three extras put below replace any same-named key from the
		// downloader.
		if (downloadedIntent != null) intent.putExtras(downloadedIntent.getExtras());
		intent.putExtra("com.talveno.msokoto18.extra.AUDIO_CACHE_FILENAME", cacheKey);
		intent.putExtra("com.talveno.msokoto18.extra.KEY", originalUrl);
		intent.putExtra("com.talveno.msokoto18.extra.PATH", filePath);

		// The updater's SAVED, CANCELLED and ERROR broadcasts are handled by
		// AudioCacheUpdaterReceiver.
		ContextCompat.startForegroundService(this, intent);
	}

    /**
     * The broadcast helpers share one shape: an action, CATEGORY_DEFAULT so they match filters
     * that list it, and their extras.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used where no name or text is passed
     * on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Saves currentFilename only if a status change came after the start of the last successful
     * save; startSave still skips an empty name or a name already saving.
     */
    private void saveIfChanged() {
        if (!hasChangesSinceSave()) return;
        System.currentTimeMillis();
        startSave(currentFilename, cacheMap);
    }

	/**
	 * These setters delegate to cacheMap and do nothing once onDestroy has cleared it; status
	 * changes come back through mapItemListener.
	 */
	public final void setItemStatus(String cacheKey, CacheItem.Status status) {
			if (cacheMap != null) cacheMap.setStatus(cacheKey, status);

	}

	public final void setItemProgress(String cacheKey, int progress) {
		if (cacheMap != null) cacheMap.setProgress(cacheKey, progress);
	}

    public final void setItemFlag(String cacheKey, boolean set) {
        if (cacheMap != null) cacheMap.setCached(cacheKey, set);
    }

    /**
     * Sends the enum name, which receivers can turn back into a status with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * An empty or null key is ignored and a null map removes the entry, since ConcurrentHashMap
	 * accepts neither null keys nor null values.
	 */
	public static void registerMap(String cacheKey, AudioCacheMap cacheMap) {
		if (cacheKey == null || cacheKey.length() < 1) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null) {
			if (cacheMap != null) cacheMaps.put(cacheKey, cacheMap);
			else cacheMaps.remove(cacheKey);
		}
	}

	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String cacheKey) {
		if (cacheKey == null || cacheKey.length() < 1 || cacheMaps == null) return null;
		return cacheMaps.get(cacheKey);
	}

    /**
     * Records in this service's private preferences that a cache file was absent, under
     * "notfound_" plus its name; apply writes in the background.
     */
    private static void markNotFound(Context context, String cacheKey) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (cacheKey==null || cacheKey.length()<1) return;
        preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + cacheKey, true);
        editor.apply();
    }

    /**
     * Reads the flag markNotFound sets, false when it was never set; expects a non-null name.
     */
    static boolean isNotFound(Context context, String cacheKey) {
        SharedPreferences preferences;
        boolean result = false;
        if (cacheKey.length()<1) return result;
        preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) result = preferences.getBoolean("notfound_" + cacheKey, false);
        return result;
    }

	/**
	 * Registers the map under the name before starting the saver, so getCacheMap finds it, and
	 * records the start time that a successful save copies into lastSaveTime.
	 */
	private void startSave(String cacheKey, AudioCacheMap cacheMap) {
		if (cacheKey == null || cacheKey.length() < 1 || cacheMap == null || cacheKey.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(cacheKey, cacheMap);
		intent.putExtra(EXTRA_FILENAME, cacheKey);
        savingFilename = cacheKey;
        savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves the current map under the given name, which need not be currentFilename.
	 */
	final void saveFile(String cacheKey) {
		startSave(cacheKey, cacheMap);
	}

	final void setCurrentFile(String cacheKey, boolean merge) {
	// Set the cache file to use; if it isn't registered yet, create it and start loading it.
		AudioCacheMap newMap;
        // A registered map is adopted instead of being reloaded.
        newMap = getCacheMap(cacheKey);
        if (newMap == null) {
            // Unknown name: start an empty map, register it at once so a second call finds it, and
            // ask the loader to fill it; the loader's LOADED result for the current file calls
            // this again with merge set.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemCallback = mapItemListener;
            registerMap(cacheKey, cacheMap);
            loadFile(cacheKey);
        } else {
            // Rewired so delete results and status changes of the adopted map reach this service.
            newMap.deleteListener = mapListener;
            newMap.itemCallback = mapItemListener;
            // The old map's entries are merged into the registered one; skipped when both are the
            // same object.
            if (merge && cacheMap != null && newMap != cacheMap) {
                // Copy current cache map onto loaded one, and use as new map
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = cacheKey;
	}

	/**
	 * A request for the file already loading is ignored. loadingFilename is cleared by the loader
	 * receiver. A request made while a save runs waits in queuedFilename until the saver receiver
	 * starts it. Loading the queued file also clears the queue.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() < 1 || filename.equals(loadingFilename)) return;
		if (savingFilename != null && savingFilename.length() > 0) { queuedFilename = filename; return; }
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) queuedFilename = "";
	}

	/**
	 * Retires another cache file into the current one: that file's map takes the current entries,
	 * becomes cacheMap under currentFilename, its stored file is deleted in the background, it is
	 * flagged not found and its registry entry removed. Returns false for an empty name, the
	 * current file, or a name with no registered map.
	 */
	boolean mergeAndDelete(String filename) {
		if (filename == null || filename.length() < 1 || filename.equals(currentFilename)) return false;
        AudioCacheMap otherMap = getCacheMap(filename);
        if (otherMap==null) return false;
            if (otherMap != null) {
                // Attach our listener callbacks to the other cache
                otherMap.deleteListener = mapListener;
                otherMap.itemCallback = mapItemListener;
                // mergeFrom runs on the other map, so the current entries are copied onto it
                // before it replaces cacheMap.
                if (otherMap != cacheMap && cacheMap != null) {
                   otherMap.mergeFrom(cacheMap);
                }
                cacheMap = otherMap;
                // Registered under currentFilename so later saves and lookups of the current file
                // reach the merged map.
                registerMap(currentFilename, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean result) {
            }
            })).execute(path);
            // From here on isNotFound reports true for this name.
            markNotFound(this, filename);
            // Drop the merged map from the registry.
            if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
			return true;
	}

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true if the URL is already pending, is cached with its file still on disk, or a
     * download service was started. Returns false for no map, an empty URL or unavailable storage.
     * The foreground notification and the activeDownloads increment happen only when a download
     * service is started.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        String path;

        if (isPending(url)) return true;

        if (cacheMap==null || url==null || url.length() < 1) return false;

        // If not overwriting, check for the file in the cache.
        if (!overwrite && cacheMap.isCached(url)) {
            path = cacheMap.getPath(url);
            if ((new File(path)).exists()) {
                // Marks READY and answers with ALREADY_IN_CACHE rather than DOWNLOADED.
                cacheMap.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!StorageChecker.isAvailable()) return false;
        // QUEUED until the downloader's DOWNLOADING broadcast moves the item on.
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        (new File(cacheMap.getDirectory())).mkdirs();
        // The target path is stored before the download starts, so getItemPath returns it while
        // the download runs.
        path = cacheMap.generatePath(url);
        cacheMap.setPath(url, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url));
        // Asks the downloader for audio content and lists text/html as a type to refuse.
        intent.putExtra("com.talveno.msokoto18.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache file that started this download; FileDownloaderReceiver compares it with
        // currentFilename to decide whether the current map or the updater handles the result.
        intent.putExtra("com.talveno.msokoto18.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.talveno.msokoto18.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.talveno.msokoto18.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // The shared builder's text is reset here; progress updates later put the file name in it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Paired with finishDownload calls from the receivers when a result for this URL arrives.
        activeDownloads++;
        // Uses the same id as the progress updates, so those replace this notification rather than
        // adding one.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addPendingDownload(url);
        return true;
    }

    /**
     * The read accessors fall back to false, CacheItem.empty() or an empty path once cacheMap is
     * null.
     */
    public final boolean isItemCached(String url) {
        if (cacheMap != null) return cacheMap.isCached(url);
        return false;
    }

    public final boolean isItemLoaded(String url) {
        if (cacheMap != null) return cacheMap.hasItem(url);
        return false;
    }

    public final CacheItem getItem(String url) {
        if (cacheMap != null) return cacheMap.getItem(url);
        return CacheItem.empty();
    }

    public final String getItemPath(String url) {
        if (cacheMap != null) return cacheMap.getPath(url);
        return "";
    }

    /**
     * Returns true once the item is cached and storage is available, even though the delete runs
     * later and may fail; the outcome arrives as BROADCAST_DELETED or BROADCAST_ERROR. A cached
     * item with an empty path returns true with nothing changed.
     */
    public final boolean deleteItem(final String url) {
        String path;
        if (cacheMap==null || url==null || url.length()<1 || !StorageChecker.isAvailable() || !cacheMap.isCached(url)) return false;
        path = cacheMap.getPath(url);
        if (path != null && path.length()>0) {
            File file = new File(path);
            if (file.exists()) {
                final String filePath = path;
                final AudioCacheMap map = cacheMap; // onDestroy clears cacheMap before the result may arrive
                (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            map.setCached(url, false);
                            map.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, filePath);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                })).execute(path);
            } else { // File is already gone; just reset the item
                cacheMap.setCached(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
        }
        return true;
    }

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
	
	/**
	 * e.g. a save started at 100 ms succeeds and sets lastSaveTime to 100; a change at 105 ms
	 * gives 105 > 100, so there are changes; a change in the same millisecond as the save start
	 * does not count.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

    /**
     * The channel id must match the one created in onCreate; setOnlyAlertOnce keeps progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Routes downloader results: an event is handled when its cache file is the current one or the
     * current map already holds the URL. Terminal events drop the URL from pending and end one
     * active download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.talveno.msokoto18.extra.AUDIO_CACHE_FILENAME");
            // False for a missing cache name, so such events rely on the map lookup alone.
            boolean isCurrent = (cacheKey != null && cacheKey.equals(currentFilename));
            String from, to;
            PendingIntent autoplayIntent;
            boolean autoplay;

            if ("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    to = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from);
                    Intent intent_2 = new Intent();
                    intent_2.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    intent_2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_2.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
                    intent_2.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                    broadcastManager.sendBroadcast(intent_2);
                }
            }
            if ("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        to = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before removePending, which would make isPending false.
                        boolean wasPending = (isCurrent || isPending(from));
                        removePending(from);
                        broadcastDownloaded(from, to);
                        if (wasPending) finishDownload();
                    }
                    // A result for another cache file also goes to the updater with that file's
                    // name, even when the URL exists in the current map.
                    if (!isCurrent) {
                        to = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheKey, from, to, intent);
                    }
                }
            }
            if ("com.talveno.msokoto18.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    // Missing extras default to 0; the byte counts are narrowed to int, the type
                    // setProgress takes.
                    long progressBytes = intent.getLongExtra("com.talveno.msokoto18.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.talveno.msokoto18.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = path != null ? baseName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Same id as startForeground, so the ongoing notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.talveno.msokoto18.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(from)) {
                        removePending(from);
                        finishDownload();
                    }
                }
            }
            if ("com.talveno.msokoto18.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);
                    // Pass the message on if we have one, otherwise a plain error.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent intent_2 = new Intent();
                        intent_2.setAction(AudioCacheService.BROADCAST_ERROR);
                        intent_2.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage: the message, and the item under EXTRA_FILE.
                        intent_2.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                        intent_2.putExtra(AudioCacheService.EXTRA_FILE, from);
                        broadcastManager.sendBroadcast(intent_2);
                    }
                    else broadcastError();
                    // Ends an active download only when this service had counted it.
                    if (isCurrent || isPending(from)) {
                        removePending(from);
                        finishDownload();
                    }
                }
            }
        }
    }

	/**
	 * Reacts only to the file in savingFilename. Each end state clears it and then starts the
	 * queued load, so a load requested during a save waits for it. Only SAVED advances
	 * lastSaveTime, to the time the save started, so changes made while it ran stay unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

			if ("com.talveno.msokoto18.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = savingStartTime;
					broadcastManager.sendBroadcast(new Intent(AudioCacheService.BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
					// Cleared before loadFile, which would otherwise see a running save and queue
					// the request again.
					savingFilename = "";
					// Load the last requested file
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						// Also cleared when loadFile returned early because that name was already
						// loading.
						queuedFilename = "";
					}
				}
			}
			else if ("com.talveno.msokoto18.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// Load the last requested file
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.talveno.msokoto18.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// Load the last requested file
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED is accepted for the current file, or for any name when flagged for merge-and-delete;
	 * the other results act only for loadingFilename, and errors of a merge-and-delete load are
	 * not reported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if ("com.talveno.msokoto18.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDelete(filename)) {
							// Stamped so the next saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						if (filename.equals(currentFilename)) {
							// Adopts the loaded map, merging any entries the current map gathered.
							setCurrentFile(filename, true);
							if (filename.equals(queuedFilename)) queuedFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
                            loadingFilename = "";
						}
					}
				}
			}
			else if ("com.talveno.msokoto18.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
                    loadingFilename = "";
				}
			}
			else if ("com.talveno.msokoto18.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge-and-delete request is flagged not found and not
                // reported as an error.
                if (intent.getBooleanExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
			}
			else if ("com.talveno.msokoto18.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.talveno.msokoto18.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
				}
			}
		}
	}

    /**
     * Finishes downloads handed to the updater for a non-current cache file; only a still-pending
     * URL ends an active download, but SAVED is broadcast as DOWNLOADED in both cases.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talveno.msokoto18.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String originalUrl = intent.getStringExtra("com.talveno.msokoto18.extra.KEY");
				if (originalUrl != null && originalUrl.length() > 0) {
					String filePath = intent.getStringExtra("com.talveno.msokoto18.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						// Autoplay if requested
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try { autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}
					if (isPending(originalUrl)) {
						removePending(originalUrl);
                        broadcastDownloaded(originalUrl, filePath);
                        finishDownload();
					}
					else {
                        broadcastDownloaded(originalUrl, filePath);
                    }
				}
			} else if ("com.talveno.msokoto18.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String originalUrl = intent.getStringExtra("com.talveno.msokoto18.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0 && isPending(originalUrl)) {
                    removePending(originalUrl);
                    finishDownload();
                }
			}
			else if ("com.talveno.msokoto18.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String originalUrl = intent.getStringExtra("com.talveno.msokoto18.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0 && isPending(originalUrl)) {
                    removePending(originalUrl);
                    finishDownload();
                }
			}
		}
	}

	/**
	 * Creates a binder to bind to the {@link AudioCacheService}.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the id matches the builder's, and low importance, no
        // badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY map, so callbacks are not attached to EMPTY.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
        cacheMap.itemCallback = mapItemListener;
        // Each receiver is registered only while its field is null, so a receiver is not
        // registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talveno.msokoto18.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talveno.msokoto18.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talveno.msokoto18.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talveno.msokoto18.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talveno.msokoto18.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.talveno.msokoto18.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.talveno.msokoto18.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
                // Save and load bookkeeping starts empty when the receiver that clears it is
                // registered.
                savingFilename = "";
            }
		}

        if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talveno.msokoto18.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.talveno.msokoto18.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.talveno.msokoto18.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.talveno.msokoto18.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talveno.msokoto18.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.talveno.msokoto18.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.talveno.msokoto18.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Unregisters first so late helper results no longer change state, then saves pending changes,
	 * detaches the callbacks from the map, which may stay in the static registry, and drops it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loadingFilename = "";
        }
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after savingFilename is reset, so a save still running does not block this one;
		// results of either are no longer received.
		saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.itemCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returns START_NOT_STICKY for every action, so a killed service is not restarted until
	 * another start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;

        if (action.equals(ACTION_START)) {
        }

		if (action.equals(ACTION_SAVE)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name falls back to currentFilename, as in LOAD below.
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only after a status change since the last
            // successful save.
            if (!onlyIfChanged || hasChangesSinceSave()) saveFile(filename);
			return START_NOT_STICKY;
		}

		else if (action.equals(ACTION_LOAD)) {
			filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            loadFile(filename);
			return START_NOT_STICKY;
		}

        else if (action.equals(ACTION_SET_ITEM)) {

        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(url);
            return START_NOT_STICKY;
        }

		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

	/**
	 * We are using a binder to control this {@link Service}.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

}
