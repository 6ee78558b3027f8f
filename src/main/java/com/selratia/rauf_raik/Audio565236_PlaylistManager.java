/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records its progress through
 * setStatus, which stores it both in a volatile field and in SharedPreferences, so the static
 * query methods can report it to other components without a service instance. A successful load or
 * expand replaces the static currentPlaylist, and later expand and save requests read that field,
 * so they act on whatever was produced last. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. Cancellation arrives through onStartCommand on the main thread
 * and sets flags that the worker checks between steps.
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
 * PlaylistManager is an IntentService that loads (de-serializes), saves
 * (serializes) and expands playlists. The status of the playlist is kept
 * in SharedPreferences so that static methods can query it.
 *
 * <p>Overview of the more important static methods here:</p>
 *
 * <dl>
 * <dt>getCurrentPlaylist</dt>
 * <dd>Returns the current (most recently loaded or expanded) playlist as a Playlist instance.</dd>
 * <dt>getStatus</dt>
 * <dd>Persistently returns the current status (e.g., loading, saved) of loading,
 * expanding or saving a playlist.</dd>
 * <dt>isExpanding</dt>
 * <dd>Indicates whether playlist is currently being expanded</dd>
 * <dt>isLoadingOrExpanding</dt>
 * <dd>Indicates whether a playlist is currently being loaded or expanded</dd>
 * <dt>isSavingOrExpanding</dt>
 * <dd>Indicates whether a playlist is currently being saved or expanded</dd>
 * </dl>
 */
public class Audio565236_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and outlives the service; it stays null until a
     * load, an expand or setCurrentPlaylist assigns it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these objects while onHandleIntent is working; the loader field is replaced by both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here; once it is true, every later load and
     * expand handled by this instance reports cancellation, while save does not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Keep track of current status: as a playlist goes thru several states,
     * e.g., loading, expanding, saving. Also, useful for returning when there
     * is an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio565236_PlaylistManager() {
        super("Audio565236_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because
     * maxAgeMillis <= 0 short-circuits the age test; without this extra the handler would fall
     * back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio565236_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ALWAYS_STALE);
        return intent;
    }

    private static final String PREFERENCES_NAME = "com.selratia.rauf_raik.Audio565236.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when the preferences or the key are missing; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
            statusEnum = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return statusEnum;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Whatever is set here is what the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = "com.selratia.rauf_raik.Audio565236.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.selratia.rauf_raik.PlaylistManager.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // A non-positive maximum age disables the staleness check
    private static final long MAX_AGE_ALWAYS_STALE = 0L;

    // One day
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * Returns the playlist only when the loader finished without being cancelled or stopped and
     * the file is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves it at LOADING if the loader was cancelled or stopped.
     * FileNotFoundException is caught before IOException because it is a subclass and would
     * otherwise be reported as a load error.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request and not from when the read ended.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isStopped()) {
                    // With maxAgeMillis 86400000 and a timestamp 1000 ms before now, the age is
                    // 1000 and the playlist is FRESH; a timestamp later than now gives a negative
                    // age, which counts as STALE.
                    final long ageMillis = nowMillis - this.loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise it sets ERROR_SAVING and
     * broadcasts an error whose file name may be null. The new loader replaces this.loader, so
     * onDestroy can see that a save is in progress.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (final IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError reads this.status for its extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFERENCES_KEY_STATUS, this.status);
    }

    private void persistStatus(final String key, final PlaylistStatus s) {
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on this worker thread, so once setStatus returns,
                // the static getStatus callers see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Local broadcasts stay inside the app; broadcaster is assigned in onCreate, so none of the
     * broadcast paths may run before it.
     */
    private void broadcastPlaylistSaved(final String savedFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra lets receivers tell which failure occurred; the file name and playlist id
     * are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience methods to get status about a playlist that might be
     * loading, expanding or saving. They read the persisted status, so they
     * require the ContextWrapper to access the SharedPreferences.
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so that a save can finish writing;
        // in any other state, a loader that is loading or saving is marked CANCELLED. A pending or
        // running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled sequentially on one worker thread, so load, expand and save never
        // overlap; a null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted before the file name is validated, so isLoadingOrExpanding is true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_DEFAULT);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A set cancel flag, a cancelled loader or a cancelled expander all lead to
                    // CANCELLED_LOADING, even if a playlist was read.
                    if ((!this.cancelled) && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
                                intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intentPlaylistLoaded);
                            }

                        } else {
                            // Covers STALE, NOT_FOUND, ERROR_LOADING and a stopped loader, whose
                            // status is still LOADING; the status extra tells receivers which of
                            // these happened.
                            final Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }

                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; without one it ends in ERROR_EXPANDING with
                // no id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String sspid = playlist.id;
                    // The four ids default to 0, and Resources.getStringArray throws for an id
                    // that does not exist, so callers must supply all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the check because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    // The cancel flag is checked only once, before expansion starts.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's own lists, and
                                // expand receives the arrays read from resources.
                                this.expander.files = playlist.files;
                                this.expander.titles = playlist.titles;
                                this.expander.descriptions = playlist.descriptions;
                                this.expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Skips a second report when cancellation was already broadcast; otherwise it
                    // checks whether the expander was cancelled while it was running.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel flag was found set.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sspid);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // A save that follows, in this intent or a later one, writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(intentPlaylistExpanded);
                            }
                            // Runs synchronously on the same thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sspid);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // sets SAVING again and checks the arguments.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand (below)
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to the cleanup in onDestroy.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, for onHandleIntent, where cancel
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
