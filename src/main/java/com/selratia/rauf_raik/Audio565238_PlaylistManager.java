/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The three actions share one static current
 * playlist: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. Until a load or
 * setCurrentPlaylist has supplied a playlist, EXPAND and SAVE have nothing to work on. Every
 * status change is also written to private shared preferences, so the static status checks can
 * report progress to callers that hold only a Context. CANCEL is caught in onStartCommand on the
 * main thread, where it flags the loader and expander that the worker thread checks.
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

public class Audio565238_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors, so it outlives a single service run; a
     * later EXPAND or SAVE intent works on the playlist left by an earlier LOAD.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last status written by setStatus; it is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save. onStartCommand and onDestroy can set its state to CANCELLED
     * from the main thread, and loadPlaylist and onHandleIntent detect that through isCancelled.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    /**
     * Created for each EXPAND request and cancelled from the main thread by CANCEL or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, which loadPlaylist
     * treats as no age limit; onHandleIntent's one-day default therefore applies only to LOAD
     * intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565238.PlaylistManager.action.LOAD", null, context,
                Audio565238_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", fileName);

        // load file even if it's stale
        long maxAgeMillis = 0;
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Reads the status that saveStatus stored in the same preferences file, so it reflects the
     * worker's progress from any context; it yields UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences myPrefs = context.getSharedPreferences(
                "com.selratia.rauf_raik.Audio565238.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE
                );
        if (myPrefs != null) {
            if (myPrefs.contains("STATUS")){
                status = PlaylistStatus.valueOf(myPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.selratia.rauf_raik.Audio565238.PlaylistManager.";
    }

    /**
     * Lets other code seed the shared playlist so that EXPAND or SAVE can run without a prior
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio565238_PlaylistManager() {
        super("Audio565238_PlaylistManager");
    }

    /**
     * Loads the file and accepts it only if it is recent enough. With the one-day limit of
     * 86,400,000 ms, a file stamped 90,000,000 ms ago is over the limit, so it is marked STALE and
     * null is returned; a limit of 0 or less accepts any age. A FRESH playlist is handed to
     * AudioService before onHandleIntent publishes it. Cancelled or stopped loads return null
     * without changing the status, and file errors map to NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        if ((fileStore = new Playlist.PlaylistLoader()) != null) {
            try {
                Playlist playlist = null;
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the file's age.
                long currMillis = System.currentTimeMillis();
                fileStore.load(this,
                        fileName);
                if (fileStore.isCancelled()) {
                    return playlist;
                }
                if (fileStore.isStopped()) {
                    return playlist;
                }
                // A negative age, meaning a timestamp in the future, fails the range test and
                // counts as stale unless the limit is disabled.
                long fileAgeMillis = currMillis - fileStore.timestamp;
                if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                    playlist = fileStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every change goes to both the volatile field and the preferences, keeping the value
     * onDestroy sees in step with the value readStatus sees.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    /**
     * A null playlist or a null or empty file name falls through to ERROR_SAVING. Otherwise the
     * playlist is written through a new loader and PLAYLIST_SAVED is broadcast, or ERROR_SAVING
     * when the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            if ((fileStore = new Playlist.PlaylistLoader(playlist)) == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step runs.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences myPrefs = getSharedPreferences("com.selratia.rauf_raik.Audio565238.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The ERROR broadcast carries the current status name so receivers can tell which stage
     * failed; the file name and playlist id are added only when they are known.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if any asynchronous work is underway then signal it's time to finish
        // saving is an exception
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.isLoading()
                    || fileStore.isSaving()) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is pending or running, so a finished expansion
        // is left as it is.
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
     * action. Each branch sets a starting status, does its work and ends with broadcasts that
     * describe the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String LOAD = "com.selratia.rauf_raik.Audio565238.PlaylistManager.action.LOAD";
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                // One day in milliseconds (1000*60*60*24 = 86,400,000), used only when the intent
                // has no max-age extra.
                long defaultMaxAgeMillis = 1000*60*60*24;
                long maxAgeMillis = intent.getLongExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        defaultMaxAgeMillis);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading because CANCEL can arrive from the
                    // main thread while loadPlaylist runs, and it takes precedence over any
                    // playlist that was returned.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", fileName);
                            i.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra tells
                        // receivers which one occurred. A load that was stopped leaves the status
                        // at LOADING.
                        Intent i = new Intent();
                        i.setAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                            null);
                    return;
                }
            }
            final String EXPAND = "com.selratia.rauf_raik.Audio565238.PlaylistManager.action.EXPAND";
            if (EXPAND.equals(action)) {
                Playlist original;
                Playlist expanded;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist LOAD or setCurrentPlaylist left behind; if
                // there is none, it fails at once with ERROR_EXPANDING.
                original = currentPlaylist;

                if (original != null) {

                    Resources resources;
                    String playlistID = original.id;

                    int filesResID = intent.getIntExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResID = intent.getIntExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                    // Saving after expansion requires both the flag and a file name that is not
                    // empty.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                original.id);
                        return;
                    } else if (original != null && (resources = getResources()) != null
                            && (expander = new Playlist.PlaylistExpander(original.id, original.name)) != null) {

                        // The expander starts from the original playlist's four lists, and expand
                        // combines them with these resource arrays before build produces the new
                        // playlist.
                        String[] files = resources.getStringArray(
                                filesResID);
                        String[] titles = resources.getStringArray(
                                titlesResID);
                        String[] descriptions = resources.getStringArray(
                                descriptionsResID);
                        String[] trackTypes = resources.getStringArray(
                                trackTypesResID);
                        expander.descriptions = original.descriptions;
                        expander.files = original.files;
                        expander.titles = original.titles;
                        expander.trackTypes = original.trackTypes;
                        expanded = expander.expand(files,
                                titles, descriptions, trackTypes).build();

                    } else {
                        expanded = null;
                    }

                    // A CANCEL that arrived during expansion discards the result, even a complete
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistID);
                        return;
                    }

                    // AudioService receives the expanded playlist before the shared field is
                    // replaced and the broadcast is sent.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistID);
                        return;
                    }

                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        i.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving reuses savePlaylist, so its own PLAYLIST_SAVED or ERROR broadcast
                    // follows PLAYLIST_EXPANDED, and the final status becomes SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, fileName);
                    }
                    return;

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            }
            final String SAVE = "com.selratia.rauf_raik.Audio565238.PlaylistManager.action.SAVE";
            // SAVE writes the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
            if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
                return;
            }
            final String CANCEL = "com.selratia.rauf_raik.Audio565238.PlaylistManager.action.CANCEL";
            if (CANCEL.equals(action)) {}
        }
    }

    /**
     * CANCEL is handled here because this method runs on the main thread as soon as the intent
     * arrives, while onHandleIntent would see it only after the current request finished. The
     * flags set here are read by the worker thread. The intent is still passed to the superclass
     * and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String CANCEL = "com.selratia.rauf_raik.Audio565238.PlaylistManager.action.CANCEL";
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // signal that it's time to finish
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
