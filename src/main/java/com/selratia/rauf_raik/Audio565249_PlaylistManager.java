/*
 * Runs on an IntentService worker thread and handles one intent at a time. Each intent either
 * loads a playlist from a file, expands the current playlist with string arrays from resources, or
 * saves the current playlist. The status is written both to a volatile field and to shared
 * preferences, so the static query methods can read it from other components without a service
 * instance. Results go out as local broadcasts, and a loaded or expanded playlist is stored in a
 * static field that the static getter and setter share. CANCEL intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or expander so the
 * worker notices between steps.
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
 * Load, expand or save a {@link Playlist}.
 */
public class Audio565249_PlaylistManager extends IntentService {
    /**
     * Common prefix for every action and broadcast string; getActionPrefix exposes it so receivers
     * can filter on it.
     */
    private static final String ACTION_BASE = "com.selratia.rauf_raik.Audio565249.PlaylistManager.";

    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFS_NAME = "com.selratia.rauf_raik.Audio565249.PlaylistManager";

    /**
     * Shared preferences key of the status.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Load a playlist from a file.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    
    /**
     * Expand an existing {@link Playlist}
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * Save a {@link Playlist} to a file.
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Broadcast a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast playlist not loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast an error.
     */
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Cancel loading or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * The file location and name of the playlist.
     */
    private static final String EXTRA_FILENAME = "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME";

    /**
     * The unique ID of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status of whatever the service is currently busy with or the status of its last operation.
     */
    private static final String EXTRA_STATUS = "com.selratia.rauf_raik.PlaylistManager.extra.STATUS";

    /**
     * The maximum age of a playlist. In milliseconds.
     */
    private static final String EXTRA_MAX_AGE = "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The XML resource ID of the files array.
     */
    private static final String EXTRA_FILES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The XML resource ID of the titles array.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The XML resource ID of the descriptions array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The XML resource ID of the track types array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used to save the playlist after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;
    
    /**
     * The status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The local broadcast manager used to send broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * True if the user has cancelled loading or expanding the playlist, false otherwise.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent with a max age of 0. loadPlaylist only checks staleness when
     * maxAgeMillis > 0, so a cached file of any age is accepted. Without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Ignore cache time.
        return intent;
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio565249_PlaylistManager() {
        super("Audio565249_PlaylistManager");
    }
    
    /**
     * Load a playlist from a file
     * @param filename  The name of the file containing the playlist
     * @param maxAgeMillis  The maximum age of the playlist, in milliseconds
     * @return May return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the load was cancelled or stopped, when the file is stale or missing,
        // or on an I/O error. In each of those cases except cancel/stop it records STALE,
        // NOT_FOUND or ERROR_LOADING, and the caller reports that status in its broadcast. After a
        // cancel the status stays at LOADING until the caller sets CANCELLED_LOADING.
        Playlist playlist = null;

        // The loader is stored in the field before load() starts, so onStartCommand and onDestroy
        // can reach it from another thread and mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long objectFileSavedWhen;
                // The time is taken before load() runs, so the file's age is measured from the
                // start of the load and does not include how long reading took.
                long currentTime = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                objectFileSavedWhen = loader.timestamp;
                if((loader.isCancelled() == false)
                        && (loader.isStopped() == false)) {
                    long elapsedTimeMillis = currentTime - objectFileSavedWhen;
    
                    // Example: saved at 1,000,000 ms and read at 91,000,000 ms with a max of
                    // 86,400,000 gives an elapsed 90,000,000, which is STALE, so null is returned.
                    // A negative elapsed time, meaning a timestamp later than now, is also treated
                    // as stale.
                    if(maxAgeMillis > 0L && (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the status currently saved in the shared preferences.
     * @return  The saved status or {@link PlaylistStatus#UNKNOWN} if none found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so callers need only a
        // context. PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is
        // not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        
        if(sharedPrefs != null) {
            if(sharedPrefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Shared across service instances; ACTION_EXPAND and ACTION_SAVE use whatever is stored
        // here as their input.
        Audio565249_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Save a playlist to a file. Broadcasts an error if the playlist or
     * filename is missing or the save failed.
     * @param filename  The name of the file containing the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all report ERROR_SAVING.
        // broadcastError leaves the filename extra out when it is null.
        if((playlist == null) || (filename == null) || (filename.equals("") == true)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // While the status is SAVING, onDestroy leaves the loader alone, so the save is not
            // interrupted.
            setStatus(PlaylistStatus.SAVING);
            
            // This replaces the loader field with a saving loader. A CANCEL arriving now would
            // still set this loader's state to CANCELLED in onStartCommand.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The field is what broadcastError, the NOT_LOADED broadcast and onDestroy read. The
     * preferences copy is what readStatus and the static is* queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before the worker moves on and
     * readStatus sees it at once. Mode 0 is MODE_PRIVATE.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast errors
     * @param filename  The filename of the playlist
     * @param playlistId  The ID of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        // The current status name is always attached, so receivers can tell ERROR_LOADING,
        // ERROR_SAVING, ERROR_EXPANDING and the CANCELLED_* cases apart.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     * @return  The current playlist. May return null.
     */
    static Playlist getCurrentPlaylist() {
        return(Audio565249_PlaylistManager.currentPlaylist);
    }

