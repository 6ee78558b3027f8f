/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome as a local broadcast and stores a status name in shared preferences, which
 * other components read through the static helpers. onHandleIntent dispatches on the action. A
 * load reads a file and checks the file's age, an expand merges resource string arrays into the
 * current playlist and can then save it, and a save writes the current playlist. Expand and save
 * work on the static currentPlaylist, so a load or setCurrentPlaylist must come first. A cancel is
 * handled in onStartCommand, which sets flags that the running loader or expander sees.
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

public class Audio565241_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; with its trailing dot removed it also names the
	 * SharedPreferences file that persistStatus writes and getStoredStatus reads.
	 */
	private static final String S = "com.selratia.rauf_raik.Audio565241.PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String E = "com.selratia.rauf_raik.PlaylistManager.";

	/**
	 * Preference key under which setStatus stores the current PlaylistStatus name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand on the main thread marks it cancelled while the worker
	 * thread is using it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public static final String A_LOAD = S + "action.LOAD";
	public static final String A_SAVE = S + "action.SAVE";
	public static final String A_EXPAND = S + "action.EXPAND";
	public static final String A_CANCEL = S + "action.CANCEL";

	public static final String B_ERROR = S + "broadcast.ERROR";
	public static final String B_PLAYLIST_SAVED = S + "broadcast.PLAYLIST_SAVED";
	public static final String B_PLAYLIST_LOADED = S + "broadcast.PLAYLIST_LOADED";
	public static final String B_PLAYLIST_NOT_LOADED = S + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String B_PLAYLIST_EXPANDED = S + "broadcast.PLAYLIST_EXPANDED";

	public static final String X_FILENAME = E + "extra.FILENAME";
	public static final String X_FILES_RES_ID = E + "extra.FILES_RES_ID";
	private static final String X_STATUS = E + "extra.STATUS";
	public static final String X_MAX_AGE = E + "extra.MAX_AGE_MILLISECS";
	public static final String X_DESC_RES_ID = E + "extra.DESCRIPTIONS_RES_ID";
	public static final String X_TITLES_RES_ID = E + "extra.TITLES_RES_ID";
	public static final String X_TRACK_TYPES_RES_ID = E + "extra.TRACK_TYPES_RES_ID";
	public static final String X_PLAYLIST_ID = E + "extra.PLAYLIST_ID";
	public static final String X_SAVE_AFTER = E + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts send its name as
	 * X_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel command, and nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; successful load and expand broadcasts set
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio565241_PlaylistManager() {
		super("Audio565241_PlaylistManager");
	}

	/**
	 * With a maximum age of 0 the stored playlist is accepted whatever its timestamp, whereas an
	 * intent without X_MAX_AGE gets the one-day default in onHandleIntent.
	 */
	static Intent getLoadPlaylistIntent(Context context, String filename) {
		final Intent loadPlaylist = new Intent(A_LOAD, null, context, Audio565241_PlaylistManager.class);
		loadPlaylist.putExtra(X_FILENAME, filename);
		loadPlaylist.putExtra(X_MAX_AGE, 0L);	// 0 == never stale
		return loadPlaylist;
	}

	/**
	 * Returns a playlist only when the load finished uncancelled and unstopped and passed the age
	 * check; otherwise it returns null with the reason left in status. Example: maxAge 86,400,000
	 * and a timestamp 25 hours old gives age 90,000,000, which is greater than maxAge, so the
	 * status becomes STALE and the method returns null. A timestamp in the future (negative age)
	 * is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that stopped without being cancelled counts as ERROR_LOADING; a cancelled
				// one leaves the status as LOADING for onHandleIntent to report.
				if(!loader.isCancelled() && !loader.isStopped()) {
					final long age = (now - loader.timestamp);
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(A_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(X_FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the intent carries no
				// X_MAX_AGE extra.
				final long maxAge = intent.getLongExtra(X_MAX_AGE, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel that arrives after the file was read
					// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
					if(cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* no playlist id */);
					} else if(playlist != null) {
						notifyPlaylistLoaded(filename, playlist);
					} else {
						// The status name here is whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent statusIntent = new Intent();
						statusIntent.setAction(B_PLAYLIST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(X_STATUS, status.name());
						statusIntent.putExtra(X_FILENAME, filename);
						broadcastManager.sendBroadcast(statusIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /* no playlist id */);
				}
			} else if(A_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if(currentPlaylist != null) {
					Playlist playlist = null;
					// Captured up front so every error broadcast below can name the playlist even
					// if no expander is created.
					final String playlistId = currentPlaylist.id;
					final int files = intent.getIntExtra(X_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(X_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(X_DESC_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(X_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(X_FILENAME);
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra(X_SAVE_AFTER, false));
					// An earlier cancel returns before any resources are read or an expander is
					// created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId /* no filename */);
						return;
					} else if(currentPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								final String[] list_files = resources.getStringArray(files);
								final String[] list_titles = resources.getStringArray(titles);
								final String[] list_descriptions = resources.getStringArray(descriptions);
								final String[] list_trackTypes = resources.getStringArray(trackTypes);
								// The expander starts from the current playlist's lists; expand
								// then takes the four resource arrays, and build yields a new
								// playlist.
								expander.files = currentPlaylist.files;
								expander.titles = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes = currentPlaylist.trackTypes;
								playlist = expander.expand(list_files, list_titles,
										list_descriptions, list_trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId /* no filename */);
					} else if(playlist != null) {
						// On success AudioService gets the playlist first, the broadcast then
						// makes it currentPlaylist, and an optional save follows with its own
						// SAVED or ERROR_SAVING status and broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						notifyPlaylistExpanded(playlist);
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId /* no filename */);
					}
				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(A_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(X_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(A_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * The status is written both to the field and to preferences, so getStoredStatus in other
	 * components sees it even after this service is destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(B_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(X_STATUS, status.name());
		if(filename != null) {
			statusIntent.putExtra(X_FILENAME, filename);
		}
		if(playlistId != null) {
			statusIntent.putExtra(X_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercepted here on the main thread because onHandleIntent handles queued intents one at
		// a time; a cancel waiting in that queue would only run after the work it is meant to
		// stop.
		if(intent != null && A_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// The super call below still queues this intent, and onHandleIntent then ignores
			// A_CANCEL.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);	// sends command to onHandleIntent()
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(B_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(X_FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void notifyPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent statusIntent = new Intent();
			statusIntent.setAction(B_PLAYLIST_LOADED);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			statusIntent.putExtra(X_FILENAME, filename);
			statusIntent.putExtra(X_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(statusIntent);
		}
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent statusIntent = new Intent();
			statusIntent.setAction(B_PLAYLIST_EXPANDED);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist replaces currentPlaylist before the broadcast
			// goes out.
			currentPlaylist = playlist;
			statusIntent.putExtra(X_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(statusIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast. The loader is replaced
	 * by one wrapping the playlist, so a cancel or onDestroy can reach the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null /* no playlist id */);
	}

	/**
	 * Returns UNKNOWN until some service instance has stored a status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				S.substring(0, S.length() - 1 /* remove trailing '.' */), Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				S.substring(0, S.length() - 1 /* remove trailing '.' */), Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns and the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other classes build or match the action and broadcast names, which all start with this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return S;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		// EXPANDING is counted as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		// EXPANDING is counted as saving too, since an expand may end with a save.
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; onHandleIntent only runs after onCreate, so it
		// is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// cancel the loader unless a save is in progress
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// A pending or running expansion is cancelled on shutdown regardless of status.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
