/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A static Playlist field holds the
 * current playlist. Loading sets it, expanding reads it and replaces it with the built result, and
 * saving writes it out. Each step's PlaylistStatus is kept in a volatile field and also committed
 * to private shared preferences, so the static query helpers can read progress from any
 * ContextWrapper without binding to the service. A cancel intent is acted on in onStartCommand, so
 * it takes effect while an earlier job is still being handled.
 */
package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565234_PlaylistManager extends IntentService {
	
    /**
     * Common prefix for action and broadcast names; getPrefix exposes it so receivers can build
     * the same broadcast strings.
     */
    private static final String PREFIX = "com.selratia.rauf_raik.Audio565234.PlaylistManager.";
    
    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.selratia.rauf_raik.Audio565234.PlaylistManager";
    
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /**
     * Every reply is sent with CATEGORY_DEFAULT through the LocalBroadcastManager, so only
     * receivers registered in this process get them.
     */
    private static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_ERROR = PREFIX
            + "broadcast.ERROR";
    
    // extra data used in intents:
    private static final String EXTRA_FILENAME = "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras must name string-array resources; the expand step passes their
     * entries to the playlist expander.
     */
    private static final String EXTRA_FILES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.selratia.rauf_raik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Allowed age of a loaded playlist in milliseconds; 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static so it outlives a single service instance: the service stops once its queue is empty,
     * yet the playlist stays reachable through getLoadedPlaylist and for the next expand or save.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate; every broadcast helper relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
        
    /**
     * Puts a max age of 0 on the intent, so a file loaded this way is never marked STALE however
     * old its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Audio565234_PlaylistManager.ACTION_LOAD, null, context, Audio565234_PlaylistManager.class);
        intent.putExtra(Audio565234_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio565234_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the status last committed by any instance of the service, or UNKNOWN when nothing is
     * stored yet. Because the value lives in preferences, it survives the service being destroyed
     * and still shows the last step reached, such as CANCELLED_LOADING.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    /**
     * Lets callers install the playlist that later expand and save intents act on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio565234_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio565234_PlaylistManager() {
        super("Audio565234_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the status is SAVING, the loader is left alone so the save can finish. Otherwise a
     * loader that is loading or saving is marked cancelled. A running or pending expansion is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status is set before the work starts, so getStatus shows LOADING, EXPANDING or SAVING
     * while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent this defaults to 1000*60*60*24 = 86,400,000 ms, one
                // day; createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
                    // && binds tighter than ||, so this is true if the cancel flag is set, or if
                    // the loader or the expander reports cancellation. A cancel then wins over any
                    // playlist that was returned.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only on success, so a failed or stale
                            // load keeps the previously loaded playlist.
                            Audio565234_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason left by loadPlaylistFile: STALE,
                        // NOT_FOUND or ERROR_LOADING. It is still LOADING if the loader stopped
                        // without being cancelled.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so this job works on one playlist even if setLoadedPlaylist
                // swaps the static field meanwhile.
                final Playlist loadedPlaylist = Audio565234_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray below needs a valid
                    // string-array id, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean _saveAfterExpanding = false;
                    // A null filename passes this test, so save-after-expanding can still be
                    // requested; savePlaylist then reports ERROR_SAVING. Only an empty filename
                    // turns saving off.
                    if (!"".equals(saveToFilename)) {
                        _saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final boolean saveAfterExpanding = _saveAfterExpanding;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the job before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylistId, 
                                    loadedPlaylist.name);
                            if (expander != null) {
                                String[] fileResources = resources.getStringArray(filesResId);
                                String[] titleResources = resources.getStringArray(titlesResId);
                                String[] descriptionResources = resources.getStringArray(descriptionsResId);
                                String[] trackTypeResources = resources.getStringArray(trackTypesResId);
                                // The expander starts from the loaded playlist's four lists.
                                // expand is then given the four resource arrays, and build
                                // produces the new Playlist.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.files = loadedPlaylist.files;
                                playlistExpander.titles = loadedPlaylist.titles;
                                playlistExpander.descriptions = loadedPlaylist.descriptions;
                                playlistExpander.trackTypes = loadedPlaylist.trackTypes;
                                expandedPlaylist = playlistExpander.expand(fileResources, titleResources, 
                                        descriptionResources, trackTypeResources).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result is used, so a cancelled expansion
                    // never replaces the loaded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before the static
                            // field is replaced by it below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent reply = new Intent();
                                reply.setAction(BCAST_PLAYLIST_EXPANDED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current one, so a later
                                // ACTION_SAVE writes the expanded version.
                                Audio565234_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                            // The save runs on the same worker thread before the next queued
                            // intent. It moves the status from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Audio565234_PlaylistManager.loadedPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander of the job the worker is busy with, instead of waiting behind it. The cancel intent
     * is still queued through super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Records the time before reading, then compares it with the loader's timestamp. Example: with
     * maxAgeMillis 86,400,000 and a timestamp two hours earlier, age is 7,200,000, so the playlist
     * is FRESH and handed to AudioService. A timestamp in the future gives a negative age and
     * STALE. A cancelled or stopped loader returns null with no status change.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                    
                if (loader.isCancelled() || loader.isStopped()) {
                } else {
                    long age = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING. Otherwise loader is
     * replaced with one wrapping the playlist, so a cancel intent during the save reaches this
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Changes the in-memory status read by the broadcasts and persists it for the static queries,
     * keeping the two in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    private void broadcastSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(BCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }
    
    /**
     * commit writes synchronously, so the stored value is in place before the worker moves on to
     * the next step.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is read from the field, so setStatus must run first. Filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BCAST_PLAYLIST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }
}
