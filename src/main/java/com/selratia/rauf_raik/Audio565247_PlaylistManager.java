/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so the static helpers such as getStatus
 * can read progress without a service instance. Results go out as local broadcasts, and a
 * successful load or expansion replaces the static currentPlaylist, which later expand and save
 * requests start from. A cancel request is handled in onStartCommand on the main thread: it flags
 * the active loader and expander and stops the service, and the worker checks those flags after
 * loading or expanding.
 */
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
 * An IntentService that handles playlist management requests asynchronously:
 * loads, saves and expands playlists. Updates the currently loaded
 * playlist with newly loaded or expanded playlists.
 * <p>
 * Also maintains the current playlist status. Sends broadcasts whenever
 * playlist loads, saves or expansion are complete. Also allows cancellation
 * of all activities and shutting down the service.
 */
public class Audio565247_PlaylistManager extends IntentService
{
    /**
     * Replaced on every load and save; volatile so that onStartCommand and onDestroy, which run on
     * the main thread, see the instance the worker thread is using and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader; // used for loading and saving playlists
    /**
     * Set anew for each expansion request and kept on this instance afterwards, so later requests
     * still see its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander; // can be used to examine the status of playlist expansion

    private static final String ACTION_PREFIX =
            "com.selratia.rauf_raik.Audio565247.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.selratia.rauf_raik.PlaylistManager.";

    public static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * This is ACTION_PREFIX without its trailing dot:
     * "com.selratia.rauf_raik.Audio565247.PlaylistManager." becomes
     * "com.selratia.rauf_raik.Audio565247.PlaylistManager".
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    /**
     * Read as a long; createLoadIntent puts 0L, meaning any age is accepted, and a missing extra
     * falls back to one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These expansion extras carry int resource ids of string arrays, not the strings themselves;
     * a missing extra reads as 0.
     */
    public static final String EXTRA_EXPANSION_FILES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_EXPANSION_TITLES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_EXPANSION_DESC = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_EXPANSION_TRACK_TYPES =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_EXPANSION_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the enum name in the preferences file named
     * PLAYLIST_MANAGER_PREFS_NAME.
     */
    public static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which stops once its queue drains; it is
     * assigned by setCurrentPlaylist, broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist; // used for playlist expansion and saving

