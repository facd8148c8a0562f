/*
 * Keeps one audio cache map for the app, answers the CacheMap queries on it, and hands saving,
 * loading and downloading to the AudioCacheSaver, AudioCacheLoader and FileDownloader services
 * through startService intents. Those services report back by broadcast, and the three inner
 * receivers registered in onCreate turn the reports into cache state changes and into this
 * service's own broadcasts, which are limited to the app's package. State changes in the map go
 * through a listener set in onCreate, and set again whenever a loaded map replaces the current
 * one; it broadcasts each change and forwards it to the single client listener. Switching files
 * runs in a fixed order: requestCacheFile saves the current map first, and the saver receiver then
 * loads the file kept in pendingFileName. In onDestroy the receivers are unregistered, the map is
 * saved under cacheFileName, and the map is dropped.
 */
package com.brabenex.suaraburungtakur.suaraburung;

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

/**
 * Bound and started service that keeps the playlist audio cache map and forwards CacheMap
 * calls to it. Saving, loading and downloading run in the AudioCacheSaver, AudioCacheLoader and
 * FileDownloader services, and their results come back as broadcasts to the receivers registered
 * in onCreate.
 */
public class AudioCacheService extends Service implements CacheMap {
    /**
     * Actions accepted by onStartCommand; EXTRA_FILENAME, EXTRA_FROM_URI, EXTRA_OVERWRITE and
     * EXTRA_AUTOPLAY carry their arguments.
     */
    private static final String ACTION_DOWNLOAD = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE";
    private static final String ACTION_SAVE_CACHE = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_START = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.START";
    private static final String ACTION_SET_ITEM = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.SET_ITEM";
    private static final String EXTRA_FROM_URI = "com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brabenex.suaraburungtakur.suaraburung.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.brabenex.suaraburungtakur.suaraburung.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.brabenex.suaraburungtakur.suaraburung.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brabenex.suaraburungtakur.suaraburung.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Broadcasts this service sends to the app once a save or load has finished.
     */
    private static final String ACTION_CACHE_SAVED = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.SAVED";
    private static final String ACTION_LOADED = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.LOADED";
    private static final String EXTRA_AUDIO_CACHE = "com.brabenex.suaraburungtakur.suaraburung.extra.AUDIO_CACHE";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.extra.FILENAME";
    private static final String EXTRA_FILE = "com.brabenex.suaraburungtakur.suaraburung.extra.FILE";
    private static final String EXTRA_AUTOPLAY = "com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY";
    private static final String EXTRA_STATUS = "com.brabenex.suaraburungtakur.suaraburung.extra.STATUS";
    /**
     * Results broadcast by the AudioCacheLoader service; loaderReceiver listens for all three.
     */
    private static final String ACTION_CACHE_LOADED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_CACHE_CANCELLED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_CACHE_ERROR = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheLoader.broadcast.ERROR";
    /**
     * Results broadcast by the AudioCacheSaver service; saverReceiver listens for all three.
     */
    private static final String ACTION_SAVER_SAVED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_SAVE_CACHE_CANCELLED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_SAVE_CACHE_ERROR = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheSaver.broadcast.ERROR";
    /**
     * Progress and results broadcast by the FileDownloader service; downloaderReceiver listens for
     * all four.
     */
    private static final String ACTION_FILE_DOWNLOADED = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_FILE_DOWNLOADING = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_FILE_DOWNLOAD_CANCELLED = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_FILE_DOWNLOAD_ERROR = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.ERROR";
    /**
     * Action sent to FileDownloader, not received here; cancelDownload uses it to stop a running
     * download.
     */
    private static final String ACTION_FILE_DOWNLOAD_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.action.CANCEL";
    /**
     * Per-item broadcasts this service sends, each carrying the source URI in EXTRA_FROM_URI or
     * EXTRA_FILE.
     */
    private static final String ACTION_DOWNLOAD_STATUS_CHANGE = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_DOWNLOADED = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADING = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_ERROR = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_DELETED = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.broadcast.DELETED";
    /**
     * Default cache file name, used when a save or load intent has no file name or an empty one.
     */
    private static final String FILE_NAME = "com.brabenex.suaraburungtakur.suaraburung_cache.dat";
    /**
     * The live map that every CacheMap call is sent to; a successful load swaps in a new one, and
     * it is null after onDestroy, which is why every delegate checks it.
     */
    private CacheMap cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File that the current map came from; empty until a load succeeds, and used as the save
     * target by requestCacheFile and onDestroy.
     */
    private String cacheFileName;
    private boolean saving;
    /**
     * Name of the file being saved, or empty when no save is running; saveCache ignores a second
     * request for the same name while it is set.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the file being loaded, or empty; the loader receiver only acts on broadcasts whose
     * file name equals it, so late results for other files are dropped.
     */
    private String loadingFileName;
    /**
     * File to load once the current save reports back; set only by requestCacheFile.
     */
    private String pendingFileName;
    /**
     * The one client listener; each state change of the map is passed to it after the status
     * broadcast.
     */
    private CacheMap.Listener listener;
    private final Handler handler;

