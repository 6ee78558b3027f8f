package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * file storage requests and expanding a playlist
 */
public class Audio565242_PlaylistManager extends IntentService
{
    // LOCAL DEFINITIONS

    private final static String PACKAGE_NAME = "com.selratia.rauf_raik";
    
    /**
     * Actions use this hard-coded prefix, while extras use EXTRA_PREFIX, so receivers must match
     * these exact strings rather than build them from PACKAGE_NAME.
     */
    private final static String ACTION_PREFIX = "com.selratia.rauf_raik.Audio565242.PlaylistManager";

    /**
     * Prefix of the intent extras
     */
    private final static String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    
    /**
     * Intent action for requesting loading of a playlist file
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    /**
     * Intent action for requesting expansion of the current
     * playlist file
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /**
     * Intent action for requesting storage of the current
     * playlist file
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Intent action for requesting cancellation of an
     * in-progress storage operation
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Broadcast intent action for notification of successful loading
     * of a playlist file
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent action for notification of failure to load
     * a playlist file
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent action for notification of successful expansion
     * of the current playlist
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent action for notification of successful saving
     * of a playlist file
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent action for notification of an error or
     * a cancellation
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Intent extra for passing the filename of a playlist file;
     * in an intent it is a {@link String}
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Intent extra for passing the id of a broadcast playlist;
     * in a broadcast intent it is a {@link String}
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Intent extra for passing the time in milliseconds after which
     * a playlist file is to be regarded as stale; in an intent it is
     * a {@link Long}
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra for passing the resource id of a string array
     * resource containing the files of the expanded playlist;
     * in an intent it is an {@link Integer}
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /**
     * Intent extra for passing the resource id of a string array
     * resource containing the titles of the files passed with
     * the {@link #EXTRA_FILES_RES_ID} extra; in an intent it is
     * an {@link Integer}
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /**
     * Intent extra for passing the resource id of a string array
     * resource containing the descriptions of the files passed with
     * the {@link #EXTRA_FILES_RES_ID} extra; in an intent it is
     * an {@link Integer}
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for passing the resource id of a string array
     * resource containing the track types of the files passed with
     * the {@link #EXTRA_FILES_RES_ID} extra; in an intent it is
     * an {@link Integer}
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra for passing a flag to cause the expanded playlist
     * to be saved; in an intent it is a {@link Boolean}
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra for passing the status of the Playlist Manager;
     * in a broadcast intent it is a {@link String} holding the name
     * of a {@link PlaylistStatus}
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Shared preferences name
     */
    private final static String MANAGER_PREFERENCES = PACKAGE_NAME + ".Audio565242.PlaylistManager";
    
    /**
     * Prefix returned by {@link #getPrefix()}
     */
    public static final String PREFERENCE_PREFIX = PACKAGE_NAME + ".Audio565242.PlaylistManager.";
    
    /**
     * Preferences key for status of the playlist manager
     */
    private static final String STATUS = "STATUS";
    
    /**
     * Reference to the current playlist
     */
    private static  Playlist currentPlaylist = null;

    /**
     * Current status of the playlist manager service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates to worker threads that cancellation of the
     * current intent has been requested
     */
    private volatile boolean cancelled;
    
    /**
     * Reference to the {@link Playlist.PlaylistLoader} responsible for
     * loading or saving
     */
    private volatile Playlist.PlaylistLoader storage;
    
