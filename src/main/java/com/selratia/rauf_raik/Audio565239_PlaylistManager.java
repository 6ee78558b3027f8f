/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds an expanded playlist from the last playlist and
 * string-array resources, and SAVE writes the last playlist to a file. Each outcome is sent as a
 * local broadcast. The current step is written both to a volatile field and to private
 * SharedPreferences, so static readers such as isLoadingOrExpanding can query it from other
 * components without binding. The static lastPlaylist links the steps: LOAD and EXPAND set it, and
 * EXPAND and SAVE read it. CANCEL is handled on the main thread in onStartCommand, which flags the
 * active loader and expander while the worker is still busy.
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

/**
 * Handles loading, expanding and saving of playlists for Audio565239.
 */
public class Audio565239_PlaylistManager extends IntentService {

    /**
     * The action names are matched in onHandleIntent and onStartCommand, and the extras carry
     * arguments in and results out. PREFS_NAME with the key STATUS holds the persisted status. The
     * broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String
                    ACTION_CANCEL =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.action.CANCEL",
                    ACTION_LOAD =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.action.LOAD",
                    ACTION_EXPAND =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.action.EXPAND",
                    ACTION_SAVE =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.action.SAVE",

                    EXTRA_FILENAME =
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                    EXTRA_FILES_RES_ID =
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",
                    EXTRA_TITLES_RES_ID =
                        "com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",
                    EXTRA_DESCRIPTIONS_RES_ID =
                        "com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    EXTRA_TRACK_TYPES_RES_ID =
                        "com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    EXTRA_SAVE_AFTER_EXPANDING =
                        "com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    EXTRA_PLAYLIST_ID =
                        "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID",
                    EXTRA_STATUS =
                        "com.selratia.rauf_raik.PlaylistManager.extra.STATUS",
                    EXTRA_MAX_AGE_MILLISECS =
                        "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS",

                    PREFS_NAME =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager",
                    TAG = "Audio565239_PlaylistManager",

                    BROADCAST_ERROR =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.ERROR",
                    BROADCAST_PLAYLIST_NOT_LOADED =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    BROADCAST_PLAYLIST_SAVED =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    BROADCAST_PLAYLIST_EXPANDED =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    BROADCAST_PLAYLIST_LOADED =
                        "com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_LOADED",

                    STATUS = "STATUS";

    /** 1 day */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /** Status of the plist mgr */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** The loader (load state can be updated by onStartCommand) */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander (can be cancelled by onStartCommand) */
    private volatile Playlist.PlaylistExpander expander;

    /** The last playlist loaded or expanded */
    private static Playlist lastPlaylist;

    /** Cancelled flag (cancel loading or expanding) */
    private volatile boolean cancelled;

    public Audio565239_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    // actions

    /**
     * Set up and return a load intent
     * @param context the context to associate it with
     * @param filename the filename to load it from
     * @return the intent created
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service with action LOAD, for callers to pass to
        // startService.
        Intent intent =  new Intent(ACTION_LOAD, null, context,
                                            Audio565239_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
        // accepts a file of any age. The one-day default applies only to intents that leave this
        // extra out.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action LOAD with arguments.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // load it if necessary and it is there and it is not too old
        Playlist playlist = null;
        // A fresh loader per call replaces the field, so onStartCommand and onDestroy act on the
        // current load.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        try {
            // The time is taken before loading, so age is measured from when the load began, not
            // from when it ended.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled or stopped, the playlist stays null and the status stays
            // LOADING. onHandleIntent then reports either a cancellation or PLAYLIST_NOT_LOADED.
            if(!loader.isCancelled() && !loader.isStopped()) {
                // find out if it s too old
                long age = now - loader.timestamp;
                // Example with the one-day limit of 86,400,000 ms: a file stamped 90,000,000 ms
                // before now has an age of 90,000,000, so it is STALE and null is returned. A
                // timestamp in the future gives a negative age and is also STALE. A limit of 0 or
                // less skips both tests.
                if ((maxAgeMilliSecs > 0)
                        && ((age < 0) || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The player is told here, before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException nfe) {
            // A missing file gets its own status, apart from other read failures, so receivers of
            // PLAYLIST_NOT_LOADED can tell the two apart through EXTRA_STATUS.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // services access

    /**
     * Read the status from the prefs and return its enum constant
     * @param context the context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                                Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // In this class only putStatusPref writes this key, using name(), so the stored text
            // matches an enum constant. valueOf throws IllegalArgumentException on any other text.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPreferencePrefix() {
        // Returns the preferences file name with a trailing dot appended.
        return PREFS_NAME + ".";
    }

    /**
     * Set the last playlist read
     * @param playlist the last one read
     */
    static void setLastPlaylist(Playlist playlist) {
        // Lets other components set the playlist that EXPAND and SAVE work on without a LOAD
        // through this service.
        lastPlaylist = playlist;
    }

