package com.selratia.rauf_raik;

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

public
class AudioCacheService
extends Service
implements AudioCacheApi
{

    /*  STATICS
     */


    private
    static final int defaultCacheSize = 1024;

    /**
     * Capacity, 1024, passed to every AudioCacheMap this class creates; the accessor shares the
     * field's name, which Java allows because one is a method.
     */
    static final int defaultCacheSize () { return defaultCacheSize; }

    /**
     * Static, so it is shared by every instance of the service; it stays null until the first
     * putCacheMap, which is why getCacheMap checks for null before reading it.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    public static
    void
    putCacheMap (String filename, AudioCacheMap cacheMap) {
        // A null or empty name is ignored. The middle clause creates the ConcurrentHashMap on
        // first use, and because an assignment expression yields the new non-null map, the clause
        // is true whenever it runs.
        if(filename != null && filename.length() > 0
        && (cacheMapsByName != null || (cacheMapsByName = new ConcurrentHashMap<>()) != null)
        && cacheMapsByName != null) {
            // ConcurrentHashMap does not accept null values, so a null map removes the name from
            // the registry instead of being stored.
            if(cacheMap != null) { cacheMapsByName.put(filename, cacheMap); }
            else {               cacheMapsByName.remove(filename);          }
        }
    }

    public static
    AudioCacheMap
    getCacheMap (String filename) {
        // Yields null for a null or empty name, before anything has been registered, or when the
        // name is absent; callers treat null as "not registered yet".
        return (filename != null && filename.length() > 0
            && cacheMapsByName != null
            ? cacheMapsByName.get(filename)
            : null);
    }

    private static
    boolean
    isNotFound (Context context, String filename) {
        // Reads a boolean from the private preferences file "AudioCacheService" under "notfound_"
        // plus the name, so the name "album" is looked up as "notfound_album"; a missing key reads
        // as false.
        boolean result = false;
        if(filename != null && filename.length() > 0) {
            final SharedPreferences prefs
                = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    private static
    void
    markNotFound (Context context, String filename) {
        // Sets the same "notfound_" key to true. apply() writes to disk in the background, but the
        // in-memory preferences show the new value at once, so an isNotFound call made straight
        // afterwards already sees true. No code here sets the key back to false.
        if(filename != null && filename.length() > 0) {
            final SharedPreferences prefs
                = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }



    /*  RESOURCES
     */

    private
    void
    disconnectCacheListeners () {
        // Detaches both listeners from the current map, so a map that stops being current no
        // longer reports status changes or deletions through this service; the map itself stays in
        // currentCache and in the registry.
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
    }

    private
    void
    switchCache (String filename, boolean mergeIntoPrevious) {
        // A map already registered under the name becomes current at once; the listeners are moved
        // to it from the old map, and with mergeIntoPrevious the old map's entries are merged into
        // it first, so items gathered before the switch are not lost.
        AudioCacheMap cache = getCacheMap(filename);

        // When nothing is registered under the name, the current map (with mergeIntoPrevious) or
        // an empty one is current under the name at once, and is merged into the map that
        // AudioCacheLoader brings. Listeners are attached in both branches.
        if(cache == null) {
            // Without merging, or when there is no current map, a fresh empty map replaces the
            // current one; the old map's listeners are dropped first so it stays quiet.
            if(!mergeIntoPrevious || currentCache == null) {
                disconnectCacheListeners();
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = broadcastListener;

            // Registering before the load starts means a later switchCache for this name, such as
            // the one run on the loader's LOADED broadcast, takes the registered-map branch.
            putCacheMap(filename, currentCache);

            loadCache(filename);
        } else {
            if(cache != currentCache) {
                disconnectCacheListeners();
            }
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;

            if(mergeIntoPrevious
            && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, after the map change, because the receivers compare incoming names
        // with it to decide whether a result belongs to the current cache.
        currentFileName = filename;
    }

    private
    void
    startSaving (String filename, AudioCacheMap cache) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved; a
        // save for a different name can start while another runs, and savingFileName then follows
        // only the newest one.
        if(filename != null && filename.length() > 0
        && cache != null
        && !filename.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the name, so the map is put in the static registry
            // under that name before the service starts.
            putCacheMap(filename, cache);

            saveIntent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
            savingFileName = filename;
            // The start time, not the finish time, is later copied to lastSaveTime, so changes
            // made while the save runs still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private
    void
    saveCache (String filename) {
        // Saves whatever map is current under the given name, which may differ from
        // currentFileName when onStartCommand passes a caller's name.
        startSaving(filename, currentCache);
    }

    private
    void
    saveCurrentCache () {
        // Re-registers the current map under its own name before saving; when currentFileName is
        // empty, startSaving skips the save.
        putCacheMap(currentFileName, currentCache);

        saveCache(currentFileName);
    }

    private
    void
    saveIfChanged () {
        // Saves only when a status change or load has happened after the last finished save
        // started, so calling this repeatedly writes at most one save for the same changes.
        if(hasUnsavedChanges()) {
            long now = System.currentTimeMillis();

            // Save immediately
            saveCache(currentFileName);
        }
    }

    final
    void
    loadCache (String filename) {
        // An empty name, or the name already loading, is skipped, so repeated requests for one
        // name start one AudioCacheLoader run.
        if(filename != null && filename.length() > 0
        && !filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
            // Set before the loader starts; the loader receiver clears it on the matching result
            // and ignores CANCELLED, FILE_NOT_FOUND and ERROR results for any other name.
            loadingFileName = filename;
            startService(loadIntent);

            // A queued request for this same name is now being served, so the queue entry is
            // cleared.
            if(filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }





    /**
     * Receives AudioCacheSaver results. Each of the three outcomes acts only when the reported
     * name equals savingFileName, so results from an earlier, overtaken save are ignored. Each
     * outcome then clears savingFileName and starts the load of a queued name, if one is set, now
     * that no save is running.
     */
    public
    class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public
        void
        onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if("com.selratia.rauf_raik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFileName)) {
                        // Example: a save starts at 1000, an item changes at 1500 and SAVED
                        // arrives at 2000; lastSaveTime becomes 1000, lastChangeTime 1500 is still
                        // later, and hasUnsavedChanges stays true for the next save.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFileName = "";

                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = ""; // clear the file name here
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";

                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = ""; // clear the file name here
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                if(filename != null) {
                    if(filename.equals(savingFileName)) {
                        // The error broadcast carries an empty FILE extra rather than the name of
                        // the cache that failed.
                        broadcastError();
                        savingFileName = "";

                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = ""; // clear the file name here
                        }
                    }
                }
            }
        }
    }





    // ==============  INSTANCE  =========================

    /*  PROPERTIES
     */

    private AudioCacheMap.DeleteListener deleteListener = new DeleteListenerImplementation();

    /**
     * Built in the field initializer with deleteListener, which works only because deleteListener
     * is declared above and so is already set; broadcastListener is declared further down and
     * would still be null here, which is why onCreate attaches the status listener.
     */
    private AudioCacheMap       currentCache        = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * An empty name means no named cache is selected yet; selectCache then merges the current
     * entries into the first map chosen instead of saving them.
     */
    private String              currentFileName     = ""; // can be ""

    /**
     * Both are null until onCreate registers the matching receiver and sets them to ""; equals on
     * a real name against either value is false, so nothing is treated as in progress.
     */
    private String              savingFileName; // "" when not saving
    private String              loadingFileName; // "" when not loading

    private String              queuedFileName = "";

    /**
     * When set, it receives each status change after BroadcastListener has sent the local
     * broadcast.
     */
    private StatusListener      statusListener;

    /**
     * Raised once by each started download and lowered by the finish, cancel and error broadcasts
     * for the service's own requests; it is clamped at 0, and reaching 0 saves changes and leaves
     * the foreground.
     */
    private int                 activeDownloads;

    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Keys whose download was started here or reported as downloading; it is set back to null
     * whenever its last key is removed, so isPending and the receivers check it for null.
     */
    private Set<String>         pendingDownloads;

    /**
     * All three are System.currentTimeMillis() values and start at 0. lastChangeTime moves on
     * status changes and loads, lastSaveTime takes saveStartTime when a save finishes, and
     * comparing them decides whether a save is needed.
     */
    private long                lastChangeTime;
    private long                lastSaveTime;
    private long                saveStartTime;


    /*  SERVICES
     */

    private AudioCacheSaverReceiver   saverReceiver;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, then
     * unregistered and set back to null in onDestroy, so a non-null field means the receiver is
     * registered.
     */
    private AudioCacheLoaderReceiver  loaderReceiver;

    private FileDownloaderReceiver    downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private
    void
    addPendingDownload (String key) {
        // Created on first use; ArraySet keeps one copy of each key, so adding a key that is
        // already pending changes nothing.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final
    boolean
    isPending (String key) {
        // A null key or a null set counts as not pending.
        return (pendingDownloads != null
            && key != null
            && pendingDownloads.contains(key));
    }

    // ---  BOOLEANS  ---------------------------------

    private
    boolean
    hasUnsavedChanges () {
        // Both times start at 0, so this stays false until the first change; example:
        // lastChangeTime 5000 against lastSaveTime 4000 is true.
        return lastChangeTime > lastSaveTime;
    }




    // ---  STRINGS  ----------------------------------

    public final
    String
    getCacheDirectory () {
        // These path getters return "" instead of failing once onDestroy has cleared currentCache.
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    public final
    String
    getItemPath (String key) {
        return (currentCache != null ? currentCache.getPath(key) : "");
    }

    public final
    String
    getPartialPath (String key) {
        return (currentCache != null ? currentCache.getPartialPath(key) : "");
    }




    /*  INTERACTIONS
     */

    public final
    void
    mergeAndDeleteCache (String filename) {
        // Skipped for a name already known to be missing and for the current name. Otherwise the
        // loader reads the named cache with MERGE_AND_DELETE set; AudioCacheLoaderReceiver then
        // folds the current entries into the loaded map, makes it current under currentFileName
        // and deletes the named file. loadingFileName is neither checked nor set, so this runs
        // beside an ordinary load.
        if(filename.length() > 0) {
            if(!isNotFound(this, filename)) {
                if(!filename.equals(currentFileName)) {
                    // If the cache is already active, we cannot merge+delete.
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                    loadIntent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
                    loadIntent.putExtra(
                        "com.selratia.rauf_raik.extra.MERGE_AND_DELETE",
                        true);

                    startService(loadIntent);
                }
            }
        }
    }

    public final
    void
    selectCache (String filename) {
        // Example: with currentFileName "" and "a" selected, the current entries are merged into
        // "a" without a save. With "a" current and "b" selected, "a" is saved first and "b"
        // replaces it without merging. Selecting "a" again does nothing.
        if(filename.length() > 0) {
            if(currentCache != null) {
                // Don't select an already-selected cache
                if(filename.equals(currentFileName)) { return; }

                if(currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filename, false);
        }
    }




    public final boolean hasItem (String key)    { return currentCache != null && currentCache.hasItem(key); }

    public final
    boolean
    isDownloaded (String key) {
        return currentCache != null && currentCache.isDownloaded(key);
    }

    /**
     * Gives CacheItem.empty() instead of null when there is no map, so callers need no null check.
     */
    public final CacheItem  getCacheItem(String key) { return currentCache != null?currentCache.getItem(key):CacheItem.empty(); }


    public final
    void
    setItemSize (String key, int size) {
        // These setters do nothing once currentCache is null; otherwise they delegate to the map,
        // which reports status changes to BroadcastListener while it is the map's status listener.
        if(currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final
    void
    setItemFlag (String key, boolean flag) {
        if(currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final
    void
    setItemStatus (String key, CacheItem.CacheState status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final
    void
    setItemSizeAndStatus (String key, int size, CacheItem.CacheState status) {
        if(currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }





    public final
    boolean
    download (String key) {
        // The plain form: no overwrite, no autoplay and no intent to send.
        return requestDownload(key, false, false, null);
    }

    public final
    boolean
    requestDownload (String key,
    boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, so a repeated request neither starts a
        // second download nor raises activeDownloads again.
        if(isPending(key)) { return true; }

        if(currentCache != null
        && key != null && key.length() > 0) {

            // Don't reload if we already have the file
            if(!overwrite && currentCache.isDownloaded(key)) {
                // A download that is marked downloaded but whose file is gone falls through to a
                // new download instead of reporting READY.
                String path = currentCache.getPath(key);
                if(new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    // The file is there, so a play that waits for it goes ahead now.
                    if(autoplay && autoplayIntent != null) {
                        try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) {}
                    }
                    return true;
                }
            }

            // Without a network, as NetworkState reports it, nothing changes and the method
            // returns false, as it does for a null or empty key or a missing map.
            if(NetworkState.isAvailable()) {
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                // Creates the audio_cache directory that onCreate set as AudioCacheMap.directory;
                // when it already exists, mkdirs returns false and nothing else happens.
                new File(currentCache.getDirectory()).mkdirs();

                // Set the temp name right away
                String path = currentCache.getTempPath(key);
                currentCache.setPath(key, path);

                downloadIntent.putExtra(
                    "com.selratia.rauf_raik.extra.FROM_URI", key);
                // Reads back the temporary path just stored, so the downloader writes to the path
                // the map now holds for this key.
                downloadIntent.putExtra(
                    "com.selratia.rauf_raik.extra.TO_PATH",
                    currentCache.getPath(key));

                downloadIntent.putExtra(
                    "com.selratia.rauf_raik.extra.ACCEPT_HEADER",
                    "audio/*");
                downloadIntent.putExtra(
                    "com.selratia.rauf_raik.extra.AUTOPLAY",
                    autoplay);
                // FileDownloaderReceiver compares this name with currentFileName when the result
                // comes back, to tell results for the current cache from those for an earlier one.
                downloadIntent.putExtra(   // pass this along to the return intent
                    "com.selratia.rauf_raik.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
                downloadIntent.putExtra("com.selratia.rauf_raik.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }
                downloadIntent.putExtra("com.selratia.rauf_raik.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                    "com.selratia.rauf_raik.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

                // Enters the foreground and counts one active download, only for a download
                // that starts.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // Marked pending only after the service has started, so the finish broadcasts can
                // match the key and lower activeDownloads.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final
    void
    cancelDownload (String key) {
        // Only QUEUED or DOWNLOADING items are cancelled, and nothing changes here; FileDownloader
        // answers with a CANCELLED broadcast, which sets the status and releases the pending key
        // and download count.
        if(currentCache != null) {
            if(key != null && key.length() > 0) {
                CacheItem.CacheState status = currentCache.getStatus(key);
                if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent cancelIntent = new Intent("com.selratia.rauf_raik.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                    cancelIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI",                key);
                    cancelIntent.putExtra("com.selratia.rauf_raik.extra.TIMESTAMP",               System.currentTimeMillis());
                    cancelIntent.putExtra("com.selratia.rauf_raik.extra.AUDIO_CACHE_FILENAME",    currentFileName);

                    startService(cancelIntent);
                }
            }
        }
    }

    public final
    boolean
    deleteCachedFile (final String key) {
        // Returns false when there is no map, no key, no network or no downloaded file. A
        // downloaded item whose path is empty still returns true without any change.
        if(currentCache != null && key != null && key.length() > 0
        && NetworkState.isAvailable()
        && currentCache.isDownloaded(key)) {
            final String path = currentCache.getPath(key);

            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // Deletion runs in FileDeleter and reports back through the callback; the
                    // flag, status and broadcast follow only once the result is known.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        public
                        void
                        onResult (boolean result) {
                            if(result) {
                                // Checked again because the callback may run after onDestroy has
                                // cleared currentCache.
                                if(currentCache != null) {
                                    currentCache.setFlag(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                                }

                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset at once, with no DELETED
                    // broadcast.
                    currentCache.setFlag(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /*  UTILITIES
     */




    static
    String
    getFileName (String path) {
        // A forward slash is looked for first and a backslash only when there is none: "a/b/c.mp3"
        // gives "c.mp3", "x\\y.mp3" gives "y.mp3", and a name with no separator comes back
        // unchanged.
        if(path == null) { return ""; }

        int index = path.lastIndexOf('/'); // assuming URI path
        if(index < 0) {
            index = path.lastIndexOf('\\');
        }
        if(index >= 0) {
            path = path.substring(index+1);
        }

        return path;
    }




    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder
    getNotificationBuilder () {
        // Built once and reused, so the progress broadcasts and new downloads change the same
        // builder, including whatever it already holds; the channel id "audio_cache" matches the
        // channel created in onCreate.
        if(notificationBuilder == null) {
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

    private
    void
    startForegroundWith (Notification notification) {
        // Each call counts one more download; the same notification id is used every time, so
        // repeated calls replace one notification rather than adding more.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }





    /*  OUTPUT
     */


    final
    void
    broadcastDownloaded (String key, String path) {
        // These broadcasts go through LocalBroadcastManager, so only receivers in this app's
        // process get them; CATEGORY_DEFAULT is added to every one.
        final Intent intent = new Intent();

        intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", key);
        intent.putExtra("com.selratia.rauf_raik.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private
    void
    broadcastSaved (String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final
    void
    broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error names no file; broadcastErrorMessage sends the same action with a
        // message and the key.
        errorIntent.putExtra("com.selratia.rauf_raik.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final
    void
    broadcastLoaded (String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final
    void
    broadcastCancelled (String filename) {
        final Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.selratia.rauf_raik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private
    void
    broadcastAlreadyInCache (String key, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", key);
        intent.putExtra("com.selratia.rauf_raik.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final
    void
    broadcastErrorMessage (String key, String message) {
        final Intent intent = new Intent();

        intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The download error path in FileDownloaderReceiver sends its message under FILE instead
        // of ERROR_MESSAGE, so receivers of this action see both layouts.
        intent.putExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selratia.rauf_raik.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    final
    void
    broadcastDeleted (String key, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", key);
        intent.putExtra("com.selratia.rauf_raik.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }





    // ============================================
    // ----------  ANDROID LIFECYCLE  -------------
    // ============================================


    public
    class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public
        void
        onReceive (Context context, Intent intent) {
            // Receives AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds another cache
            // into the current one; a plain LOADED for the selected name makes the loaded map
            // current; CANCELLED, FILE_NOT_FOUND and ERROR for a plain load matter only when they
            // match loadingFileName.
            String action = intent.getAction();

            if("com.selratia.rauf_raik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                if(filename != null && filename.length() > 0) {

                    if(intent.getBooleanExtra("com.selratia.rauf_raik.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;

                        if(filename != null && filename.length() > 0) {
                            // If the name was selected in the meantime, its map is in use and is
                            // neither merged nor deleted.
                            if(!filename.equals(currentFileName)) {

                                // When no map is registered under the name, nothing is merged,
                                // nothing is deleted and no LOADED broadcast is sent.
                                AudioCacheMap albumMap = getCacheMap(filename);
                                if(albumMap != null) {
                                    if(albumMap != null) {
                                        albumMap.deleteListener = deleteListener;
                                        albumMap.statusListener = broadcastListener;

                                        // The loaded map takes in the current entries and replaces
                                        // currentCache under the current name, so the current name
                                        // now refers to the combined map.
                                        if(albumMap != currentCache && currentCache != null) {
                                            albumMap.mergeFrom(currentCache);
                                        }
                                        currentCache = albumMap;
                                        putCacheMap(currentFileName, currentCache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the deletion result is ignored because the
                                    // name is marked not found either way.
                                    final File     cacheFile = getFileStreamPath(filename);
                                    final String   path      = cacheFile.getAbsolutePath();
                                    if(cacheFile.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            public
                                            void
                                            onResult (boolean result) {
                                                // the result is ignored
                                            }
                                        }).execute(path);
                                    }
                                    // prevent further attempts
                                    markNotFound(AudioCacheService.this, filename);

                                    // Removed from the registry so the merged name no longer
                                    // points at the map that is now current under currentFileName.
                                    if(filename != null && filename.length() > 0) {
                                        if(cacheMapsByName != null) {
                                            cacheMapsByName.remove(filename);
                                        }
                                    }

                                    mergedAndDeleted = true;
                                }
                            }
                        }

                        if(mergedAndDeleted) {
                            // Stamped so that the next save writes the combined map under the
                            // current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    }else if(filename.equals(currentFileName)) {
                        // Reached only when the loaded name is still the selected one; results for
                        // other names only clear loadingFileName. switchCache finds the map by name and merges
                        // in entries gathered meanwhile if it is a different object.
                        switchCache(filename, true);

                        // A queued entry for this name has now been served.
                        if(filename.equals(queuedFileName)) {
                            queuedFileName = ""; // clear the file name here
                        }

                        // mark as changed so it gets saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after the switch, because loadCache compares with it to
                        // drop duplicate requests.
                        loadingFileName = ""; // clear the loading file name here
                    }else if(filename.equals(loadingFileName)) {
                        loadingFileName = ""; // clear the loading file name here
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                // Only a cancel for the name being loaded is reported; a cancel for an older name
                // is dropped.
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = ""; // clear the loading file name here
                }
            } else if("com.selratia.rauf_raik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                // A merge-and-delete name whose file does not exist is marked so that
                // mergeAndDeleteCache skips it from then on; markNotFound ignores a null or empty
                // name.
                if(intent.getBooleanExtra("com.selratia.rauf_raik.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }else {
                    if(filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = ""; // clear the loading file name here
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");

                // Errors from merge-and-delete runs are dropped without any broadcast.
                if(!intent.getBooleanExtra("com.selratia.rauf_raik.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = ""; // clear the loading file name here
                    }
                }
            }
        }
    }


    /**
     * Receives AudioCacheUpdater results, which arise only from downloads that
     * FileDownloaderReceiver passed on for a cache that was not current. Each outcome releases a
     * pending key and lowers activeDownloads only when this service still holds the key as
     * pending; SAVED also sends any autoplay intent and the DOWNLOADED broadcast in both cases.
     */
    public
    class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public
        void
        onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path  = intent.getStringExtra("com.selratia.rauf_raik.extra.PATH");

                    if(intent.getBooleanExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) { }
                        }
                    }

                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with one active download the count drops to 0, changes are
                        // saved, and stopForeground(true) also removes the download notification.
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.KEY");

                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.KEY");

                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }





    public
    class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public
        void
        onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current only when the cache name the downloader echoes back is
            // the selected one; a null name is never current.
            boolean isCurrent = (filename != null && filename.equals(currentFileName));

            if("com.selratia.rauf_raik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

                if(key != null && key.length() > 0) {
                    // A result for another cache is still applied when the current map holds the
                    // key, which happens after a merge brought the item over.
                    if(isCurrent || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.selratia.rauf_raik.extra.TO_PATH");

                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // The key becomes pending here as well, so the finish broadcasts can
                        // release it; activeDownloads is not raised here.
                        addPendingDownload(key);

                        final Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.selratia.rauf_raik.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if("com.selratia.rauf_raik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

                if(key != null && key.length() > 0) {
                    if(isCurrent || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.selratia.rauf_raik.extra.TO_PATH");

                        // Marked as downloaded before the status change, so listeners told of
                        // DOWNLOADED already see the flag set.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if(intent.getBooleanExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) {}
                            }
                        }
                        // If we are downloading something not used by this cache, it would
                        // decrement the activeDownloads incorrectly.
                        boolean ownRequest = (isCurrent || isPending(key));

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if(ownRequest) {
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // If the filename is not current, we still need to update the metadata.
                    if(!isCurrent) {
                        String path = intent.getStringExtra("com.selratia.rauf_raik.extra.TO_PATH");

                        if(filename != null && filename.length() > 0) {
                            if(key != null && key.length() > 0) {
                                if(path != null && path.length() > 0) {
                                    // AudioCacheUpdater writes the download into the named cache
                                    // that is not current. All extras from the downloader's
                                    // broadcast are copied first and the cache name, key and path
                                    // are then set again, so autoplay data travels on; when the
                                    // key also sits in the current map, both the local update and
                                    // this run take place.
                                    Intent updaterIntent = new Intent("com.selratia.rauf_raik.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);

                                    if(intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.selratia.rauf_raik.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.selratia.rauf_raik.extra.KEY",                  key);
                                    updaterIntent.putExtra("com.selratia.rauf_raik.extra.PATH",                 path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update progress during download
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

                if(key != null && key.length() > 0) {
                    if(isCurrent || currentCache.hasItem(key)) {
                        long size         = intent.getLongExtra("com.selratia.rauf_raik.extra.PROGRESS_BYTES", 0);
                        long contentSize  = intent.getLongExtra("com.selratia.rauf_raik.extra.TOTAL_BYTES", 0);

                        // Show progress in the download notification
                        String path = intent.getStringExtra("com.selratia.rauf_raik.extra.TO_PATH");
                        String file = (path != null ? getFileName(path) : "");

                        final Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int)contentSize, (int)size, false)
                            .build();

                        // Uses the foreground notification's id, so the progress bar replaces the
                        // notification shown by startForegroundWith.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.selratia.rauf_raik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

                if(key != null && key.length() > 0) {
                    if(isCurrent || currentCache.hasItem(key)) {
                        // Every matching cancel sets the status, but only the service's own
                        // requests release the key and the download count.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                        if(isCurrent || isPending(key)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

                if(key != null && key.length() > 0) {
                    if(isCurrent || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                        // A downloader message is sent under FILE; without one the generic error
                        // goes out.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.selratia.rauf_raik.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if(isCurrent || isPending(key)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }




    private
    class DeleteListenerImplementation
    implements AudioCacheMap.DeleteListener {

        /**
         * Receives the outcome of file deletions done by AudioCacheMap and reports them as DELETED
         * or as an ERROR naming the path.
         */
        @Override
        public
        void
        onDelete (String key, String path, boolean result) {
            if(result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    }



    private
    class BroadcastListener
    implements StatusListener {
        @Override
        public
        void
        onStatusChanged (String key, CacheItem.CacheState status) {
            // Each status change counts as an unsaved change, and this is the main source of
            // lastChangeTime.
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.selratia.rauf_raik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status is sent as its enum constant name, so receivers rebuild it with valueOf
            // on CacheItem.CacheState.
            intent.putExtra("com.selratia.rauf_raik.extra.STATUS", status.name());
            intent.putExtra("com.selratia.rauf_raik.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }
    /**
     * Declared after currentCache, so the field initializer above cannot attach it; onCreate and
     * switchCache do.
     */
    private BroadcastListener broadcastListener = new BroadcastListener();




    @Override
    public
    IBinder
    onBind (Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }




    @Override
    public
    void
    onCreate () {
        super.onCreate();

        // Set first, because every receiver registration and broadcast below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // A static directory, so every AudioCacheMap shares audio_cache inside the app's files
        // directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; on older versions NotificationCompat
        // ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration or badge keeps download progress quiet and
            // hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY constant with a fresh one before the
        // status listener is attached.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = broadcastListener;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.rauf_raik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selratia.rauf_raik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selratia.rauf_raik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selratia.rauf_raik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Reset only when the receiver is registered, so an earlier in-flight name is not
                // taken for a running save.
                savingFileName = ""; // always reset this
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selratia.rauf_raik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = ""; // always reset this
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selratia.rauf_raik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public
    void
    onDestroy () {
        // Receivers are unregistered first so that no result arrives after currentCache is cleared
        // below.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver); saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver); loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver); updaterReceiver = null;
        }

        // Runs before currentCache is cleared, because the save reads the current map.
        saveIfChanged();

        disconnectCacheListeners(); // prevent memory leak
        currentCache = null; // don't null this without disconnecting!!

        super.onDestroy();
    }

    @Override
    public
    void
    onLowMemory () {

        super.onLowMemory();
    }

    @Override
    public
    void
    onTaskRemoved (Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public
    boolean
    onUnbind (Intent intent) {

        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public
    int
    onStartCommand (Intent intent, int flags, int startId) {
        // Dispatches on the action. For SAVE_CACHE and LOAD_CACHE an empty FILENAME falls back to
        // currentFileName; DOWNLOAD and DELETE take the item key from FROM_URI.
        String action = intent.getAction();

        if(action.equals("com.selratia.rauf_raik.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.selratia.rauf_raik.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; without
            // it, it always runs, subject to the checks in startSaving.
            if(!intent.getBooleanExtra("com.selratia.rauf_raik.extra.ONLY_IF_CHANGED", false)
            || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.selratia.rauf_raik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.selratia.rauf_raik.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if(action.equals("com.selratia.rauf_raik.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

            requestDownload(
                key,
                intent.getBooleanExtra("com.selratia.rauf_raik.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.selratia.rauf_raik.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.selratia.rauf_raik.extra.FROM_URI");

            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, Android recreates the service only for start
        // requests still pending.
        return START_NOT_STICKY;
    }

}
