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
 * {@link IntentService} for loading, expanding and saving playlists in the background.
 * <p>
 * Progress is reported to other components through local broadcasts, and the current
 * {@link PlaylistStatus} is kept in this service's {@link SharedPreferences} so that it can be
 * checked through the static methods of this class.
 */
public class Audio565246_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
	 * worker thread, and both read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset once set, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so getCurrentPlaylist() can return it without an instance and it outlives any one
	 * instance of the service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/** Action for Intents to load a playlist from the file named in {@link #EXTRA_FILENAME}. */
	public static final String ACTION_LOAD = "com.selratia.rauf_raik.Audio565246.PlaylistManager.action.LOAD";
	/** Action for Intents to request expanding the current playlist with the string-array resources
	 * named in the *_RES_ID extras. */
	public static final String ACTION_EXPAND = "com.selratia.rauf_raik.Audio565246.PlaylistManager.action.EXPAND";
	/** Action for Intents to request saving the current playlist to the file named in
	 * {@link #EXTRA_FILENAME}. */
	public static final String ACTION_SAVE = "com.selratia.rauf_raik.Audio565246.PlaylistManager.action.SAVE";
	/** Action for {@code Intent}s to request cancellation of a currently running operation. */
	public static final String ACTION_CANCEL = "com.selratia.rauf_raik.Audio565246.PlaylistManager.action.CANCEL";

	/** Prefix of the names of the Extras used by this service. */
	public static final String EXTRA_PREFIX = "com.selratia.rauf_raik.PlaylistManager.extra.";
	/**
	 * Intent Extra whose value is a {@code String} naming the playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Long Intent Extra whose value is the maximum age of a playlist file, in milliseconds; older files
	 * are not loaded. Set to zero to turn off testing the age of a playlist file and just load it.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Intent Extra whose boolean value indicates that the playlist being expanded should be saved to
	 * {@link #EXTRA_FILENAME} when expansion has completed.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Integer Intent Extra whose value is the identifier of a string-array resource containing the
	 * list of files for expanding a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Integer Intent Extra whose value is the identifier of a string-array resource containing the
	 * list of titles for expanding a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Integer Intent Extra whose value is the identifier of a string-array resource containing the
	 * list of descriptions for expanding a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Integer Intent Extra whose value is the identifier of a string-array resource containing the
	 * list of track types for expanding a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Name for this service's {@link SharedPreferences}.
	 */
	public static final String SHARED_PREFS_NAME = "com.selratia.rauf_raik.Audio565246.PlaylistManager";
	/** Key of the status of this service in its {@link SharedPreferences}. */
	static final String PREF_NAME_STATUS = "STATUS";
	/** Action for the broadcast sent when a playlist has been loaded successfully from the supplied
	 * {@link #EXTRA_FILENAME}. */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action for the broadcast sent when a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action for the broadcast sent when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Action for the broadcast sent when a playlist has NOT been loaded, passing back the
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_STATUS}.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action for the broadcast sent when an operation has failed or been cancelled, passing back the
	 * {@link #EXTRA_STATUS} and, where known, the {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_ERROR =
			"com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.ERROR";
	/**
	 * Value is the name() of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** Identifier of the playlist concerned by a broadcast. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Constructor for this service. Calls {@link IntentService#IntentService(String)}.
	 */
	public Audio565246_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio565246_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Called when the service is starting up. Gets the {@link LocalBroadcastManager} for broadcasting
	 * success or failure messages.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Create a load {@link Intent} for supplying to an instance of this {@link IntentService}.
	 * 
	 * @param packageContext
	 *            Used to create the {@link Intent}.
	 * @param filename
	 *            Name of the playlist file.
	 * @return A load {@link Intent} for the supplied {@code filename} with zero maximum age (i.e. load
	 *         without testing the age of a file).
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext,
				com.selratia.rauf_raik.Audio565246_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age test. Leaving the extra out instead gives the one-day default
		// (86400000 = 24 * 60 * 60 * 1000) used in onHandleIntent().
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the status of this service from its {@link SharedPreferences}.
	 * @return The saved status, or {@link PlaylistStatus#UNKNOWN} if none has been saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper packageContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p =
				packageContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			String name = PREF_NAME_STATUS;
			if (p.contains(name)) {
				// The stored string must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for anything else.
				status = PlaylistStatus.valueOf(p.getString(name, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Handles the load, expand and save actions, one Intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, not zero.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || ("").equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist e = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over any result. An expander
					// that was cancelled during an earlier expand also marks this load as
					// cancelled.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (e != null) {
						if (e != null) {
							Intent it = new Intent();
							it.setAction(BROADCAST_PLAYLIST_LOADED);
							it.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a successful, uncancelled
							// load.
							currentPlaylist = e;
							it.putExtra(EXTRA_FILENAME, filename);
							it.putExtra(EXTRA_PLAYLIST_ID, e.id);
							broadcastManager.sendBroadcast(it);
						}
					} else {
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist() tells why: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled or had an
						// error.
						it.putExtra(EXTRA_STATUS, this.status.name());
						it.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(it);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the last loaded or expanded playlist; with none, it
				// fails at once.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts below can name the playlist.
				String originalId = original.id;
				boolean saveAfterExpanding = false;
				// A missing extra leaves 0, which names no resource, so all four are needed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
				if (!("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				Playlist expanded;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					expanded = null;
					return;
				} else if (original != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander activeExpander = expander;
							// Copies the original's metadata so the expanded playlist keeps it.
							activeExpander.descriptions = original.descriptions;
							activeExpander.files = original.files;
							activeExpander.titles = original.titles;
							activeExpander.trackTypes = original.trackTypes;
							expanded = activeExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
				// A cancel during expansion discards any result, and the current playlist is left
				// unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the result of the expansion.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_EXPANDED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent, so receivers calling
						// getCurrentPlaylist() get the expanded playlist.
						currentPlaylist = expanded;
						it.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(it);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status then moves on from
						// EXPANDED to SAVING.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles {@link #ACTION_CANCEL} as soon as it arrives, cancelling any running load or expansion
	 * and stopping the service, before passing the Intent on to {@link IntentService}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Done here on the main thread, so it takes effect while onHandleIntent() is still
				// busy. The CANCEL Intent is still queued and does nothing when it reaches
				// onHandleIntent().
				cancelled = true;
				/*
				 * This gets called from the UI thread while a loader or expander may or may not exist,
				 * so null check.
				 */
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Attempts to cancel loading or expanding when the service is being shut down; a running loader is
	 * left alone while the status is {@link PlaylistStatus#SAVING}.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left running while the service shuts down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Updates the service's status and also saves it in the {@link SharedPreferences}, so that
	 * {@link #getStatus(ContextWrapper)} can read it.
	 * @param status
	 *            the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so that other components can read it through the static methods without a
		// reference to this service.
		putStatus(PREF_NAME_STATUS, status);
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 * @param playlist
	 *            playlist to save
	 * @param filename
	 *            Filename to which save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || ("").equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a cancel or onDestroy() during a save reaches
			// this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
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
	}

	private void putStatus(String prefName, PlaylistStatus value) {
		SharedPreferences p = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(prefName, value.name());
				// commit() writes synchronously on this worker thread, so the status is stored
				// before the next step runs.
				e.commit();
			}
		}
	}

	/**
	 * Loads a playlist from a file. Must be called off the UI thread.
	 * @return The loaded playlist, or null if it could not be loaded, loading was cancelled, or the
	 *         file is older than {@code maxAgeMillis}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the age is measured from when loading began.
				final long start = System.currentTimeMillis();

				loader.load(this, filename);
				// On cancel or loader error, null is returned and the status stays LOADING.
				if (!loader.isCancelled() && !loader.isStopped()) {
					// For example, start 100000000 and lastModified 10000000 give an age of
					// 90000000, which exceeds 86400000, so the file is STALE.
					final long age = start - loader.timestamp;
					// A limit of zero or less disables the test. A negative age, from a timestamp
					// later than start, also counts as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts an error message and the last status of some playlist.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio565246_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(Audio565246_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Accesses {@link #currentPlaylist}.
	 * 
	 * @return The playlist last loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts a playlist success message.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Determines whether the service is currently expanding a playlist.
	 * @param packageContext
	 *            Needed by {@link #getStatus(ContextWrapper)}, this should be
	 *            passed something that can be used to get at its
	 *            {@link SharedPreferences}.
	 * @return Whether the saved status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		return getStatus(packageContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the service is currently loading or expanding a playlist.
	 * @param packageContext
	 *            Needed by {@link #getStatus(ContextWrapper)}, this should be passed something that
	 *            can be used to get at its {@link SharedPreferences}.
	 * @return Whether the saved status is {@link PlaylistStatus#LOADING} or
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
		final PlaylistStatus status = getStatus(packageContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the service is currently saving or expanding a playlist.
	 * @param packageContext
	 *            Needed by {@link #getStatus(ContextWrapper)}, this should be passed something that can
	 *            be used to get at its {@link SharedPreferences}.
	 * @return Whether the saved status is {@link PlaylistStatus#SAVING} or
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper packageContext) {
		final PlaylistStatus status = getStatus(packageContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The prefix used by this service's actions and broadcasts.
	 */
	public static String getPrefix() {
		// Matches the actions and broadcasts, not EXTRA_PREFIX, which lacks "Audio565246".
		return "com.selratia.rauf_raik.Audio565246.PlaylistManager.";
	}
}