    /**
     * Starts with an empty map, so queries work before any load, and with empty file names, so the
     * first requestCacheFile loads at once instead of saving first.
     */
    public AudioCacheService() {
        cacheFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * This and the other CacheMap delegates below pass the call to the live map; once cache is
     * null they do nothing or return a neutral default: false, CacheState.NONE, CacheItem.empty()
     * or "".
     */
    @Override
    public final void setSize(String uri, int size) {
        if (cache != null)
            cache.setSize(uri, size);
    }

    @Override
    public final void setSizeAndState(String uri, int size, CacheItem.CacheState cacheState) {
        if (cache != null)
            cache.setSizeAndState(uri, size, cacheState);
    }

    @Override
    public final void setState(String uri, CacheItem.CacheState cacheState) {
        if (cache != null)
            cache.setState(uri, cacheState);

    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null)
            cache.setPath(uri, path);

    }

    @Override
    public final void setCached(String uri, boolean complete) {
        if (cache != null)
            cache.setCached(uri, complete);
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cache != null)
            return cache.hasItem(uri);
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    /**
     * Sends the enum constant's name instead of the enum, so receivers read EXTRA_STATUS as a
     * string and compare it with CacheState names.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, file);
        sendAppBroadcast(intent);
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getState(String uri) {
        if (cache != null)
            return cache.getState(uri);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null)
            return cache.getFileName(uri);
        return "";
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null)
            return cache.getPath(uri);
        return "";
    }

    @Override
    public final String getCachePath() {
        if (cache != null)
            return cache.getCachePath();
        return "";
    }

    @Override
    public final String makePath(String uri) {
        if (cache != null)
            return cache.makePath(uri);
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, which clients use to call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The constructor's map is kept, but a missing map or the shared AudioCacheMap.EMPTY
        // instance is replaced, so listener setup and later writes never touch the shared one.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap();
        // Every state change in the map is broadcast as STATUS_CHANGE first and then passed to the
        // bound client listener, if one is set.
        cache.setListener(new Listener() {
            @Override
            public void onStateChanged(String s, CacheItem.CacheState cacheState) {
                broadcastStatusChange(s, cacheState);
                if (listener != null) {
                    listener.onStateChanged(s, cacheState);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register it twice; onDestroy nulls the fields
        // again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_FILE_DOWNLOADED);
            filter.addAction(ACTION_FILE_DOWNLOADING);
            filter.addAction(ACTION_FILE_DOWNLOAD_CANCELLED);
            filter.addAction(ACTION_FILE_DOWNLOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_SAVER_SAVED);
            filter.addAction(ACTION_SAVE_CACHE_CANCELLED);
            filter.addAction(ACTION_SAVE_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save and load flags start cleared so the first saveCache or loadCache is not
                // blocked by a stale file name.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_CACHE_LOADED);
            filter.addAction(ACTION_CACHE_CANCELLED);
            filter.addAction(ACTION_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here also makes sure the saveCache call below is not skipped
            // when a save of the same file was still running.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Nothing is written when cacheFileName is still empty, meaning no load ever succeeded.
        saveCache(cacheFileName);
        if (cache != null)
            cache.setListener((Listener)null);
        // With the map gone, the CacheMap delegates fall back to their defaults for the rest of
        // the object's life.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do no work here; sending them only starts the service. Each action is
        // handled once, and START_NOT_STICKY means the system does not restart the service with a
        // null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0))
                fileName = FILE_NAME;
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0))
                fileName = FILE_NAME;
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the intent does not carry them.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    private void saveCache(String fileName) {
        // Skipped for an empty name, a missing map, or a file already being saved; a request for a
        // different file while a save runs still starts a second save and becomes the tracked one.
        if ((fileName != null) && (fileName.length() > 0)
            && (cache != null) && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is passed to AudioCacheSaver as a Parcelable extra, so the cast needs the
            // live map to be an AudioCacheMap.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveIntent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(saveIntent);
        }
    }

    final void loadCache(String fileName) {
        // Same guards as saveCache; loading is tracked by file name so the loader receiver can
        // match its result to this request.
        if ((fileName != null) && (fileName.length() > 0)
            && (cache != null) && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loadIntent);
            // A direct load of the pending file clears it, so a later save result does not load it
            // a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    // Saves the current cache first; the requested file is loaded once saving has finished.
    public final void requestCacheFile(String fileName) {
        // Example: with cacheFileName "a.dat", requesting "b.dat" stores "b.dat" as pending and
        // saves "a.dat", and the saver receiver then loads "b.dat". Requesting "a.dat" only clears
        // any pending switch, and with no current file the load starts at once. An empty name is
        // ignored.
        if (fileName.length() > 0) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0))
                loadCache(fileName);
            else if (!fileName.equals(cacheFileName)) {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            }
            else
                pendingFileName = "";
        }
    }

    /**
     * Returns true when the file is already on disk, which only sets READY and broadcasts
     * ALREADY_IN_CACHE, or when a download has been queued; returns false for a missing map, an
     * empty URI, or caching switched off in CachePrefs.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite, final boolean autoplay) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // An item marked cached whose file is gone from disk falls through to a new download
            // instead of being reported as present.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendAppBroadcast(intent);

                    return true;
                }
            }
            if (CachePrefs.isCacheEnabled()) {
                // QUEUED is set before the downloader starts; the downloader receiver later moves
                // it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                File dir = new File(cache.getCachePath());
                // mkdirs also returns false when the directory exists, so its result is not
                // checked; the target path is then built by the map and stored on the item before
                // the intent reads it back.
                dir.mkdirs();
                String toPath = cache.makePath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                // The downloader is asked for audio content, is given text/html as an unacceptable
                // MIME type, and gets overwrite false whatever the caller passed.
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> interceptList = new ArrayList<String>();
                String str = "text/html";
                interceptList.add(str);
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, interceptList);
                startService(downloadIntent);

                return true;
            }
        }

        return false;
    }

    public final boolean deleteItem(final String fromUri) {
        // Only a cached item can be deleted, and only while caching is enabled; the method returns
        // true once these checks pass, even when the path is empty or the deletion still runs in
        // the background.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)
            && CachePrefs.isCacheEnabled() && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            if ((toPath != null) && (toPath.length() > 0)) {
                if (new File(toPath).exists()) {
                    // The file is deleted in a DeleteTask and the result comes back through the
                    // callback, which then updates the map and broadcasts either DELETED or ERROR.
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                // After a delete the item is marked not cached but its state is
                                // set to READY.
                                CacheItem.CacheState state = CacheItem.CacheState.READY;
                                cache.setState(fromUri, state);
                                Intent intent = new Intent();
                                intent.setAction(ACTION_DELETED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FROM_URI, fromUri);
                                intent.putExtra(EXTRA_TO_PATH, toPath);
                                sendAppBroadcast(intent);
                            } else {
                                // The error message is built from a string resource with the file
                                // path filled in, and broadcast with the source URI in EXTRA_FILE.
                                String error = getString(R.string.unable_to_delete_file,
                                    toPath);
                                Intent intent = new Intent();
                                intent.setAction(ACTION_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_ERROR_MESSAGE, error);
                                intent.putExtra(EXTRA_FILE, fromUri);
                                sendAppBroadcast(intent);
                            }
                        }
                    }).execute(new String[] { toPath });
                } else {
                    // When the file is already gone the item is just marked not cached and READY,
                    // with no broadcast except the status change from the map listener.
                    cache.setCached(fromUri, false);
                    CacheItem.CacheState state = CacheItem.CacheState.READY;
                    cache.setState(fromUri, state);
                }
            }
            return true;
        }

        return false;
    }

    public final void cancelDownload(String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = cache.getState(fromUri);
            // Only an item in DOWNLOADING state gets a cancel request; a QUEUED item is left as it
            // is.
            if (state == CacheItem.CacheState.DOWNLOADING) {
                // The cancel is sent with the explicit FileDownloader component and the URI as the
                // only extra.
                Intent intent = new Intent(ACTION_FILE_DOWNLOAD_CANCEL,
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, used when a load, save or
     * download failed without a usable message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendAppBroadcast(intent);
    }

    /**
     * The file goes in EXTRA_FILENAME, unlike the per-item broadcasts that use EXTRA_FROM_URI or
     * EXTRA_FILE.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        sendAppBroadcast(intent);
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, receivers are registered as not exported, so broadcasts from other apps
        // do not reach them; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Turns FileDownloader progress into map state and the app's own broadcasts, ignoring any URI
     * the current map does not hold, such as one from a map that has since been swapped out by a
     * load.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent carries a single action, so at most one of the following branches runs per
            // broadcast.
            if (ACTION_FILE_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                    && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_DOWNLOADING);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FROM_URI, fromUri);
                    bintent.putExtra(EXTRA_TO_PATH, toPath);
                    sendAppBroadcast(bintent);
                }
            }
            if (ACTION_FILE_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                    && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is marked cached before its state becomes DOWNLOADED, so anything
                    // reacting to that state sees it as present.
                    cache.setCached(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag goes to the downloader and comes back with the result, so
                    // the DOWNLOADED broadcast can tell the player whether to start.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_DOWNLOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FROM_URI, fromUri);
                    bintent.putExtra(EXTRA_TO_PATH, toPath);
                    bintent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendAppBroadcast(bintent);
                }
            } else if (ACTION_FILE_DOWNLOAD_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                    && cache.hasItem(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if (ACTION_FILE_DOWNLOAD_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                    && cache.hasItem(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader message is passed on with the URI; without one, the generic
                    // error with an empty file is sent.
                    if ((error != null) && (error.length() > 0)) {
                        Intent tintent = new Intent();
                        tintent.setAction(ACTION_ERROR);
                        tintent.addCategory(Intent.CATEGORY_DEFAULT);
                        tintent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        tintent.putExtra(EXTRA_FILE, fromUri);
                        sendAppBroadcast(tintent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results only for the file in loadingFileName, then clears the
     * loading flags so the same file can be loaded again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CACHE_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // The loaded map replaces the live one outright; items and states from the
                    // previous map are not merged in.
                    cacheFileName = fileName;
                    cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // The new map gets the same listener that onCreate sets, so its state changes
                    // are broadcast and reach the client listener too.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStateChanged(String uri, CacheItem.CacheState cacheState) {
                            broadcastStatusChange(uri, cacheState);
                            if (listener != null) {
                                listener.onStateChanged(uri, cacheState);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendAppBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_CACHE_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // Cancel and error only report the outcome and clear the flags; the current
                    // map and cacheFileName stay as they were.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (ACTION_CACHE_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file in savingFileName; whether the save
     * worked, was cancelled or failed, a pending file switch then goes ahead by loading the
     * pending file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_CACHE_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendAppBroadcast(savedIntent);
                    saving = false;
                    // The saving flags are cleared before the pending load starts, and the pending
                    // name is cleared afterwards so it cannot trigger a second load.
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (ACTION_SAVE_CACHE_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (ACTION_SAVE_CACHE_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