    /**
     * The broadcast methods copy this into EXTRA_PLAYLIST_STATUS, so setStatus has to run before
     * broadcastError or broadcastPlaylistNotLoaded for the broadcast to carry the right value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by the cancel action in onStartCommand and never cleared on this instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    public Audio565247_PlaylistManager()
    {
        super("Audio565247_PlaylistManager");
    }

    /**
     * These checks read the persisted status, so a status written before the service stopped still
     * counts until the next setStatus overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored string that names no PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Audio565247_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // 0L makes loadPlaylist skip the freshness check, so a playlist of any age is accepted.
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file, which will be used as the current playlist
     *
     * @param filename name of file to use to load the playlist
     * @param maxAge   maximum age in milliseconds for a playlist to be considered fresh and
     *                 issued as a PlaylistStatus.FRESH if it can be loaded. Otherwise a
     *                 PlaylistStatus.STALE status is issued. If 0L or less, a playlist of
     *                 any age can be loaded.
     * @return a playlist or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, and age is this time minus the loader's
                // timestamp; e.g. with maxAge 86,400,000, before 1,000,000,000 and timestamp
                // 900,000,000, age is 100,000,000, which exceeds maxAge, so the status is STALE
                // and null is returned; a negative age also counts as stale.
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without touching the status, which stays LOADING; onHandleIntent
                // then decides between a cancelled and a not-loaded broadcast.
                if (loader.isCancelled() || loader.isStopped())
                    return playlist;
                long age = before - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the loaded broadcast goes out; currentPlaylist
                    // is assigned later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch has to come before the IOException one because FileNotFoundException
                // is a subclass of it; in the other order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null playlist, null filename or an empty filename all skip the save and go straight to
        // ERROR_SAVING with an error broadcast; a null filename is then left out of that
        // broadcast.
        boolean savingProblem = playlist == null || filename == null || "".equals(filename);
        if (!savingProblem)
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel arriving during the save targets this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only when save returns without
                    // throwing; an IOException routes to the same error path as bad arguments.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast status
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    savingProblem = true;
                }
            }
        }
        if (savingProblem)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any start request is handled, so the broadcast methods can rely on
        // this being set; LocalBroadcastManager delivers only inside this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); // local broadcasts within the application
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish when the status is SAVING; any other active load or
        // save is marked cancelled, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (Audio565247_PlaylistManager.ACTION_PLAYLIST_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so even a bad request passes
            // through LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
            // 1000 × 60 × 60 × 24 is 86,400,000 ms, one day, used only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(Audio565247_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns; a cancelled expander left over
                // from an earlier expand request on this instance also leads to CANCELLED_LOADING,
                // and currentPlaylist is not replaced on this path.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // publish a broadcast intent that the playlist's loading is complete
                    if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            }
        }
        else if (Audio565247_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action))
        {
            // EXPANDING is persisted first, so isExpanding and isLoadingOrExpanding report it for
            // the whole request, including the failure paths.
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once into a local, so the rest of this request works on one
            // playlist even if another thread reassigns currentPlaylist.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist != null)
            {
                String playlistId = basePlaylist.id;

                // Resource ids of the arrays to expand the playlist with
                final int filesId =
                        intent.getIntExtra(Audio565247_PlaylistManager.EXTRA_EXPANSION_FILES, 0);
                // Each of these ids must name a string array resource; getStringArray throws
                // Resources.NotFoundException otherwise, and that includes the default 0.
                final int titlesId =
                        intent.getIntExtra(Audio565247_PlaylistManager.EXTRA_EXPANSION_TITLES, 0);
                final int descId =
                        intent.getIntExtra(Audio565247_PlaylistManager.EXTRA_EXPANSION_DESC, 0);
                final int trackTypesId = intent.getIntExtra(
                        Audio565247_PlaylistManager.EXTRA_EXPANSION_TRACK_TYPES, 0);
                String filename =
                        intent.getStringExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
                // A null filename still reads the save flag; savePlaylist then rejects the null
                // name with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                        Audio565247_PlaylistManager.EXTRA_EXPANSION_SAVE, false);

                Playlist playlist = null;

                // If cancelled, report the cancellation
                if (cancelled)
                {
                    // A cancel that arrived before this point ends the request here, before any
                    // expander is created, and the early return skips the status branches below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else
                {
                    if (basePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Get the expander.
                            expander =
                                    new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            // Expand the current playlist
                            if (expander != null)
                            {
                                // The expander is seeded with the base playlist's lists and then
                                // given the four resource arrays; the Playlist returned by build
                                // is the result.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descs = resources.getStringArray(descId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Expansion options.
                                expander.files = basePlaylist.files;
                                expander.titles = basePlaylist.titles;
                                expander.descriptions = basePlaylist.descriptions;
                                expander.trackTypes = basePlaylist.trackTypes;

                                // Expand the playlist collection
                                playlist =
                                        expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expander reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // The order is: status EXPANDED, AudioService notified, then the broadcast,
                    // which assigns currentPlaylist; an optional save comes last and moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist; currentPlaylist becomes the
                    // expanded one in broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                        broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else
            {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (Audio565247_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action))
        {
            // SAVING is set here and again inside savePlaylist; when currentPlaylist is null,
            // savePlaylist moves straight on to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename =
                    intent.getStringExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        // A plain if rather than else-if; a cancel intent only reaches here after the requests
        // queued before it, and all its work has already been done in onStartCommand.
        if (Audio565247_PlaylistManager.ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the cancel action, cancel everything and shut down service
        if (intent != null && Audio565247_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            // Indicate cancelled.
            cancelled = true;
            // Cancel loading if in progress.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            // Cancel expansion if in progress
            if (expander != null)
                expander.cancel();
            // Stop this service
            stopSelf();
        }
        // The superclass queues every intent, the cancel one included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field used in broadcasts and the persisted copy read by getStatus in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(Audio565247_PlaylistManager.PREF_PLAYLIST_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the caller's
                // next step, such as a broadcast whose receiver calls getStatus.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(Audio565247_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before sending, so receivers that call getCurrentPlaylist
        // see the loaded playlist; playlist must be non-null for playlist.id.
        currentPlaylist = playlist;
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(Audio565247_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
        // stopped without being cancelled.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio565247_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
        // The filename and the id are each added only when non-null, so receivers must allow
        // either to be missing.
        if (filename != null)
            intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(Audio565247_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(Audio565247_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with the loaded broadcast, currentPlaylist is replaced before sending, and playlist
        // must be non-null.
        currentPlaylist = playlist;
        intent.putExtra(Audio565247_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

}
