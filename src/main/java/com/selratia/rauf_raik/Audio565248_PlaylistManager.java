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
 * This class handles interaction with playlists: loading, saving and 
 * expanding.
 */
public class Audio565248_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the action and broadcast strings below. Extras use the shorter
	 * "com.selratia.rauf_raik.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.selratia.rauf_raik.Audio565248.PlaylistManager.";
	}
	
	/**
	 * Static, so the playlist outlives each service instance. A later LOAD, EXPAND or SAVE intent
	 * still reads it after the service has been destroyed and recreated.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL intent and never cleared, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist. Without the extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistTitle) {
		Intent intent = new Intent(
				"com.selratia.rauf_raik.Audio565248.PlaylistManager.action.LOAD", 
				null, context, Audio565248_PlaylistManager.class);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", 
				playlistTitle);
		intent.putExtra(
				"com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return intent;
	}

	/**
	 * Attempts to load a playlist from the given file. This will fail if the 
	 * file fails to open for any reason or if the loader reports a cancelled 
	 * or failed load.
	 * 
	 * @param title The String name of the playlist file to load.
	 * @param maxAgeMillis The maximum current age of the playlist in 
	 * milliseconds. If it is positive and the age is greater than this, the 
	 * status is set to STALE and nothing is returned.
	 */
	private Playlist loadPlaylist(String title, long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return playlist;
		}
		try {
			// Taken before the load, so time spent loading does not count toward the playlist's
			// age.
			final long nowMillis = System.currentTimeMillis();
			fileStore.load(this, title); 
			if (fileStore.isCancelled() || fileStore.isStopped()) {
				// cancelled or failed, return null
				return playlist;
			}
			long ageMillis = nowMillis - fileStore.timestamp;
			// Example: with maxAgeMillis 86400000 (one day), a file stamped 90000000 ms ago is
			// STALE. A timestamp in the future (negative age) is also STALE.
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = fileStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// The caller gets null and broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last persisted status of this service from 
	 * SharedPreferences, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				wrapper.getSharedPreferences(
				"com.selratia.rauf_raik.Audio565248.PlaylistManager", 
				MODE_PRIVATE);
		if (sharedPreferences == null 
				|| !sharedPreferences.contains("STATUS")) {
			return defaultStatus;
		}
		String statusName = sharedPreferences.getString("STATUS", 
				defaultStatus.name());
		// Reads the same file and key that setStatus writes. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		return PlaylistStatus.valueOf(statusName);
	}

	/**
	 * Returns true if the last persisted playlist status is EXPANDING, false 
	 * otherwise.
	 * @param wrapper The context used to get the Shared Preferences.
	 * 
	 * @return True if the last status was saved as EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last persisted playlist status is LOADING or 
	 * EXPANDING, false otherwise.
	 * @param wrapper The context used to get the Shared Preferences.
	 * 
	 * @return True if the last status was saved as LOADING or EXPANDING, false 
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return currentStatus == PlaylistStatus.LOADING 
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last persisted playlist status is SAVING or 
	 * EXPANDING, false otherwise.
	 * @param wrapper The context used to get the Shared Preferences.
	 * 
	 * @return True if the last status was saved as SAVING or EXPANDING, false 
	 * otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return currentStatus == PlaylistStatus.SAVING 
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist, for example one that has been loaded from a 
	 * file or expanded.
	 * 
	 * @param playlist The Playlist instance to use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio565248_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio565248_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio565248_PlaylistManager");
	}

	/**
	 * Attempts to save the given playlist to the given file and broadcasts 
	 * the result.
	 * 
	 * @param playlist The Playlist to save.
	 * @param filename The String name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// When filename is null, the ERROR broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the save so that onDestroy does not cancel the loader mid-write.
		setStatus(PlaylistStatus.SAVING);
		// Replacing fileStore means a CANCEL from now on targets this save.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts information about an error condition where the loading, 
	 * saving or expanding of a playlist has failed or been cancelled.
	 * 
	 * @param filename The String file used to load/save.
	 * @param playlistTitle The String id of the playlist that failed to 
	 * expand.
	 */
	private void broadcastError(String filename, String playlistTitle) {
		Intent intent = new Intent();
		intent.setAction(
				"com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so callers must call setStatus before broadcastError.
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistTitle != null) {
			intent.putExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", 
					playlistTitle);
		}
		// Local broadcasts reach only receivers in this process. broadcaster is set in onCreate.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts information about a playlist that was successfully saved.
	 * 
	 * @param filename The String file used to save the playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				"com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", 
				filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes the given key/value pair to shared preferences, so that it can be 
	 * read by other services and/or activities.
	 */
	private void writeStatus(final String key, final PlaylistStatus aStatus) {
		SharedPreferences sharedPreferences = 
				getSharedPreferences(
				"com.selratia.rauf_raik.Audio565248.PlaylistManager", 
				MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, aStatus.name());
		// commit writes synchronously on the worker thread, so a readStatus right after sees the
		// new value.
		editor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before delivering any intent, so every broadcast has a
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system when the service is no longer active.
	 */
	@Override
	public void onDestroy() {
		// cancel a pending or running load, but not while saving
		if (status != PlaylistStatus.SAVING && fileStore != null 
				&& (fileStore.isLoading() || fileStore.isSaving())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles an Intent queued to start this service. Each intent is processed 
	 * in a serial fashion; that is, a single thread handles one intent at a 
	 * time.
	 * @param intent The Intent instance queued to start this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent comes from a restart after the process has gone away; there is nothing to
		// do.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.LOAD"
				.equals(action)) {
			// Persisted first, so isLoadingOrExpanding returns true even while the title is being
			// checked.
			setStatus(PlaylistStatus.LOADING);
			final String title = intent.getStringExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
			// A missing extra means one day (86400000 ms).
			long maxAge = intent.getLongExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (title == null || "".equals(title)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(title, null);
				return;
			}
			final Playlist playlist = loadPlaylist(title, maxAge);
			// A cancel wins even if a playlist was read. A CANCEL is seen either through the flag
			// or through the loader's state.
			boolean bad = cancelled 
					|| (fileStore != null && fileStore.isCancelled()) 
					|| (expander != null && expander.isCancelled());
			if (bad) {
				// cancelled explicitly
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(title, null);
			} else if (playlist == null) {
				// not loaded; report the current status
				intent = new Intent();
				intent.setAction(
						"com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.selratia.rauf_raik.PlaylistManager.extra.STATUS", 
						status.name());
				intent.putExtra(
						"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", 
						title);
				broadcaster.sendBroadcast(intent);
			} else {
				if (playlist != null) {
					// successful; keep it as the current playlist and announce it
					intent = new Intent();
					intent.setAction(
							"com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers calling getCurrentPlaylist get the
					// new playlist.
					setCurrentPlaylist(playlist);
					intent.putExtra(
							"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", 
							title);
					intent.putExtra(
							"com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
					broadcaster.sendBroadcast(intent);
				}
			}
		} else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.EXPAND"
				.equals(action)) {
			// While EXPANDING, both isLoadingOrExpanding and isSavingOrExpanding return true.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistTitle = playlist.id;
			Playlist newPlaylist = null;
			// Callers must supply all four ids. With the default 0, getStringArray throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					0);
			int trackTypesResId = intent.getIntExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					0);
			String filename = intent.getStringExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME");
			// Only an empty filename turns saving off here. A null filename still passes, and
			// savePlaylist then reports ERROR_SAVING.
			boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					false);
			if (cancelled) {
				// cancelled explicitly
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTitle);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander takes the id and name. The metadata copied below keeps
					// files, titles, descriptions and track types on the expanded playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, 
							playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(
								descriptionsResId);
						String[] trackTypes = resources.getStringArray(
								trackTypesResId);
						expander.descriptions = playlist.descriptions;
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;
						newPlaylist = expander.expand(files, titles, descriptions, 
								trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistTitle);
			} else if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistTitle);
			} else {
				// successful; make it the current playlist and announce it
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					intent = new Intent();
					intent.setAction(
							"com.selratia.rauf_raik.Audio565248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers see the expanded playlist.
					setCurrentPlaylist(newPlaylist);
					intent.putExtra(
							"com.selratia.rauf_raik.PlaylistManager.extra.PLAYLIST_ID", 
							newPlaylist.id);
					broadcaster.sendBroadcast(intent);
				}
				if (shouldSave) {
					// Saving moves the status on to SAVING, then to SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					savePlaylist(newPlaylist, filename);
				}
			}
		} else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.SAVE"
				.equals(action)) {
			// When the current playlist or the filename is missing, savePlaylist ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), 
					intent.getStringExtra(
					"com.selratia.rauf_raik.PlaylistManager.extra.FILENAME"));
		} else if ("com.selratia.rauf_raik.Audio565248.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the service 
	 * by calling Context.startService(Intent). A CANCEL action cancels any 
	 * running load or expansion and stops the service.
	 * 
	 * @param intent The Intent supplied to Context.startService(Intent), as 
	 * given. This may be null if the service is being restarted after its 
	 * process has gone away.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific start request.
	 * 
	 * @return The return value indicates what semantics the system should use 
	 * for the service's current started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent takes intents one at a
		// time. It would otherwise only see CANCEL after the running job ends. The intent is still
		// queued via super, and onHandleIntent ignores it.
		if (intent != null 
				&& "com.selratia.rauf_raik.Audio565248.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			// forcibly cancel any loader or expander objects we're using
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the loader and expander checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the current status of this service to the given PlaylistStatus 
	 * instance and persists it to shared preferences.
	 * @param aStatus The new PlaylistStatus instance to use.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field feeds this instance's broadcasts, and the preferences feed readStatus in other
		// components.
		status = aStatus;
		writeStatus("STATUS", aStatus);
	}
}