    /**
     * Like the two queries below, this reflects only the last persisted status, not whether the
     * worker thread is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicate if <code>PlaylistManager</code> is currently loading or expanding a playlist.
     * @return  True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio565249_PlaylistManager.readStatus(context);
        return(status == PlaylistStatus.LOADING ||  status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio565249_PlaylistManager.readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loader that is still loading or saving is marked
        // CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // A running or pending expander is cancelled so that work started for this service does
        // not outlive it.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the single worker thread, so LOAD, EXPAND and SAVE intents run
        // one after another in the order they arrive.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action) == true) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age of 86,400,000 ms is 24 × 60 × 60 × 1000, one day, unless the
                // sender overrides it as createLoadIntent does with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                Playlist playlist = null;
                
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if((filename == null) || filename.equals("") == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Cancellation is checked from three sources: the flag set by onStartCommand,
                    // the loader's own state, and the expander field, which may still hold an
                    // expander from an earlier EXPAND in this service instance.
                    playlist = loadPlaylist(filename, maxAgeMillis);
    
                    // Check if user has cancelled
                    if(cancelled == true
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist here can mean stale, not found or an I/O error. The
                        // NOT_LOADED broadcast carries the status so receivers can tell which.
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // The playlist manager failed to load the playlist. Send
                            // a broadcast.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action) == true) {
                // Expansion always starts from the static currentPlaylist, so a LOAD or
                // setCurrentPlaylist must come first, or ERROR_EXPANDING is reported with no id.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpandedPlaylist = currentPlaylist;
                if(unexpandedPlaylist != null) {
                    String plId = unexpandedPlaylist.id;
                    String filename;
                    boolean saveAfterExpanding;
                    // Each missing resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so senders must supply all four.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check if user has cancelled
                    if(cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if(unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Assigned to the field before expand() runs, so onStartCommand or
                            // onDestroy can cancel it from another thread.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The expander starts with the current playlist's files,
                                // descriptions, titles and track types before expand() receives
                                // the four resource arrays.
                                expander.files = unexpandedPlaylist.files;
                                expander.descriptions = unexpandedPlaylist.descriptions;
                                expander.titles = unexpandedPlaylist.titles;
                                expander.trackTypes = unexpandedPlaylist.trackTypes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // Check if user has cancelled
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }
                    else if(playlist != null) {
                        // The status becomes EXPANDED before the optional save. The save then
                        // moves it to SAVING and then SAVED or ERROR_SAVING, so the status after
                        // this intent depends on saveAfterExpanding.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save writes the expanded playlist, which is now also
                        // currentPlaylist.
                        if(saveAfterExpanding == true) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING even when savePlaylist will then reject a null
                // playlist or filename and switch it to ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * while the worker is busy instead of waiting behind the current intent. The intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null
                && (ACTION_CANCEL.equals(intent.getAction()) == true)) {
            // Nothing in this class sets the flag back to false, so it stays true for the rest of
            // this service instance.
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if(expander != null) {
                expander.cancel();
            }

            // stopSelf() asks the service to stop, which leads to onDestroy and its own
            // cancellation of the loader and expander.
            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }

}
