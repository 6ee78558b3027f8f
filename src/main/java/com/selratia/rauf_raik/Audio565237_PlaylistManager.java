/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file and checks its age,
 * EXPAND builds a new playlist from the static currentPlaylist plus string-array resources, and
 * SAVE writes the static playlist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so other components can follow progress through the static status helpers.
 * Results go out as local broadcasts that carry a filename, playlist id or status, never the
 * playlist itself. EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist last stored. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the loader and
 * expander the worker is using.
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
 * Loads, expands, and saves playlists in the background.
 */

public class Audio565237_PlaylistManager extends IntentService {
    // the playlist currently held by the service
    private static Playlist currentPlaylist;

    // Broadcast notification intent actions
    static String BROADCAST_ERROR = "com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.ERROR";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * them; LOADED and EXPANDED carry the playlist id, while NOT_LOADED and ERROR carry the status
     * name.
     */
    static String BROADCAST_PLAYLIST_LOADED = "com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED = "com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_SAVED";


    // Action verbs for intents
    static String ACTION_LOAD = "com.selratia.rauf_raik.Audio565237.PlaylistManager.action.LOAD"; //load the playlist from the specified file
    static String ACTION_EXPAND = "com.selratia.rauf_raik.Audio565237.PlaylistManager.action.EXPAND"; //expand the current playlist from resource arrays
    static String ACTION_SAVE = "com.selratia.rauf_raik.Audio565237.PlaylistManager.action.SAVE"; //save the currently loaded playlist
    static String ACTION_CANCEL = "com.selratia.rauf_raik.Audio565237.PlaylistManager.action.CANCEL"; //cancel the current operation (load, expand, or save)

    // Intent extras (parameters)
    private static String EXTRA_FILENAME = "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME"; //the file name to load or save
    /**
     * Resource ids of the string arrays that EXPAND reads; an absent extra gives 0, which names no
     * resource.
     */
    private static String EXTRA_FILES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_PLAYLIST_ID = "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID"; //the ID of the loaded or expanded playlist
    private static String EXTRA_MAX_AGE_MILLISECS = "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS"; //a positive value is the max age of the loaded playlist in milliseconds
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //indicates that the expanded playlist should be saved
    /**
     * Holds PlaylistStatus.name() as it was when the broadcast was sent, for example STALE or
     * NOT_FOUND.
     */
    private static String EXTRA_STATUS = "com.selratia.rauf_raik.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns it on the worker thread, while onStartCommand and
     * onDestroy read it and set its state on the main thread; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Only EXPAND creates it, and it is kept after the expand finishes, so a later CANCEL still
     * calls cancel() on it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, and nothing in this class clears it, so once it is true,
     * later LOAD and EXPAND requests handled by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled; // Set once a cancel request has arrived

    /**
     * Mirrors what setStatus writes to preferences; onDestroy reads it to leave a running save
     * alone, and the broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The current status of the "current playlist"

    public Audio565237_PlaylistManager() {
        super("Audio565237_PlaylistManager");
    }

    /**
     * Name of the private SharedPreferences file that holds the status under the key STATUS.
     */
    private final static String PLAYLIST_MANAGER_PREFERENCES = "com.selratia.rauf_raik.Audio565237.PlaylistManager";
    private final static String PLAYLIST_MANAGER_SERVICE_PREFIX = "com.selratia.rauf_raik.Audio565237.PlaylistManager.";