    /**
     * Reference to the {@link Playlist.PlaylistExpander} responsible for
     * expanding the current {@link Playlist}
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * LocalBroadcastManager for broadcasting events that
     * may remain local to this application
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Creates an {@link Audio565242_PlaylistManager} object
     */
    public Audio565242_PlaylistManager()
    {
        // IntentService queues intents and handles them one at a time on one worker thread with
        // this name, so a load, expand and save never overlap.
        super("Audio565242_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which skips the freshness check. Only intents
     * without the extra fall back to the one-day default in onHandleIntent.
     */
    static Intent loadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565242_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 means the age of the file is ignored
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Loads a playlist file unless it is older than the given maximum age
     * @param filename - {@link String} containing the name of a playlist
     * file to be loaded
     * @param desiredMaxAge - {@code long} containing the maximum age of the
     * file in milliseconds; 0 or less ignores the age
     * @return Returns the loaded {@link Playlist} object or null to indicate
     * failure
     */
    private Playlist loadPlaylist(final String filename, final long desiredMaxAge)
    {
        // If the read is cancelled or fails without an exception, this returns null and leaves the
        // status as LOADING.
        Playlist result = null;

        long currentTime = 0;

        long actualMaxAge = 0;

        // Kept in a field so that onStartCommand and onDestroy can cancel the read from another
        // thread.
        storage = new Playlist.PlaylistLoader();

        if (storage != null)
        {
            try
            {
                // The time is taken before the read, so the time spent reading is not counted in
                // the age.
                currentTime = System.currentTimeMillis();

                storage.load(this, filename);

                if ( ! storage.isCancelled() && ! storage.isStopped())
                {
                    // Example: file timestamp 1000 and currentTime 5000 give an age of 4000 ms,
                    // which is fresh under the 86400000 ms default.
                    actualMaxAge = currentTime - storage.timestamp;

                    // A negative age, where the file's timestamp is later than now, counts as
                    // stale unless the age check is disabled.
                    if (desiredMaxAge <= 0 || (actualMaxAge >= 0 && actualMaxAge <= desiredMaxAge))
                    {
                        result = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the caller makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the current status of the playlist manager
     * @param activityContext - {@link ContextWrapper} passed by requesting
     * activity (typically a {@link ContextWrapper}'s {@code this} reference)
     * @return Returns the value of the manager's {@link PlaylistStatus} status
     */
    static PlaylistStatus readStatus(final ContextWrapper activityContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the status persisted by putStatus, so it works from any component in the process,
        // not only from the running service.
        SharedPreferences storage = activityContext.getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (    storage != null
            &&  storage.contains(STATUS))
        {
            // The stored value is an enum name. A string that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(storage.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns PREFERENCE_PREFIX, including its trailing dot.
     */
    public static String getPrefix()
    {
        return PREFERENCE_PREFIX;
    }

    /**
     * Static, so it is shared by every service instance and caller in the process. It does not
     * survive the process.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio565242_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file with the given name
     * @param playlist - the {@link Playlist} to be stored
     * @param newPlaylistFileName - {@link String} containing the name of the
     * file in which the playlist is to be stored
     */
    private void savePlaylist(final Playlist playlist, final String newPlaylistFileName)
    {
        // A null or empty name, or no playlist, is reported as ERROR_SAVING. A null filename is
        // left out of the error broadcast.
        if (    playlist == null
            ||  newPlaylistFileName == null
            ||  "".equals(newPlaylistFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(newPlaylistFileName, null);
        }
        else
        {
            // SAVING is persisted before the write starts, so isBusy reports true and onDestroy
            // does not cancel the write.
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null)
            {
                try
                {
                    storage.save(this, newPlaylistFileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(newPlaylistFileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(newPlaylistFileName, null);
                }
            }
        }
    }

    /**
     * Sets the current status of the service
     * @param newStatus - {@link PlaylistStatus} representing the new status
     * of the service
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field holds the status for broadcasts. The persisted copy is what the static helpers
        // read.
        status = newStatus;

        putStatus(STATUS, status);
    }

    /**
     * Broadcasts a successful save to all interested parties in this application
     * @param newPlaylistFileName - {@link String} containing the filename under
     * which the saved file is stored
     */
    private void broadcastSaved(final String newPlaylistFileName)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores a status in the manager's shared preferences
     * @param key - {@link String} containing the key under which the status
     * is stored
     * @param status - {@link PlaylistStatus} value containing the status to be
     * saved
     */
    private void putStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences storage = this.getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (storage != null)
        {
            SharedPreferences.Editor editor = storage.edit();

            if (editor != null)
            {
                // Stores the constant's name. Renaming a PlaylistStatus constant makes values
                // already stored fail in readStatus.
                editor.putString(key, status.name());

                // Commit the changes
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts notice of an error
     * @param newPlaylistFileName - {@link String} containing the filename
     * concerned, or null
     * @param playlistId - {@link String} containing the id of the playlist
     * concerned, or null
     */
    private void broadcastError(final String newPlaylistFileName,
            final String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the most recent status, e.g. ERROR_SAVING or CANCELLED_LOADING, so that one
        // action can describe every kind of failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (newPlaylistFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFileName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        Playlist result = null;

        result = currentPlaylist;

        return result;
    }
    
    /**
     * True only while an expansion is in progress.
     */
    static boolean isExpanding(final ContextWrapper activityContext)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(activityContext);
        
        if (status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Counts EXPANDING as loading too, as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper activityContext)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(activityContext);
        
        if (    status == PlaylistStatus.LOADING 
            ||  status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Counts SAVING and EXPANDING as busy, but not LOADING.
     */
    static boolean isBusy(final ContextWrapper activityContext)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(activityContext);

        if (    status == PlaylistStatus.SAVING
            ||  status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled, so the broadcast methods can use it without a null
        // check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is cancelled, but a save is allowed to finish. The check uses only the
     * in-memory status.
     */
    @Override
    public void onDestroy()
    {
        // Stop a running load unless a save is in progress
        if (    status != PlaylistStatus.SAVING
            &&  storage != null
            &&  (   storage.isLoading()
                ||  storage.isSaving()))
        {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (    expander != null
            &&  (   expander.isPending()
                ||  expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests sent to this service
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An intent without EXTRA_MAX_AGE_MILLISECS gets one day: 24 × 60 × 60 × 1000 =
                // 86400000 ms.
                Playlist result = null;

                if (    filename == null
                    ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load and takes precedence over a loaded
                    // result. The expander is checked too, because cancellation is signalled to
                    // both.
                    if (    cancelled
                        ||  (   storage != null
                            &&  storage.isCancelled())
                        ||  (   expander != null
                            &&  expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (result != null)
                    {
                        // Make the loaded playlist the current one and broadcast it
                        if (result != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(result);
                            
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status is STALE or NOT_FOUND, ERROR_LOADING after an IOException, or
                        // still LOADING if the read failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    final String expandedPlaylistId = currentPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Requires both a non-empty filename and the flag. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                    }
                    else
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // Kept in a field so that a cancel can reach it during expansion. The
                            // playlist's metadata is copied onto the expander below.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = res.getStringArray(filesResId);

                                final String[] titles = res.getStringArray(titlesResId);

                                final String[] descriptions = res.getStringArray(descriptionsResId);

                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.files = currentPlaylist.files;

                                expander.titles = currentPlaylist.titles;

                                expander.descriptions = currentPlaylist.descriptions;
                                
                                expander.trackTypes = currentPlaylist.trackTypes;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is reported even if a partial playlist was built.
                    if (    expander != null
                        &&  expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, expandedPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before it becomes
                        // current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Make the expanded playlist the current one and broadcast it
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            setCurrentPlaylist(expandedPlaylist);
                            
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the broadcast, so the status moves from EXPANDED to
                        // SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, expandedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Sets flags read by the worker thread, which is why these fields are volatile.
                cancelled = true;
                
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
    
                // Stop the service
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
