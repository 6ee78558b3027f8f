/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * through local broadcasts and through a status kept both in a field and in shared preferences.
 * onHandleIntent dispatches on action names built from getPackagePrefix(): LOAD goes through
 * loadPlaylist, EXPAND merges resource string arrays into the current playlist, and SAVE goes
 * through savePlaylist. The static currentPlaylist carries state between requests: LOAD and EXPAND
 * replace it and EXPAND and SAVE read it, so those two need an earlier LOAD or setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks
 * after loading or expanding.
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
import java.util.concurrent.TimeUnit;

public class Audio565244_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. Nothing shown clears it, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * These hold the operation currently running on the worker thread, so that onStartCommand and
     * onDestroy, which run on the main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio565244_PlaylistManager()
    {
        super("Audio565244_PlaylistManager");
    }

    public static String getPackagePrefix()
    {
        // The trailing dot lets action and broadcast names be built by appending a suffix.
        // saveStatus and getStatus strip the dot to get the preferences file name.
        return "com.selratia.rauf_raik.Audio565244.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * gets a one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null,
                context, Audio565244_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status rather than the instance field, so callers can
     * query it through any ContextWrapper without holding the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes the field and the preferences entry together. The preferences write uses commit,
     * which is synchronous, so a later getStatus from another component sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus("STATUS", value);
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the load is
     * cancelled or stopped. The status records which case happened, except for cancel or stop,
     * which leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isStopped())
                {
                    // The age check is skipped when maxAgeMillis is 0. Example: with maxAgeMillis
                    // 86,400,000 (one day) and a timestamp 100,000,000 ms before now, diff exceeds
                    // the limit and the status becomes STALE. A timestamp later than now makes
                    // diff negative and is treated as stale too.
                    long diff = time - loader.timestamp;
                    if ((maxAgeMillis > 0) &&
                            ((diff < 0) || (diff > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sets currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left alone, and only a load or save that has not reached SAVING
        // status is marked cancelled. A pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isLoading() || loader.isSaving())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast. An IOException from the write ends the same way after
     * printing the stack trace.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        boolean saved = false;

        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach the loader and
     * expander while the worker is still busy with an earlier request. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getPackagePrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(String key,
                            PlaylistStatus value)
    {
        // The preferences file name is the package prefix without its trailing dot, the same name
        // getStatus uses.
        SharedPreferences preferences = getSharedPreferences(getPackagePrefix().
                                                                     substring(0, getPackagePrefix()
                .length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                getPackagePrefix()
                        .substring(0, getPackagePrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus
                        .valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries the current status field, so receivers can tell the failure kind
     * apart. Filename and id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename,
                                    String id)
    {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is set before any onHandleIntent call, which every broadcast helper relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    boolean createNew = playlist == null;
                    // This check comes after loading, so a cancel that arrives during the load
                    // throws away a playlist even if it loaded successfully.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    // Reached when loadPlaylist returned null. The STATUS extra is then NOT_FOUND,
                    // STALE or ERROR_LOADING, or LOADING if the loader stopped.
                    if (createNew && (playlist == null))
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(
                                "com.selratia.rauf_raik.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra(
                                "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedPlaylistIntent = new Intent();
                            loadedPlaylistIntent.setAction(
                                    getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the newly loaded playlist.
                            currentPlaylist = playlist;
                            loadedPlaylistIntent.putExtra(
                                    "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", filename);
                            loadedPlaylistIntent.putExtra(
                                    "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedPlaylistIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if ((getPackagePrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so senders need to
                // supply all four ids.
                int filesResId = intent.getIntExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResId = intent.getIntExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResId = intent.getIntExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResId = intent.getIntExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                String filename = intent.getStringExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that is not empty. A null filename with the
                // flag set still gives true here, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // These copies keep the original playlist's files, titles,
                            // descriptions and track types in the expanded playlist.
                            expander.descriptions = playlist.descriptions;
                            expander.files = playlist.files;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;

                            // The expander receives the new arrays from the resources on top of
                            // the playlist's existing fields, and build() produces the expanded
                            // playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // This is checked after build() so that a cancel during expand discards the
                // result.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first. currentPlaylist is then replaced before the
                    // broadcast, the same order as in LOAD.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(
                                "com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (save)
                    {
                        // The optional save runs after the expanded broadcast, so the status moves
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if ((getPackagePrefix() + "action.SAVE").equals(action))
            {
                // Saves the static currentPlaylist. If no playlist has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getPackagePrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