    //Stylistically, these should be uppercase, but this is nice for reading the code
    private final static String preference_keyStatus = "STATUS";

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness test in
     * loadPlaylist, because that test needs a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); //0: no age limit
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //unless we are saving, mark a pending or running load as cancelled
        if ((status != PlaylistStatus.SAVING) &&
        		(loader != null) &&	((loader.isLoading() || loader.isSaving()))) {
        	
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Unlike the loader check above, this one ignores the status, so a pending or running
        // expander is cancelled even during a save.
        if ((expander != null) && (((expander.isPending() || expander.isRunning())))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap; only CANCEL acts early, through onStartCommand.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first so that getStatus reports LOADING to other components
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies this extra as 0, so the one-day default applies
                // only to intents built without it.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // A null or empty name skips loading and ends in ERROR_LOADING with an ERROR
                // broadcast rather than NOT_LOADED.
                if ((filename != null) && (!"".equals(filename))) {
                    // Returns null for a stale, missing, unreadable, stopped or cancelled file;
                    // loadPlaylist sets STALE, NOT_FOUND or ERROR_LOADING itself where those
                    // apply, and the branches below only choose which broadcast to send.
                    Playlist newCurrentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    //check if we were asked to abort
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        //mark a "loading cancelled" state and report it
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is tested before the result, so a playlist that finished
                        // loading just as a cancel arrived is dropped instead of stored.
                        broadcastError(filename, null);
                    } else if (newCurrentPlaylist != null) {
                        if (newCurrentPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //the playlist itself is kept in a static field; only its id is broadcast
                            Audio565237_PlaylistManager.currentPlaylist = newCurrentPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //report that no playlist was loaded, along with the status
                        Intent broadcastIntent = new Intent();
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and with the status
                        // still LOADING when the loader stopped without being cancelled; receivers
                        // tell these apart by EXTRA_STATUS. Example: a 25-hour-old file with a
                        // one-day limit arrives here as STALE.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must have
                // stored one first; otherwise the request ends in ERROR_EXPANDING with no id
                // attached.
                Playlist oldPlaylist = Audio565237_PlaylistManager.currentPlaylist;

                Playlist newPlaylist = null;
                String oldPlaylistId = null;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;

                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; if saving was requested,
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    //if the operation was previously cancelled, don't attempt anything further
                    if (cancelled) {
                        // A cancel that arrived before this intent was handled stops the request
                        // here, before any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // Assigning the field before expanding lets a cancel from
                            // onStartCommand reach this expander while expand() runs.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                // A missing id extra is 0 here, and getStringArray throws
                                // Resources.NotFoundException for an id that names no resource.
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                // The expander starts from the current playlist's id, name and
                                // four lists, and expand() then receives the resource arrays.
                                expander.files = oldPlaylist.files;
                                expander.titles = oldPlaylist.titles;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.trackTypes = oldPlaylist.trackTypes;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    //make sure the expand wasn't aborted
                    if ((expander != null) && (expander.isCancelled())) {
                        // This is checked before the result, so an expand cancelled midway is
                        // reported even if build() returned a playlist, and the static field keeps
                        // the old playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        //broadcast the new playlist only if we actually expanded a non-null new playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the new playlist, before the static field is replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        //new playlist was expanded, broadcast it

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //the playlist itself is kept in a static field; only its id is broadcast
                            Audio565237_PlaylistManager.currentPlaylist = newPlaylist;
                            // Receivers get the playlist itself through getCurrentPlaylist, which
                            // now returns the expanded one.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        //save the expanded playlist
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, and a second broadcast follows the EXPANDED one.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        //new playlist was _not_ expanded, broadcast an error

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when getResources() or build() gave null; the error carries the
                        // id of the unchanged current playlist.
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    //old playlist was null, broadcast an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio565237_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Uses a fresh loader stored in the field so that a cancel can reach it, and returns the
     * playlist only if the load was neither cancelled nor stopped and the file is no older than
     * maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newCurrentPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                //save the current timestamp before loading the playlist
                long timestampBeforeLoad = System.currentTimeMillis();

                //load the playlist from the given file
                loader.load(this, filename);

                //make sure loading wasn't aborted
                if (!(loader.isCancelled()) && !(loader.isStopped())) {
                    //check the age of the loaded playlist
                    long oldPlaylistAgeMillis = timestampBeforeLoad - loader.timestamp;

                    // Example: with a limit of 86,400,000 ms, a clock of 100,000,000 before the
                    // load and a stored timestamp of 10,000,000, the age is 90,000,000, which is
                    // over the limit, so the result is STALE. A timestamp later than the clock
                    // gives a negative age, which is also STALE, and a limit of 0 or less skips
                    // both tests.
                    if ((maxAgeMillisecs > 0) && ((oldPlaylistAgeMillis < 0) || (oldPlaylistAgeMillis > maxAgeMillisecs))) {
                        //an invalid timestamp or a playlist older than the limit counts as stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService, before
                        // onHandleIntent stores it.
                        newCurrentPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(newCurrentPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Kept apart from other IO errors so receivers of NOT_LOADED can tell a missing
                // file from an unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newCurrentPlaylist;
    }

    // Saves the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed check, and any IOException, falls through to ERROR_SAVING and an ERROR
        // broadcast carrying the filename.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, so onDestroy sees SAVING and leaves it alone,
            // while an explicit CANCEL still sets its state to CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay equal;
     * callers that broadcast must call this first, because the broadcasts read the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        //save the new status to the preferences
        saveStatusToPrefs(preference_keyStatus, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit() writes synchronously, so getStatus in another component
     * sees the value once this returns.
     */
    private void saveStatusToPrefs(String keyDescriptor, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(keyDescriptor, val.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and id are added only when non-null, so receivers must allow for either extra
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Getters and setters

    public static String getServicePrefix() {
        return PLAYLIST_MANAGER_SERVICE_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE use, without changing the status or sending a
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context, even
     * without a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio565237_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio565237_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
 
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio565237_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);

        if ((prefs != null) && prefs.contains(preference_keyStatus)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(preference_keyStatus, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its worker, which may be busy with the current one;
        // checking for CANCEL here, on the main thread, flags the running work at once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) { // checks for ACTION_CANCEL
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels again, checking the status before it
            // touches the loader.
            this.stopSelf(); // stops service which will then invoke onDestroy
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
