/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist and
 * checks its age, EXPAND adds tracks from string-array resources to the shared current playlist,
 * and SAVE writes that playlist to a file. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can
 * query progress without a service instance. Results and failures go out as local broadcasts
 * carrying the filename, playlist id or status name. CANCEL is handled in onStartCommand, which
 * sets flags that the worker thread checks. This service replaces the static current playlist only
 * after a successful load or expand.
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

public class Audio565240_PlaylistManager extends IntentService {
	public static final String PLAYLIST_LOAD_ACTION = "com.selratia.rauf_raik.Audio565240.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_EXPAND_ACTION = "com.selratia.rauf_raik.Audio565240.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_SAVE_ACTION = "com.selratia.rauf_raik.Audio565240.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_CANCEL_ACTION = "com.selratia.rauf_raik.Audio565240.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.ERROR";
	private static final String SHARED_PREFS_NAME = "com.selratia.rauf_raik.Audio565240.PlaylistManager";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.selratia.rauf_raik.PlaylistManager.extra.";
	public static final String FILENAME_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	public static final String MAX_AGE_MILLISECONDS_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	/**
	 * The status is stored under this key in the preferences file as the enum's name(), which
	 * getStatus parses back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	public static final String PLAYLIST_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return "com.selratia.rauf_raik.Audio565240.PlaylistManager.";
	}

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread in onHandleIntent, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Shared by all instances and kept after the service is destroyed; this service sets it in
	 * broadcastLoaded and broadcastExpanded, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains(STATUS_KEY))
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	// true only if actively expanding
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

	// true only if actively loading or expanding
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	// true only if actively saving or expanding
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	public Audio565240_PlaylistManager() {
		super("Audio565240_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still loading or saving is marked CANCELLED, except while status is SAVING, so
		// a save in progress keeps running; a running or pending expander is cancelled as well.
		if (PlaylistStatus.SAVING != status && null != playlistLoader && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA, 86400000L);
				Playlist ret = null;
				if (null != filename && !"".equals(filename)) {
					ret = loadPlaylist(filename, maxAge);
					// Results are broadcast only when none of the service flag, the loader and the
					// expander is cancelled; otherwise CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled())) {
						if (null != ret) {
							broadcastLoaded(ret, filename);
						}
						else {
							// A null result means loadPlaylist left STALE, NOT_FOUND,
							// ERROR_LOADING or, for a stopped loader, LOADING as the status, and
							// that status travels in the broadcast.
							broadcastNotLoaded(ret, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio565240_PlaylistManager.currentPlaylist;
				Playlist ret = null;
				String originalId = null;
				if (null != currentPlaylist) {
					originalId = currentPlaylist.id;
					// A missing resource-id extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four ids.
					final int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the extra set to true; a null filename still passes the
					// empty-string test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// A cancel that arrived before this point ends the request with
					// CANCELLED_EXPANDING and leaves the current playlist untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.owner);
							if (null != playlistExpander) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The expander starts from the current playlist's four lists, and
								// expand gets the resource arrays in the same order (files,
								// titles, descriptions, track types) before build produces the
								// result.
								playlistExpander.files = currentPlaylist.files;
								playlistExpander.titles = currentPlaylist.titles;
								playlistExpander.descriptions = currentPlaylist.descriptions;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;
								ret = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over a built result, so nothing is
					// published or saved.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (null != ret) {
						// Status becomes EXPANDED before listeners hear of it, and the optional
						// save afterwards moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. ret becomes
						// current only in broadcastExpanded.
						AudioService.onPlaylistExpanded(ret);
						if (null != ret)
							broadcastExpanded(ret);
						if (saveAfterLoading) {
							savePlaylist(ret, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				}
				else {
					// With no current playlist originalId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			}
			else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio565240_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastLoaded(Playlist ret, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before the broadcast is sent, so a receiver calling
		// getCurrentPlaylist sees ret.
		setCurrentPlaylist(ret);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, ret.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist ret) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(ret);
		broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, ret.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(Playlist ret, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale playlist from a missing file or a read
		// error.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of later broadcasts; the preference copy is what the
		// static helpers read.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sharedPrefs) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when the loader is cancelled or stopped, when the playlist is stale or
	 * not found, or on an IO error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist ret = null;
		// The new loader replaces any earlier one, so a cancel from onStartCommand or onDestroy
		// reaches this load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The clock is read before load runs.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or stopped loader leaves the status at LOADING and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isStopped()) {
					final long age = now - playlistLoader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
					// 90000000, which is over the limit, so STALE is set and null returned; a
					// timestamp later than now gives a negative age and is stale too. A maxAge of
					// 0 or less turns the check off.
					if (0 < maxAgeMilliseconds && (0 > age || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast that names the filename if there is one.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with one wrapping this playlist lets a CANCEL reach the
			// save; onDestroy leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which phase failed; the filename and playlist id extras
		// are added only when non-null.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (null != filename)
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		if (null != playlistId)
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each start request arrives, while
		// onHandleIntent works through a queue, so CANCEL is handled here to reach work already in
		// progress. The cancelled flag is not cleared afterwards, so any later LOAD or EXPAND this
		// instance handles reports cancellation.
		if (null != intent) {
			final String action = intent.getAction();
			if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are still passed to the superclass and queued, and onHandleIntent then
		// ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(PLAYLIST_LOAD_ACTION, null, context, Audio565240_PlaylistManager.class);
		ret.putExtra(FILENAME_EXTRA, filename);
		// A maxAge of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		ret.putExtra(MAX_AGE_MILLISECONDS_EXTRA, 0L);
		return ret;
	}
}