    /**
     * Store the playlist under the given filename and broadcast the result.
     * On failure the status is set to ERROR_SAVING and an error is broadcast.
     * @param playlist the playlist to store
     * @param filename the filename to store it with
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING below.
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the given playlist and kept in the field, so onDestroy
            // can see the save through isSaving.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the status ERROR_SAVING, and the filename when it is not
        // null.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // status is volatile because it is written on the worker thread and read on the main
        // thread in onDestroy.
        status = newStatus;
        putStatusPref(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent mbrIntent = new Intent();
        mbrIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        mbrIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mbrIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(mbrIntent);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast resource unavailable
        Intent mbrIntent = new Intent();
        mbrIntent.setAction(BROADCAST_ERROR);
        mbrIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, such as ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_SAVING or ERROR_EXPANDING.
        mbrIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            mbrIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            mbrIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(mbrIntent);
    }

    // static accessors

    static Playlist getLastPlaylist() {
        // lastPlaylist is static, so it outlives a service instance that stops when its queue
        // empties, for as long as the process lives.
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean returnValue;
        // Reads the persisted status rather than the field, so this works from any component
        // without a service instance.
        PlaylistStatus readStatus = readStatus(wrapper);
        returnValue = readStatus.equals(
            PlaylistStatus.EXPANDING);
        return returnValue;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean returnValue;
        PlaylistStatus readStatus = readStatus(wrapper);
        returnValue = readStatus.equals(
            PlaylistStatus.LOADING)
                || readStatus.equals(PlaylistStatus.EXPANDING);
        return returnValue;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus.equals(PlaylistStatus.SAVING)
                    || readStatus.equals(PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before onStartCommand and onHandleIntent, so this manager
        // exists before any broadcast in this class is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading if the current status is not SAVING and the loader is loading or saving
        if((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            // While status is SAVING the loader is left alone, so a save under way is not marked
            // cancelled. Otherwise a running load or save is cancelled by setting its state
            // directly.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // cancel expanding if ongoing
        if((expander != null)
                && (expander.isPending()
                    || expander.isRunning())) {
            // A pending or running expansion is cancelled. The EXPAND branch checks isCancelled
            // afterwards and reports CANCELLED_EXPANDING.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles incoming actions
     * @param intent The value passed to {@link #startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, which handles intents one after another in the order
        // they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load, including the empty-filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the one-day default applies. createLoadIntent always
                // sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                    DEFAULT_MAX_AGE_MILLISECS);
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is reported as CANCELLED_LOADING and is not stored. Any of three
                    // things counts as a cancel: the flag set by onStartCommand, the loader's
                    // state, or an expander left over from an earlier EXPAND.
                    if(cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                        // cancelled during loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent mbrIntent = new Intent();
                                mbrIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                mbrIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the input for later EXPAND and SAVE
                                // intents.
                                lastPlaylist = playlist;
                                // broadcast resource created
                                mbrIntent.putExtra(EXTRA_FILENAME, filename);
                                mbrIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(mbrIntent);
                            }
                        } else {
                            // broadcast resource unavailable
                            final Intent mbrIntent = new Intent();
                            mbrIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            mbrIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
                            // the loader stopped without being cancelled.
                            mbrIntent.putExtra(EXTRA_STATUS, status.name());
                            mbrIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(mbrIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last LOAD, EXPAND or setLastPlaylist. If
                // there is none, it ends in ERROR_EXPANDING with no playlist id.
                final Playlist playlist = lastPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource id extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and SAVE_AFTER_EXPANDING set to true. A
                    // missing filename is null, which passes this test and then ends in
                    // ERROR_SAVING inside savePlaylist.
                    final boolean saveOnDone = !"".equals(filename)
                                                && intent.getBooleanExtra(
                                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL seen before work starts returns early, without building an
                    // expander.
                    if(cancelled) {
                        // cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                // The new expander is stored in the field at once, so
                                // onStartCommand and onDestroy can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                                if(expander != null) {
                                    final String[] files =
                                        resources.getStringArray(filesResId);
                                    final String[] titleTemplates =
                                        resources.getStringArray(titlesResId);
                                    final String[] descrTemplates =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeSpecs = 
                                        resources.getStringArray(trackTypesResId);
                                    // The expander takes its files, titles, descriptions and track
                                    // types from the loaded playlist; expand then replaces them
                                    // with the resource arrays.
                                    Playlist.PlaylistExpander itemExpander = expander;
                                    itemExpander.files = playlist.files;
                                    itemExpander.titles = playlist.titles;
                                    itemExpander.descriptions = playlist.descriptions;
                                    itemExpander.trackTypes = playlist.trackTypes;
                                    // expand receives the four resource arrays, and build turns
                                    // the result into the new Playlist held in expandedPlaylist.
                                    expandedPlaylist = itemExpander.expand(files, titleTemplates,
                                                descrTemplates, trackTypeSpecs).build();
                                }
                            }
                        }
                    }
                    // A cancellation during expand wins over a built result, which is then
                    // dropped.
                    if((expander != null) && expander.isCancelled()) {
                        // cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell the player
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // send broadcast on done
                        if(expandedPlaylist != null) {
                            final Intent mbrIntent = new Intent();
                            mbrIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            mbrIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a following SAVE or
                            // EXPAND uses it.
                            lastPlaylist = expandedPlaylist;
                            mbrIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(mbrIntent);
                        }
                        // check for store on done
                        if(saveOnDone) {
                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // first and then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The playlist saved is whatever
                // lastPlaylist holds when the worker reaches this intent.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a load or expand that the worker is still running instead of waiting behind it.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // The super call queues every intent, CANCEL included. onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
