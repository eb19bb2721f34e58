/*
 * Keeps an in-memory audio cache map for the active cache file and drives the helper services that
 * download files and load, save or update maps, reacting to their local broadcasts. Callers either
 * start it with action intents (load, save, download, delete) or bind to it and call its public
 * methods. Each helper result becomes a change to map state plus a rebroadcast under this
 * service's own AudioCache actions. Maps sit in a static, process-wide registry keyed by file
 * name, so helper services and later instances reach the same objects. A download counter and a
 * set of pending URLs decide when the foreground notification is shown or removed and when the map
 * is saved. Loads and saves are guarded by the name of the file in flight, and a change time
 * compared with a save time decides whether a save is needed.
 */
package com.zalrabex.alaash;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds cacheMap while it is alive, but that map can outlive it through the static
 * registry.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Name of the cache file whose map is held in cacheMap, set by setActiveFilename. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no name is given. Downloads are tagged with it so their
     * broadcasts can be matched back to this map.
     */
    String activeFilename = "";
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry of maps by cache file name, shared by every instance in the process; created
     * on first registration.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Name of the load now in flight, or empty when there is none. startLoader skips a name equal
     * to it, and the loader receiver reports cancel and error results only for this name.
     */
    private String loadingFilename;
    /**
     * Name of the save now in flight, or empty when there is none. startSaver skips a name equal
     * to it, and the saver receiver acts only on results for this name.
     */
    private String savingFilename;
    /**
     * A file to load once the current save ends: each saver outcome starts a loader for it and
     * then empties it.
     */
    private String queuedFilename = "";
    /**
     * Downloads counted by showForegroundNotification. A finished, cancelled or failed download
     * that was counted lowers it. At zero the map is saved if it changed and the notification is
     * removed, and it is clamped so it never goes below zero.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds of the last item status change or applied load; compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a save started by this instance reports SAVED, not when the save begins.
     */
    private long lastSaveTime;
    /**
     * URLs handed to the downloader or reported as downloading. It is reset to null rather than
     * left empty once the last URL leaves, so every check tests it for null first.
     */
    private Set<String> pendingUrls;

    private StatusCallback externalStatusListener;
    /**
     * Turns deletion results reported by an AudioCacheMap into a DELETED broadcast or an ERROR
     * broadcast carrying a message. Field initializers run before the constructor body, so this is
     * already set when the constructor passes it to the first map.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public void onDeleteResult(String url, String filePath, boolean deleted) {
            if (deleted)
                notifyDeleted(url, filePath);
            else {
                String message = getString(R.string.unable_to_delete_file, filePath);
                notifyErrorMessage(url, message);
            }
        }
    };
    /**
     * Attached as statusCallback to every map this service adopts. Each change stamps
     * lastChangeTime, which keeps hasUnsavedChanges true until the next SAVED. The change is then
     * broadcast as STATUS_CHANGE and passed on to the external listener if one is set.
     */
    private StatusCallback internalStatusListener = new StatusCallback() {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            notifyStatusChange(state, url);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(url, state);
            }
        }
    };

    public AudioCacheService() {
        // Only the delete callback is attached here. The status callback is attached in onCreate,
        // once localBroadcastManager exists, because notifyStatusChange sends through that
        // manager.
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    static int getDefaultCacheSize() {
        // Shared by the constructor, onCreate and setActiveFilename, so every map created here
        // gets the same size.
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this same instance, so bound clients call the
        // public methods below on the service that owns cacheMap.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            // Low importance, no lock-screen content, and no badge, lights or vibration keep
            // frequent progress updates quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already made a map, so this only replaces a missing one or the shared
        // EMPTY_MAP. That way the callbacks set below are never attached to the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.statusCallback = internalStatusListener;

        // Each receiver is registered once per instance, guarded by its field, and removed in
        // onDestroy. LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.alaash.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalrabex.alaash.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalrabex.alaash.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalrabex.alaash.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalrabex.alaash.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.alaash.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalrabex.alaash.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalrabex.alaash.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name marks that no save is in flight; the saver receiver acts only on a
                // filename equal to this field.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.alaash.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalrabex.alaash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalrabex.alaash.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalrabex.alaash.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.alaash.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalrabex.alaash.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalrabex.alaash.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent needs an action, because equals is called on it. An unknown action
        // does nothing and still returns START_NOT_STICKY.
        String action = intent.getAction();
        // START only brings the service up, so onCreate has registered the receivers; nothing else
        // happens.
        if (action.equals("com.zalrabex.alaash.AudioCache.action.START")) {
            /*
             * no-op
             */
        } else if (action.equals("com.zalrabex.alaash.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
            // A missing or empty FILENAME falls back to activeFilename. If both are empty,
            // saveCache reaches startSaver with an empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && activeFilename != null && activeFilename.length() > 0) {
                filename = activeFilename;
            }
            boolean ignore_if_not_changed = intent.getBooleanExtra("com.zalrabex.alaash.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load came after
            // the last SAVED. Without it, every request saves unless the same file is already
            // saving.
            if (!ignore_if_not_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zalrabex.alaash.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && activeFilename != null && activeFilename.length() > 0) {
                filename = activeFilename;
            }
            // Uses the same fallback. startLoader ignores an empty name and a file already
            // loading. The loaded map is applied only if its name still equals activeFilename when
            // LOADED arrives.
            startLoader(filename);
        } else if (action.equals("com.zalrabex.alaash.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalrabex.alaash.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalrabex.alaash.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalrabex.alaash.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrabex.alaash.extra.AUTOPLAY_INTENT");
            // download() returns a boolean, but it is not reported back to whoever sent this
            // intent; results arrive only as broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalrabex.alaash.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
            // Same here: deleteItem's result is dropped, and the outcome is known only from the
            // DELETED or ERROR broadcast.
            deleteItem(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast touches the fields reset below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving runs before cacheMap is cleared because startSaver needs a non-null map.
        // startSaver also registers that map under activeFilename, so it stays reachable after
        // this service drops it. The saver receiver is already gone, so this instance never sees
        // that save finish.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // Detaching the callbacks stops a map that lives on in the registry from calling into
            // this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour; the cache map stays in memory.
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These setters forward to the held map and do nothing once onDestroy has cleared it. Any
     * status callback the map fires for them goes to internalStatusListener.
     */
    public final void setItemSize(String url, int size) {
        if (cacheMap != null)
            cacheMap.setItemSize(url, size);
    }

    public final void setItemSizeAndState(String url, int size, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setItemSizeAndState(url, size, state);
    }

    public final void setItemState(String url, CacheItem.CacheItemState state) {
        if (cacheMap != null)
            cacheMap.setItemState(url, state);
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null)
            cacheMap.setItemFlag(url, flag);
    }

    /**
     * Hands in the listener that each item status change is forwarded to (null to stop).
     */
    public final void setExternalStatusListener(StatusCallback listener) {
        // The listener is called after the STATUS_CHANGE broadcast for each change on a map that
        // carries internalStatusListener.
        externalStatusListener = listener;
    }

    /**
     * Each getter returns a neutral value when no map is held: an empty string, false, or
     * CacheItem.empty().
     */
    public final String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getCachePath();
        else return "";
    }

    /**
     * Returns false with no side effects when there is no map, the URL is empty, storage is
     * unavailable, or the item is not cached. Otherwise it returns true at once, before any
     * background deletion has finished. The outcome is known only from the DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(String url) {
        if (cacheMap == null || url == null || url.length() <= 0
                || !StorageChecker.isAvailable() || !cacheMap.isCached(url))
            return false;

        String filePath = cacheMap.getItemPath(url);
        // When the stored path is empty, nothing is changed, yet true is still returned.
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // Only an existing file is handed to the background task. Its callback uses the url
            // and filePath captured here.
            if (file.exists()) {
                // Delete this file in background.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // This runs after the background delete. It acts on whatever map
                            // cacheMap holds at that moment, which can differ from the one checked
                            // above if setActiveFilename ran in between.
                            cacheMap.setItemFlag(url, false);
                            cacheMap.setItemState(url, CacheItem.CacheItemState.READY);
                            notifyDeleted(url, filePath);
                        } else {
                            String message = getString(R.string.unable_to_delete_file, filePath);
                            notifyErrorMessage(url, message);
                        }
                    }

                }).execute(filePath);
            } else {
                // A file that is already gone needs no task: the item's flag and state are reset
                // at once, and no DELETED broadcast is sent.
                cacheMap.setItemFlag(url, false);
                cacheMap.setItemState(url, CacheItem.CacheItemState.READY);
            }
        }

        return true;
    }

    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(url);
        else return CacheItem.empty();
    }

    public final boolean containsItem(String url) {
        if (cacheMap != null)
            return cacheMap.containsItem(url);
        else return false;
    }

    public final boolean isCached(String url) {
        if (cacheMap != null)
            return cacheMap.isCached(url);
        else return false;
    }

    public final String getItemPath(String url) {
        if (cacheMap != null)
            return cacheMap.getItemPath(url);
        else return "";
    }

    public final String getItemName(String url) {
        if (cacheMap != null)
            return cacheMap.getItemName(url);
        else return "";
    }

    private void showForegroundNotification(Notification notification) {
        // Each call adds one to activeDownloads. The same notification id is reused, so repeated
        // calls replace one foreground notification instead of stacking new ones.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty names are ignored, and a null map removes the entry instead of storing it;
     * ConcurrentHashMap rejects null values. The registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        if (audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<>();

        if (audioCacheMaps != null) {
            if (cacheMap != null)
                audioCacheMaps.put(filename, cacheMap);
            else audioCacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && audioCacheMaps != null)
                ? audioCacheMaps.get(filename) : null;
    }

    /**
     * Records a true flag in this service's private preferences under "notfound_" plus the name,
     * for example "notfound_cache1" for "cache1". apply() writes to disk asynchronously. A null or
     * empty name writes nothing.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences settings = context.getSharedPreferences("AudioCacheService"
                , Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at 5000 ms after a save at 4000 ms gives true, and the next SAVED
        // stamps a later time that makes it false. Both start at 0, so a new instance with no
        // changes reports false.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under activeFilename. With no active file, startSaver ignores the call.
            startSaver(activeFilename, cacheMap);
        }
    }

    private void notifyStatusChange(CacheItem.CacheItemState state, String url) {
        // The state travels as its enum name string in STATUS, and the URL goes in FILE.
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.STATUS_CHANGE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.STATUS", state.name());
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILE", url);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download and progress update. Builders keep the values
        // set on them, so text and progress from one update stay until a later one overwrites
        // them. Its channel id matches the channel created in onCreate.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            String title = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(title)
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
     * Each notify method sends one local broadcast in the AudioCache namespace with
     * CATEGORY_DEFAULT; URLs go in FROM_URI and file paths in TO_PATH.
     */
    private void notifyAlreadyInCache(String url, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FROM_URI", url);
        resultIntent.putExtra("com.zalrabex.alaash.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void notifyDownloading(String url, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FROM_URI", url);
        resultIntent.putExtra("com.zalrabex.alaash.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void notifyDownloaded(String url, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FROM_URI", url);
        resultIntent.putExtra("com.zalrabex.alaash.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void notifyDeleted(String url, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FROM_URI", url);
        resultIntent.putExtra("com.zalrabex.alaash.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Generic error with an empty FILE, used where no message or URL is available.
     */
    final void notifyError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Same ERROR action as notifyError, but it carries a message and puts the URL in FILE.
     */
    final void notifyErrorMessage(String url, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILE", url);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name.
     */
    final void notifyLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void notifyCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Saves the held map under the given name, which may differ from activeFilename; startSaver
     * also registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Makes the map for the given cache file current. overwriteExisting decides whether the map
     * held until now is merged into a registered map before that map replaces it.
     */
    final void setActiveFilename(String filename, boolean overwriteExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Create new cache map
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = internalStatusListener;
            registerCacheMap(filename, cacheMap);

            // Trigger loading of new cache map
            startLoader(filename);
        } else {
            // A registered map gets this service's callbacks and replaces the current one. With
            // overwriteExisting set, the current map's items are merged into it first.
            map.deleteCallback = deleteCallback;
            map.statusCallback = internalStatusListener;
            if (overwriteExisting && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set last. The load started above reports back through a broadcast, and the loader
        // receiver compares that result with this name.
        activeFilename = filename;
    }

    /**
     * False when nothing is pending or the URL is null.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file present, or
     * when it was handed to FileDownloader. Returns false when the URL is null or empty, when
     * there is no map, or when storage is unavailable. Only a URL handed to FileDownloader shows
     * the notification and so raises activeDownloads; every other path leaves both unchanged.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true with no second notification or count. For
        // example, two calls for the same URL raise activeDownloads only once.
        if (isPending(url)) {
            return true;
        }

        // Check if the file has already been downloaded.
        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached entry counts only if its file still exists. A missing file falls through to
            // a fresh download.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getItemPath(url);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setItemState(url, CacheItem.CacheItemState.READY);
                    notifyAlreadyInCache(url, path);
                    return true;
                }
            }

            // Without available storage nothing is queued, and the method falls through to return
            // false.
            if (StorageChecker.isAvailable()) {
                // Display a notification.
                Notification foregroundServiceNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification and count go up before the downloader starts, so the matching
                // DOWNLOADED, CANCELLED or ERROR broadcast has a count to take back.
                showForegroundNotification(foregroundServiceNotification);

                cacheMap.setItemState(url, CacheItem.CacheItemState.QUEUED);

                // Start downloading file.
                File dir = new File(cacheMap.getCachePath());
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                dir.mkdirs();
                // The generated path is stored on the item before the downloader starts, so
                // TO_PATH and the map agree.
                String path = cacheMap.generateItemPath(url);
                cacheMap.setItemPath(url, path);
                Intent cacheIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                cacheIntent.putExtra("com.zalrabex.alaash.extra.FROM_URI", url);
                cacheIntent.putExtra("com.zalrabex.alaash.extra.TO_PATH", cacheMap.getItemPath(url));
                cacheIntent.putExtra("com.zalrabex.alaash.extra.ACCEPT_HEADER", "audio/*");
                cacheIntent.putExtra("com.zalrabex.alaash.extra.AUTOPLAY", autoplay);
                // Tagging the download with activeFilename lets the receiver tell whether it still
                // belongs to the map held when it ends.
                cacheIntent.putExtra("com.zalrabex.alaash.extra.AUDIO_CACHE_FILENAME", activeFilename);
                cacheIntent.putExtra("com.zalrabex.alaash.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    cacheIntent.putExtra("com.zalrabex.alaash.extra.AUTOPLAY_INTENT", autoplayIntent);
                cacheIntent.putExtra("com.zalrabex.alaash.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                cacheIntent.putStringArrayListExtra("com.zalrabex.alaash.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(cacheIntent);

                // Tracking the URL makes later calls for it return early until its download ends.
                trackPendingUrl(url);
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set on first use; adding a URL twice keeps one entry.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles the downloader's broadcasts. A broadcast is applied to the held map when its
     * AUDIO_CACHE_FILENAME equals activeFilename or the map already holds the URL. Only those
     * paths touch pendingUrls and activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set to 1 only for a finished download this instance counted, so the counter drops
            // once per download.
            int activeUrlDownloads = 0;

            String audioCacheFilename = intent.getStringExtra("com.zalrabex.alaash.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such broadcasts depend on containsItem.
            boolean hasActiveCacheMap = (audioCacheFilename != null && audioCacheFilename.equals(activeFilename));

            if ("com.zalrabex.alaash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download has started.
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
                // Also marks the URL pending, even when it was not started through download(), so
                // later download() calls for it return early. There is no return here; the checks
                // below simply do not match this action.
                if (url != null && url.length() > 0 && (hasActiveCacheMap || cacheMap.containsItem(url))) {
                    String path = intent.getStringExtra("com.zalrabex.alaash.extra.TO_PATH");
                    cacheMap.setItemState(url, CacheItem.CacheItemState.DOWNLOADING);
                    trackPendingUrl(url);
                    notifyDownloading(url, path);
                }
            }

            if ("com.zalrabex.alaash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download has finished.
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (hasActiveCacheMap || cacheMap.containsItem(url)) {
                    String toPath = intent.getStringExtra("com.zalrabex.alaash.extra.TO_PATH");
                    cacheMap.setItemFlag(url, true);
                    cacheMap.setItemState(url, CacheItem.CacheItemState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.zalrabex.alaash.extra.AUTOPLAY", false);
                    // Autoplay fires only when the broadcast carries both AUTOPLAY and a
                    // PendingIntent; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrabex.alaash.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                /* no-op */
                            }
                        }
                    }

                    // Counted when the download belongs to the active file or is pending here.
                    if (hasActiveCacheMap || isPending(url)) {
                        activeUrlDownloads = 1;
                    }
                    // Remove from pending items list
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    notifyDownloaded(url, toPath);
                    // For example, two downloads give activeDownloads 2. The first finish leaves
                    // 1, and the second reaches 0, which saves the map if it changed and removes
                    // the notification. The count is clamped so it never goes below 0.
                    if (activeUrlDownloads > 0) {
                        // Decrease the number of outstanding downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No more outstanding downloads. Save cache map to storage.
                            saveCacheIfChanged();
                            // Stop foreground service.
                            stopForeground(true);
                        }
                    }
                }
                // This runs even after the block above. For a download tagged with another cache
                // file, the updater service is started to record it in that file's map, carrying
                // every original extra plus the file name, KEY and PATH. With
                // startForegroundService, the updater has to call startForeground soon on Android
                // O and later.
                if (!hasActiveCacheMap) {
                    // Let the updater record the download in the cache map it belongs to.
                    String path = intent.getStringExtra("com.zalrabex.alaash.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.zalrabex.alaash.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.zalrabex.alaash.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.zalrabex.alaash.extra.KEY", url);
                        updaterIntent.putExtra("com.zalrabex.alaash.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            } // BROADCAST_DOWNLOADED

            if ("com.zalrabex.alaash.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress.
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (hasActiveCacheMap || cacheMap.containsItem(url)) {
                    long progressBytes = intent.getLongExtra("com.zalrabex.alaash.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zalrabex.alaash.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.zalrabex.alaash.extra.TO_PATH");
                    if (filePath == null)
                        filePath = "";
                    else {
                        // Shows only the file name, for example "/x/y/song.mp3" gives "song.mp3".
                        // A backslash is tried when there is no slash, and a path with neither is
                        // shown whole.
                        int i = filePath.lastIndexOf('/');
                        if (i < 0)
                            i = filePath.lastIndexOf('\\');
                        if (i >= 0)
                            filePath = filePath.substring(i + 1);
                    }

                    // Posting with the same id as startForeground updates the foreground
                    // notification in place. The byte counts are cast to int, so only values in
                    // int range are kept as given.
                    Notification foregroundServiceNotification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, foregroundServiceNotification);
                }
            }

            // Marks the item CANCELLED and releases its pending entry and count, like ERROR below,
            // but sends no AudioCache broadcast itself.
            if ("com.zalrabex.alaash.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File download has been cancelled.
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (hasActiveCacheMap || cacheMap.containsItem(url)) {
                    cacheMap.setItemState(url, CacheItem.CacheItemState.CANCELLED);
                    if (hasActiveCacheMap || isPending(url)) {
                        // Remove from pending items list
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrease the number of outstanding downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No more outstanding downloads. Save cache map to storage.
                            saveCacheIfChanged();
                            // Stop foreground service.
                            stopForeground(true);
                        }
                    }
                }
                return;
            } // BROADCAST_CANCELLED

            // With a message, the broadcast matches notifyErrorMessage. Without one, notifyError
            // sends an empty FILE, so listeners do not get the URL.
            if ("com.zalrabex.alaash.FileDownloader.broadcast.ERROR".equals(action)) {
                // File download has failed.
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                    return;
                if (hasActiveCacheMap || cacheMap.containsItem(url)) {
                    cacheMap.setItemState(url, CacheItem.CacheItemState.ERROR);
                    String message = intent.getStringExtra("com.zalrabex.alaash.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.ERROR");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.zalrabex.alaash.extra.ERROR_MESSAGE", message);
                        resultIntent.putExtra("com.zalrabex.alaash.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    } else {
                        notifyError();
                    }
                    if (hasActiveCacheMap || isPending(url)) {
                        // Remove from pending items list
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrease the number of outstanding downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // No more outstanding downloads. Save cache map to storage.
                            saveCacheIfChanged();
                            // Stop foreground service.
                            stopForeground(true);
                        }
                    }
                }
                return;
            } // BROADCAST_ERROR
        }
    }

    /**
     * Acts only on the save this instance started, whose filename equals savingFilename; other
     * names are ignored. Every outcome empties savingFilename, so the same file can be saved
     * again, and then starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.alaash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                if (filename == null)
                    return;
                if (filename.equals(savingFilename)) {
                    // Only SAVED stamps lastSaveTime. A cancelled or failed save leaves the
                    // changes counted as unsaved, so ONLY_IF_CHANGED requests still save.
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.zalrabex.alaash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                if (filename == null)
                    return;
                if (filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.zalrabex.alaash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                if (filename == null)
                    return;
                if (filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Skipped for an empty name, a null map, or a name already saving. For example, two saves of
     * "a" before its SAVED arrives start the saver once. The map is registered under the name
     * before the saver starts. With startForegroundService, the saver has to go foreground soon on
     * Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    private void notifySaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.zalrabex.alaash.AudioCache.broadcast.SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Handles the loader's broadcasts. A normal load becomes the current map. A load flagged
     * MERGE_AND_DELETE is folded together with the current map, and its own file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.alaash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;
                // The flag is read per broadcast, so merge loads and normal loads can share this
                // receiver.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.alaash.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Needs a file other than the active one and a registered map for that name;
                    // without them nothing happens and no LOADED is sent.
                    if (filename.length() > 0 && !filename.equals(activeFilename)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteCallback = deleteCallback;
                            map.statusCallback = internalStatusListener;

                            // Merge the maps.
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;

                            // Update list of cache maps using the current filename.
                            registerCacheMap(activeFilename, cacheMap);

                            // Delete the merged map file
                            File cachePath = getFileStreamPath(filename);
                            final String path = cachePath.getAbsolutePath();
                            if (cachePath.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                    @Override
                                    public void onResult(boolean success) {
                                    }

                                }).execute(path);
                            }
                            // Mark the map as no longer existing
                            markFileNotFound(AudioCacheService.this, filename);
                            // No longer needed
                            if (filename.length() > 0 && audioCacheMaps != null) {
                                audioCacheMaps.remove(filename);
                            }

                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next ONLY_IF_CHANGED save writes it under activeFilename.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                } else {
                    // A normal load applies only if it is for the active file. setActiveFilename
                    // then adopts the registered map, merging the current one into it if they
                    // differ. loadingFilename is emptied only after that call: if no map is
                    // registered and this was the load in flight, that call's startLoader sees the
                    // same name still loading and does not start it again.
                    if (filename.equals(activeFilename)) {
                        setActiveFilename(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Not applied, but a later load of this file is no longer blocked.
                        loadingFilename = "";
                    }
                }

                return;
            }

            // Reported only for the load in flight; the map already held is left as it is.
            if ("com.zalrabex.alaash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.zalrabex.alaash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are ignored. Only a failure of the load in flight is
                // reported, and it releases that load.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.alaash.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.zalrabex.alaash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.alaash.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.alaash.extra.MERGE_AND_DELETE", false);
                // For a merge load, the missing file is still flagged as not found. For the load
                // in flight, it is reported as a generic error.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from the updater that records downloads tagged with another cache file. A
     * URL pending here is released from pendingUrls and the download count, as in the downloader
     * receiver. Otherwise SAVED is only rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.alaash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.zalrabex.alaash.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.zalrabex.alaash.extra.AUTOPLAY", false);
                // Autoplay is read from the updater's broadcast; a cancelled PendingIntent is
                // ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrabex.alaash.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            /* no-op */
                        }
                    }
                }
                if (isPending(url)) {
                    // Remove from pending items list
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    notifyDownloaded(url, path);
                    // Decrease the number of outstanding downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // No more outstanding downloads. Save cache map to storage.
                        saveCacheIfChanged();
                        // Stop foreground service.
                        stopForeground(true);
                    }
                }  else {
                    notifyDownloaded(url, path);
                }
                return;
            } // BROADCAST_SAVED

            if ("com.zalrabex.alaash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;
                // Cancelled and failed updates only release a pending URL. No item state changes,
                // and nothing is broadcast.
                if (isPending(url)) {
                    // Remove from pending items list
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Decrease the number of outstanding downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // No more outstanding downloads. Save cache map to storage.
                        saveCacheIfChanged();
                        // Stop foreground service.
                        stopForeground(true);
                    }
                }
                return;
            } // BROADCAST_CANCELLED

            if ("com.zalrabex.alaash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.zalrabex.alaash.extra.KEY");
                if (url == null || url.length() <= 0)
                    return;
                if (isPending(url)) {
                    // Remove from pending items list
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Decrease the number of outstanding downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // No more outstanding downloads. Save cache map to storage.
                        saveCacheIfChanged();
                        // Stop foreground service.
                        stopForeground(true);
                    }
                }
            } // BROADCAST_ERROR
        }
    }

    /**
     * Skips an empty name or one already loading. For example, two LOAD_CACHE intents for "a"
     * start the loader once, until the loader receiver empties loadingFilename. It uses
     * startService rather than startForegroundService, unlike the saver. A queued name equal to
     * this one is dropped because it is now loading.
     */
    private void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.zalrabex.alaash.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

}
