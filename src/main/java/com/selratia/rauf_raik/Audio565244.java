/*
 * Runs a screen that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. onStart binds
 * both services and registers the local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so every service field can be null outside that window and while a
 * bind is still pending. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by Audio565244_PlaylistManager, which answers through
 * PlaylistManagerReceiver. Each new list is pushed to the service, the adapter and the background
 * cache sync task. Shuffle and repeat modes persist in shared preferences, and ringtone-style
 * requests pass through the write-settings and storage permission flows before SetRingtoneService
 * is started.
 */
package com.selratia.rauf_raik;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio565244 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted on the
	 * music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, and several paths compare
	 * it with R.string.no_track to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
	 * asynchronous, so every use must allow for null.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True only between the cache service connecting and onStop or a disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Set as soon as the cache bind is asked for, so onStop still unbinds when onServiceConnected
	 * never ran.
	 */
	private boolean cacheBindRequested;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one sync runs at a time: syncCache starts a new task only when this is null or
	 * FINISHED, and onStop cancels and drops it.
	 */
	private SyncCacheTask cacheTask;

	/**
	 * Inflated once by onCreateDialog(2), filled by onPrepareDialog and read in
	 * onSaveInstanceState for the current scroll offset.
	 */
	private View infoView;

	/**
	 * Vertical scroll offset of the track info dialog; reset to 0 for each new info display and
	 * carried across recreation under "TrackInfoScrollY".
	 */
	int infoScrollY;

	/**
	 * This field and the info fields below hold the texts of the track info dialog.
	 * populateStreamInfo fills them, onPrepareDialog shows each non-empty one, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * Item whose info lookup is in flight. A non-null value in saved state makes onCreate treat
	 * the start as a migration, which forces a playlist load with a maxAge of 0.
	 */
	AudioItem infoItem;

	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * Compared by isNewBadHtml with a live item's uri; when they are equal the online lookup is
	 * skipped and empty metadata is shown. Restored from "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list comes from the playlist manager rather than being built in place; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayFirst;

	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh item was removed.
	 * The progress methods expand or collapse its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible. It is saved across recreation, and
	 * onCreate then loads the list with a maxAge of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Local list shown by the adapter. After a service connection it can be the very object the
	 * service plays, so changes to it can reach the player.
	 */
	private Playlist playlist;

	private AudioCacheApi pendingCacheTask;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 until onCreate fills it from AccentColors.getDefault; its name is used as the share text
	 * when nothing better is available.
	 */
	int themeIndex = -1;

	/**
	 * -1 means no request pending. Together with pendingTrackIndex it carries the menu sound type
	 * (1, 2 or 3) and the track across the rationale dialog, the system settings screen and the
	 * permission callback.
	 */
	private int pendingRequestType = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused for every message so that a new text replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Start values for the active and inactive tints; applyThemeColors replaces both.
	 */
	private int activeColor = 0xDFFFFFFF;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callbacks; bindRequested is set when bindService is
	 * called, so onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareAsAction = true;

	/**
	 * Flipped on every blinker tick to alternate the current-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the main thread; showTrackInfo and
	 * onPrepareDialog use it to run dialog steps later.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launch extra "AutoPlayTrack", -1 when absent. It is used once by
	 * refreshList or onServiceConnected, whichever first has both a list and a service, and then
	 * reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the player binding: it stores the service, redraws the player and reconciles the
	 * local list with the service's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, read through serviceRef.
			Audio565244.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio565244.this.serviceBound = true;
			Audio565244.this.refreshPlayerUi();
			// A service paused on this very playlist makes the elapsed time blink, as the Paused
			// broadcast would.
			if (Audio565244.this.audioService != null && Audio565244.this.isPlayingPlaylist()
					&& Audio565244.this.audioService.getState() == AudioService.PlaybackState.Paused)
				Audio565244.this.startBlinking();
			// Needs both a list and a service. If the service already holds a non-empty list for
			// the same playlist, that object is adopted so the adapter shows the service's current
			// index and state; if it holds none, the local list is handed over; a different
			// non-empty list is left alone.
			if (Audio565244.this.playlist != null && Audio565244.this.audioService != null) {
				Playlist servicePlaylist = Audio565244.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio565244.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio565244.this.playlist = servicePlaylist;
						Audio565244.this.audioService.startIndex = 0;
						Audio565244.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio565244.this.recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist); 
					}
				} else {
					// startIndex 0 and auto-play off, so handing over the list does not start
					// playback on its own.
					Audio565244.this.audioService.setPlaylist(Audio565244.this.playlist);
					Audio565244.this.audioService.startIndex = 0;
					Audio565244.this.audioService.setAutoPlay(false);
				} 
				// A pending launch track wins over autoPlayFirst, and both are cleared so the
				// request is not repeated by refreshList.
				if (Audio565244.this.autoPlayTrack >= 0) {
					Audio565244.this.playTrack(Audio565244.this.autoPlayTrack);
					Audio565244.this.autoPlayTrack = -1;
					Audio565244.this.autoPlayFirst = false;
				} else if (Audio565244.this.autoPlayFirst) {
					Audio565244.this.playTrack(0);
					Audio565244.this.autoPlayFirst = false;
				} 
			} 
			// The modes may come from preferences or the service, so the indicators are redrawn
			// once the service is known.
			Audio565244.this.updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last value until onDestroy.
			Audio565244.this.serviceBound = false;
		}
	};

	/**
	 * Handles the cache binding; once connected it points the service at the shared store and
	 * starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio565244.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio565244.this.cacheBound = true;
			// Selects the shared "audio_cache.dat" store, then merges this screen's own
			// "Audio565244_cache.dat" store into it and deletes that file, before any sync reads
			// entries.
			Audio565244.this.cacheService.selectCache("audio_cache.dat");
			Audio565244.this.cacheService.mergeAndDeleteCache("Audio565244_cache.dat");
			// Runs only if a playlist is already present; otherwise refreshList starts the sync
			// later.
			Audio565244.this.syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Any queued cache work is dropped with the connection.
			Audio565244.this.cacheBound = false;
			Audio565244.this.pendingCacheTask = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and hidden, so repeated runs by the
	 * timer make it blink; stopBlinking leaves it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio565244.this.currentTimeView != null) {
				if (Audio565244.this.blinkVisible) {
					Audio565244.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio565244.this.currentTimeView.setVisibility(View.INVISIBLE);
				} 
				Audio565244.this.blinkVisible = !Audio565244.this.blinkVisible;
			} 
		}
	});

	/**
	 * Polls the service once a second while it plays and reposts itself only while isPlaying is
	 * true, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The activity may have been destroyed or not yet bound.
			if (Audio565244.this.audioService == null)
				return; 
			if (Audio565244.this.seekBar != null) {
				int position = Audio565244.this.audioService.getPosition();
				// A position of -1 means none is known, and the text then shows "0:00".
				if (position != -1) {
					Audio565244.this.seekBar.setProgress(position);
					Audio565244.this.setCurrentTime(TimeFormatter.format(position));
				} else {
					Audio565244.this.seekBar.setProgress(position);
					Audio565244.this.setCurrentTime("0:00");
				} 
				if (Audio565244.this.audioService.isPlaying())
					Audio565244.this.seekBar.postDelayed(this, 1000L); 
			} 
		}
	};

	/**
	 * Builds the "listening to" text for sharing. For title "Intro", artist "Band", album "Live"
	 * and no year the inner text is "Intro (Band, Live)", followed by " " and the uri when the
	 * item has a URL. With no title only the uri is used, and with neither the placeholder is
	 * filled with an empty string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The brackets are added only when at least one detail exists, and details are
				// joined with ", " in the order artist, album, year.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year; 
					} else if (hasYear) {
						details = details + year;
					} 
					title = details + ")";
				} 
				if (audioItem.hasUrl()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				// Untitled items fall back to the raw uri.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = audioItem.uri; 
			} 
		} 
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound: the storage permission. When it is missing, the request code
	 * is the sound type itself so that onRequestPermissionsResult can tell which sound to set;
	 * when it is granted, setRingtone runs at once.
	 */
	private void applySoundWithPermission(int soundType, int index) {
		this.pendingRequestType = soundType;
		this.pendingTrackIndex = index;
		// A result other than PERMISSION_GRANTED (0) means storage is not yet allowed.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// After an earlier refusal the user first gets an explanation; both buttons and cancel
			// share one listener, which tells them apart by the button code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio565244.this.pendingRequestType = -1;
										Audio565244.this.pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type as request code, the same value as
										// soundType at the time the dialog was shown.
										ActivityCompat.requestPermissions(Audio565244.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio565244.this.pendingRequestType);
										break;
									default:
										Audio565244.this.pendingRequestType = -1;
										Audio565244.this.pendingTrackIndex = -1;
										break;
								} 
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio565244.this.pendingRequestType = -1;
								Audio565244.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, so the system prompt is shown directly.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
			} 
		} else {
			// Menu type 3 maps to setRingtone type 4, the only alarm value getSoundTypeName
			// accepts; 1 and 2 pass through unchanged.
			switch (soundType) {
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
			} 
			// The request is complete, so nothing is left pending.
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		} 
	}

	/**
	 * Asks the playlist manager service to read the saved list file. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent startIntent = new Intent("com.selratia.rauf_raik.Audio565244.PlaylistManager.action.LOAD", null, this, Audio565244_PlaylistManager.class);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565244_playlist.json");
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// maxAge is passed through unchanged; onCreate sends 0 or one day in milliseconds
		// (86400000).
		startService(startIntent);
	}

	/**
	 * Fills the info dialog fields for a live stream. TrackMetadata.empty() is compared by
	 * reference, so only that exact object counts as "no metadata".
	 */
	private void populateStreamInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the text becomes the item title, a blank line and then the song
			// title.
			this.infoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Stream status block: online or offline, then current and unique listeners, peak,
			// maximum and bitrate, each on its own line.
			shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			this.infoTitle = item.title;
			shoutcastText = "";
		}
		this.infoShoutcast = shoutcastText;
		// Artist, album and year are cleared so onPrepareDialog hides those rows for streams.
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = item.description;
	}

	/**
	 * Called by the lookup callbacks. Clearing infoTask and infoItem first means that a later
	 * onSaveInstanceState no longer records a lookup in progress.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.infoTask = null;
		this.infoItem = null;
		if (this.handler != null) {
			// The dialog steps are posted to the main-thread handler so they run there whichever
			// thread reported the result.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before showing the info dialog; removeDialog also
					// drops it so it is rebuilt next time.
					Audio565244.this.removeDialog(3);
					Audio565244.this.populateStreamInfo(item, metadata);
					Audio565244.this.infoScrollY = 0;
					Audio565244.this.showingTrackInfo = true;
					Audio565244.this.showDialog(2);
					Audio565244.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE counts as active; it keeps the current drawable and only changes the tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}  
	}

	/**
	 * The local list is shuffled first. The service list is reshuffled only when it is not the
	 * same as the local one, so a shared list is not shuffled twice. The mode is saved to the
	 * shared "com.selratia.rauf_raik.AudioActivity" preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is stored on the list object, so it survives as long as that object is reused
		// by the adapter and the service.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle(); 
		} 
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = true;
				if (this.playlist != null && servicePlaylist.isIdentical(this.playlist))
					shuffleNeeded = false; 
				if (shuffleNeeded)
					servicePlaylist.shuffle(); 
			} 
		} 
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			} 
		} 
		if (message != null && message.length() > 0)
			showToast(message); 
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon. Only
	 * OFF and unknown values get the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Active tint with the single-track icon.
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}  
	}

	/**
	 * Unlike shuffle, repeat goes through the service's own setter, then the local list, the
	 * indicator and the "REPEAT_MODE" preference under the enum name. An empty or null message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode); 
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode; 
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			} 
		} 
		if (message != null && message.length() > 0)
			showToast(message); 
	}

	/**
	 * One click listener serves both buttons, so callers switch on the button code; back or a
	 * touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service plays this screen's playlist; a service busy with
	 * another list still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Narrows the flag to this playlist, so callers may pass the raw service state.
		isPlaying = (isPlaying && isPlayingPlaylist());
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play); 
		if (this.playButton != null)
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}  
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause); 
		if (this.pauseButton != null)
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}  
	}

	/**
	 * A cache file name is turned into a path by the cache service; an unbound service or an empty
	 * name counts as missing.
	 */
	private boolean isCachedFileExists(String path) {
		AudioCacheService service = this.cacheService;
		return service != null && path != null && path.length() > 0 && new File(service.getItemPath(path)).exists();
	}

	/**
	 * Null means no uri, and that never counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(this.lastBadHtml));
	}

	/**
	 * First step of setting a sound when the app may not change system settings; the pending
	 * fields survive the trip to the settings screen.
	 */
	private void requestWriteSettingsPermission(int soundType, int index) {
		this.pendingRequestType = soundType;
		this.pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio565244.this.pendingRequestType = -1;
								Audio565244.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page for this package with request code 50;
								// onActivityResult checks the grant again and resumes.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
								Audio565244.this.startActivityForResult(intent, 50);
								break;
							default:
								Audio565244.this.pendingRequestType = -1;
								Audio565244.this.pendingTrackIndex = -1;
								break;
						} 
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio565244.this.pendingRequestType = -1;
						Audio565244.this.pendingTrackIndex = -1;
					}
				});
	}

	// Hands the given playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null list or unbound service leaves the service untouched.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds the local list there is no index to move.
				// Otherwise the new list must be the same playlist as the service's; a different
				// playlist makes the method return and the service keeps its list.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service list's own index is trusted only when it still points at the
					// item the service reports as current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Otherwise the current item is searched for in the new list, first as an item
					// and then by uri; with no current item the index stays -1 and is not applied.
					if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri); 
						} else {
							currentIndex = -1;
						}
					} 
					// Invalid indices, including -1, leave the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex); 
				} 
				// Copies the player's state onto the new list so the adapter can draw the playing
				// row correctly.
				newPlaylist.playbackState = this.audioService.getState();
			} 
			// Reached for every non-null list with a bound service, including when the service
			// held no list before.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0)
			return; 
		// The toast is built once with empty text and then has its text replaced on each call.
		if (this.toast == null)
			this.toast = Toast.makeText(this, "", 0); 
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		} 
	}

	/**
	 * Sets the control colours. A swatch text colour of -1 means none, and the toolbar theme's
	 * accent is used; the inactive colour is a tinted variant of the active one, or the same
	 * colour when the theme has no toolbar theme.
	 */
	private void applyThemeColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
			} 
		} else {
			this.activeColor = swatchTextColor;
		} 
		// Starts equal to the active colour and is tinted only when a toolbar theme exists.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.activeColor);
		} 
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); 
		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); 
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(this.activeColor); 
		t = (TextView)findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(this.activeColor); 
		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); 
		v = (ImageView)findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); 
		// Shuffle and repeat start inactive; updateIndicators later recolours them by mode.
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); 
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); 
		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(this.activeColor); 
	}

	/**
	 * Checks in turn: external storage mounted, a playlist present, a valid index, a non-live item
	 * and, for ringtones, a phone radio. Each failure shows a long toast naming the problem.
	 */
	private void setRingtone(int index, int soundType) {
		// getSoundTypeName is called here, so soundType must already be 1, 2 or 4.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), 1).show();
			return;
		} 
		AudioItem item = null;
		if (this.playlist != null) {
			item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
			if (item != null) {
				// A live stream cannot be saved as a sound.
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), 1).show();
				} else if (!hasPhoneRadio() && soundType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
				} else {
					// The item, the playlist's folder and the type are handed to
					// SetRingtoneService, which reports back with RINGTONE_SET or ERROR
					// broadcasts.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					setRingtoneIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setRingtoneIntent);
				} 
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
			} 
		} else {
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} 
	}

	/**
	 * The view is looked up lazily because onStop does not keep it.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)findViewById(R.id.time_total); 
		if (this.totalTimeView != null)
			this.totalTimeView.setText(totalTime); 
	}

	/**
	 * Starts a track of the local list on the player: the local cursor moves first, then the list
	 * is handed to the service and a play action carries the index.
	 */
	private void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index); 
		// The item comes from the adapter; without an adapter or an item nothing is played,
		// although the local index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			// The service is given this list each time, so a track picked here always plays in
			// this list's context.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then redraws the player. The flag makes onStop unbind.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			} 
		} 
	}

	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current); 
		if (this.currentTimeView != null)
			this.currentTimeView.setText(currentTime); 
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Maps a setRingtone type to its display name; only 1, 2 and 4 are valid.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				// Menu type 3 must be converted to 4 before this is called.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		} 
		return getString(resId);
	}

	/**
	 * Keeps statusText in step with the visible title even when the view cannot be found.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null)
			this.titleView = (TextView)findViewById(R.id.track_title); 
		if (this.titleView != null)
			this.titleView.setText(title); 
	}

	/**
	 * Registers an empty playlist with the same id and owner as onCreate, then asks the manager to
	 * fill it from the resource arrays and save the result.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.selratia.rauf_raik.Audio565244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565244_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio565244/playlist_8";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		// Must be set before the service starts so the manager finds the list it has to fill.
		Audio565244_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565244_track_files);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565244_track_titles);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565244_track_descriptions);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565244_track_types);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565244_playlist.json");
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	/**
	 * Checks the cache entries of this list once both the list and the cache service are there.
	 */
	private void syncCache() {
		if (this.playlist != null && this.cacheService != null
				&& (this.cacheTask == null || this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			this.cacheTask = new SyncCacheTask();
			// The task reads the list and both services from its background thread through this
			// reference.
			this.cacheTask.owner = this;
			this.cacheTask.execute();
		}
	}

	/**
	 * The adapter is created once and later only handed the new list. Auto-play fires only while
	 * the service is stopped, or is paused on a different playlist.
	 */
	private void refreshList() {
		if (this.recyclerView == null)
			return; 
		// Records whether the list matches the service's list before auto-play decides.
		boolean isSamePlaylist = false;
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio565244));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(this.playlist); 
		} 
		// Scrolls back to the row saved in onPause or before a refresh.
		restoreListPosition();
		syncCache();
		// Without a list or a service the pending auto-play values stay set, and
		// onServiceConnected acts on them later.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					playTrack(this.autoPlayTrack); 
				// The launch track is used once even when it did not play.
				this.autoPlayTrack = -1;
			} else if (this.autoPlayFirst) {
				isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					playTrack(0); 
			} else {
				// Nothing pending, so the reset below is not needed.
				return;
			} 
			this.autoPlayFirst = false;
		} 
	}

	/**
	 * Mode settings live in the shared "com.selratia.rauf_raik.AudioActivity" file, while list
	 * position uses this activity's own preferences.
	 */
	private SharedPreferences getPrefs() { return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", 0); }

	/**
	 * The stored mode wins. The load returns OFF rather than null whenever preferences exist, so
	 * the list, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			} 
		} 
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			} 
		} 
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = "REPEAT_MODE";
			String defValue = Playlist.RepeatMode.OFF.name();
			String savedValueName = prefs.getString(key, defValue);
			result = Playlist.RepeatMode.valueOf(savedValueName);
		} 
		return result;
	}

	/**
	 * Same pattern as loadSavedRepeatMode, with default SEQUENTIAL under "PLAYLIST_MODE".
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = "PLAYLIST_MODE";
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String savedValueName = prefs.getString(key, defValue);
			result = Playlist.ShuffleMode.valueOf(savedValueName);
		} 
		return result;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(savedIndex); 
		} 
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and with a list also its
	 * playback state name and current track index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = 0;
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem != -1)
				index = firstVisibleItem; 
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						String playerState = this.playlist.playbackState.name();
						editor.putString("playerState", playerState);
						int currentIndex = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					} 
					editor.commit();
				} 
			} 
		} 
	}

	/**
	 * Zeroes the bar and the elapsed text; used when the player stops.
	 */
	private void resetProgress() {
		if (this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The central test for "the player is busy with this screen's list"; most UI updates are
	 * skipped when it is false.
	 */
	private boolean isPlayingPlaylist() { return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())); }

	/**
	 * Before API 23 no special settings grant exists, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * PHONE_TYPE_NONE is 0; a missing TelephonyManager is treated as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void startBlinking() {
		if (this.blinker != null)
			this.blinker.start();
	}

	/**
	 * Environment reports "mounted" for usable external storage.
	 */
	private static boolean isExternalStorageMounted() { return "mounted".equals(Environment.getExternalStorageState()); }

	/**
	 * Without the menu item yet, the request is stored and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		} 
	}

	/**
	 * The stored request is cleared too, so a later menu creation shows no spinner.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem); 
		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the player bar from the service. The seek bar is looked up on every call because
	 * onStop drops the reference.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar == null)
			return; 
		// Only this screen's playlist enables seeking; any other state shows an idle bar.
		if (this.audioService != null && isPlayingPlaylist()) {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The service title is shown only when there is no title yet or it reads "no
				// track", so a newer now-playing text is not overwritten.
				if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
					setTrackTitle(this.audioService.getTrackTitle()); 
				int position = this.audioService.getPosition();
				String positionText = "0:00";
				// -1 from the service means no position, and the bar then stays at 0.
				if (position != -1) {
					this.seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				} else {
					this.seekBar.setProgress(0);
				} 
				setCurrentTime(positionText);
				position = this.audioService.getDuration();
				String durationText = "0:00";
				if (position != -1)
					durationText = TimeFormatter.format(position); 
				setTotalTime(durationText);
				// The progress loop is started only while playing.
				if (this.audioService.isPlaying())
					this.seekBar.postDelayed(this.progressUpdater, 1000L); 
			} else {
				this.seekBar.setProgress(0);
			} 
			// The listener is reinstalled on each redraw; only user drags seek, and only while
			// this list is the one playing.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && Audio565244.this.audioService != null) {
								if (Audio565244.this.isPlayingPlaylist())
									Audio565244.this.audioService.seekTo(progress); 
								Audio565244.this.setCurrentTime(TimeFormatter.format(progress));
							} 
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {}
					});
			// Play and pause follow the live state.
			updatePlayPauseButtons(this.audioService.isPlaying()); 
		} else {
			// Idle state: disabled bar, zero times, "no track" title, no blinking, and a list
			// redraw to clear the playing row.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged(); 
		} 
	}

	/**
	 * Hands the current list to the manager and asks it to write the same file loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.selratia.rauf_raik.Audio565244.PlaylistManager.action.SAVE", null, this, Audio565244_PlaylistManager.class);
		startIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565244_playlist.json");
		Audio565244_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(startIntent);
	}

	/**
	 * Uses the effective modes, so preferences override what the list holds.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Leaves the time visible so a stop does not freeze it in its hidden phase.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		} 
	}

	/**
	 * Called by the adapter when a row is tapped; negative indices are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id names the action and the item id carries the track
	 * index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		// An index outside the list gives an empty menu.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6, track info, is offered only for a real item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs a phone radio, matching the check in setRingtone.
			if (this.ringtoneAllowed && hasPhoneRadio())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone); 
			if (this.notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); 
			if (this.alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); 
			if (this.shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share); 
			// The cache and playback entries, each offered where its handler acts.
			if (item != null && item.isDownloadable() && !item.source.isLive()) {
				menu.add(11, index, 0, R.string.audio_context_menu_play_cached);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			} 
			// Cancel download needs the bound cache service, because its handler does nothing
			// without it.
			if (this.cacheService != null)
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download); 
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			// Pause and stop are offered only for the current track of the list the player is
			// using.
			if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			} 
			// Reset needs the player service; its handler rewinds or clears the cached size.
			if (this.audioService != null)
				menu.add(18, index, 0, R.string.audio_context_menu_reset); 
			if (item != null)
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download); 
		} 
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio565244_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Asks the shared checker about this activity with the string "material".
	 */
	@Override
	protected boolean isParentReachable() { return Audio565244.parentChecker.check(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 returns from the system write-settings page opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the grant is checked again directly.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Granted: the storage step follows with the saved type and track. Refused: the
				// pending request is dropped.
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1)
					applySoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	/**
	 * Handles the player bar buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands over this list and resumes at its current index, or 0 without a list.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null)
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.prev) {
			// While the player uses this list, previous goes to the service; otherwise only the
			// local cursor moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.next) {
			// Same rule for next, using a manual advance on the local list.
			if (isPlayingPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffled, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the action chosen in the long-press menu; the group id picks the action and the item id
	 * is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int itemIndex = item.getItemId();
		// Items without a track index are left to the superclass.
		if (itemIndex == -1)
			return super.onContextItemSelected(item); 
		int menuId = item.getGroupId();
		AudioItem audioItem = null;
		switch (menuId) {
			// Types 1 to 3 first need the write-settings grant and then go through the storage
			// permission step; a disabled type is swallowed without a message.
			case 1:
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					} 
				} 
				result = true;
				return result;
			case 2:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					} 
				} 
				result = true;
				return result;
			case 3:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					} 
				} 
				result = true;
				return result;
			// Shares the formatted now-playing text of the chosen track as plain text.
			case 4:
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String message = formatNowPlaying(audioItem);
							// Falls back to the accent colour's name when the text is empty.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AccentColors.getName(this, this.themeIndex)); 
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						} 
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					} 
					if (shareIntent != null)
						startActivity(shareIntent); 
				} 
				result = true;
				return result;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the right
			// lookup for it.
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						this.infoItem = audioItem;
						showDialog(3);
					} 
				} 
				result = true;
				return result;
			// Downloads the track and plays it once the download completes, by giving the cache
			// service a PendingIntent for the play action.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// The request code is taken before the load intent draws its own, so the
						// two PendingIntents never share a code.
						int requestCode = RequestCodes.next();
						Playlist list = this.playlist;
						String title = audioItem.title;
						// Addresses AudioService directly with the play action, because the bound
						// service may be missing.
						Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", list.id); 
						// The playlist id and the manager's prefix let the player find and reload
						// this list when it starts later.
						playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX", Audio565244_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title); 
						// A load intent for the same playlist file is wrapped as a PendingIntent
						// and sent along.
						Intent loadIntent = Audio565244_PlaylistManager.createLoadIntent(this, "Audio565244_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0, a second getService call for an equal intent and the same
						// code would return the existing PendingIntent with its old extras, so a
						// later track would play the earlier track's index.
						playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// With flags 0 getService returns null only in rare cases; that is
						// reported with a toast.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache bound the request goes straight to it; otherwise a
							// DOWNLOAD intent starts the cache service with autoplay set.
							if (this.cacheService != null) {
								this.cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							} 
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						} 
					} 
				} 
				result = true;
				return result;
			// Plain download without playback, through the bound service or a DOWNLOAD intent with
			// autoplay false.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}  
				} 
				result = true;
				return result;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null)
						this.cacheService.cancelDownload(audioItem.uri); 
				} 
				result = true;
				return result;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				return result;
			// Pause applies only when the chosen row is the current track of the list the player
			// uses.
			case 16:
				if (this.audioService != null && this.playlist != null) {
					Intent serviceIntent;
					// Rows of other lists or other tracks are ignored.
					boolean alreadyPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
					if (alreadyPlaying) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
					} 
				} 
				result = true;
				return result;
			case 17:
				if (this.audioService != null && this.playlist != null) {
					Intent serviceIntent;
					boolean alreadyPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
					if (alreadyPlaying) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
					} 
				} 
				result = true;
				return result;
			// Reset rewinds the current track to 0 and clears the item's cached size; for other
			// tracks only the size is cleared.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean alreadyPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex));
					// The list is redrawn only when something was actually done.
					boolean isChanged = true;
					if (alreadyPlaying) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
							this.cacheService.setItemSize(this.playlist.getUri(itemIndex), 0); 
					} else if (this.cacheService != null) {
						// Without the cache service a non-current track has nothing to reset.
						this.cacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
					} else {
						isChanged = false;
					} 
					if (isChanged) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); 
					} 
				} 
				result = true;
				return result;
			// Deletes the cached copy, through the bound service or a DELETE intent when it is not
			// bound.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null)
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}  
				} 
				result = true;
				return result;
		} 
		result = super.onContextItemSelected(item);
		return result;
	}

	/**
	 * Builds the screen, restores saved state and either starts a playlist load or builds the list
	 * in place; services are bound later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio565244_activity_title);
		// The controls are inflated into a stub; an inflation that returns null hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id, which findViewById(R.id.music_controls) in
			// onToolbarSwatchReady relies on.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE); 
		} 
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play); 
		if (this.playButton != null)
			this.playButton.setOnClickListener(this); 
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause); 
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this); 
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this); 
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this); 
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this); 
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this); 
		// The list needs its recycler and layout manager before refreshList runs below.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1)
			this.themeIndex = AccentColors.getDefault(this); 
		// Set when a track info lookup was in flight before recreation.
		boolean doingMigration = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means the lookup did not finish and will be started again when dialog 3
			// is prepared.
			this.infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.infoItem != null)
				doingMigration = true; 
			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen before any broadcast arrives.
			if (this.statusText != null)
				setTrackTitle(this.statusText); 
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 when the extra is absent; the "fromNotification" extra is read but its value is
			// not kept.
			this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		} 
		// Auto-play of the first track is always off on this screen.
		this.autoPlayFirst = false;
		// When the manager is already busy, no second load is started; its broadcast will deliver
		// the list.
		if (!Audio565244_PlaylistManager.isLoadingOrExpanding(this)) {
			// The list can be expanded when the resource arrays of track types and files allow it.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio565244_track_types, R.array.Audio565244_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 0L;
				// A load normally accepts a saved list up to one day old; with the info dialog
				// open or a lookup restored, the age is 0.
				if (!this.showingTrackInfo && !doingMigration) {
					maxAge = 86400000L;
				} 
				loadPlaylist(maxAge);
			} else {
				// A list that cannot be expanded is built directly from the resource arrays, with
				// the same id and owner that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio565244/playlist_8";
				builder = builder.withResources(this, R.array.Audio565244_track_files, R.array.Audio565244_track_titles, R.array.Audio565244_track_descriptions, R.array.Audio565244_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				// Built in memory and shown at once; no manager broadcast follows for this list.
				this.playlist = builder.build();
				refreshList();
			} 
		} else {
			// On a fresh start the flags are computed, because no saved state holds them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio565244_track_types, R.array.Audio565244_track_files);
				this.needRefreshAction = this.playlistExpandable;
			} 
			// Shows the spinner for a running expansion.
			if (Audio565244_PlaylistManager.isExpanding(this))
				startRefreshProgress(); 
		} 
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Stores the display rotation at creation.
		WindowManager wm = (WindowManager)getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation(); 
		// -1 means no swatch yet, so the theme's colours are used until onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info sheet and dialog 3 the lookup progress; other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
		// Both OK and cancel clear showingTrackInfo so the dialog is not shown again after
		// recreation.
		case 2:
			this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio565244.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio565244.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress stops the lookup and drops dialog 3 so it is rebuilt next
			// time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (Audio565244.this.infoTask != null) {
								Audio565244.this.infoTask.cancel(true);
								Audio565244.this.infoTask = null;
								Audio565244.this.infoItem = null;
								Audio565244.this.removeDialog(3);
							} 
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		} 
		return dialog;
	}

	/**
	 * Fills the options menu: share as an action when allowed, and the refresh item only for
	 * expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				} 
			} 
		} else {
			menu.removeItem(R.id.share);
		} 
		// A spinner requested before the menu existed is started now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				startRefreshProgress(); 
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		} 
		// Hands off to the superclass overload taking the inflater and a flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the lookup and stops the blinker so no callback or tick runs after destruction.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		} 
		this.infoItem = null;
		this.audioService = null;
		if (this.blinker != null)
			this.blinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Several branches return false so the superclass also sees the
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		String message;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				result = true;
				return result || super.onOptionsItemSelected(item);
			// Saves the scroll position first, since the rebuilt list is scrolled back to it in
			// refreshList.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				return result || super.onOptionsItemSelected(item);
			// Repeat choices apply only with a list; without one the item falls through to the
			// superclass.
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
					result = true;
					return result || super.onOptionsItemSelected(item);
				} 
				result = false;
				return result || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
					result = true;
					return result || super.onOptionsItemSelected(item);
				} 
				result = false;
				return result || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
					result = true;
					return result || super.onOptionsItemSelected(item);
				} 
				result = false;
				return result || super.onOptionsItemSelected(item);
			// The share text prefers the service's current track with its URL, then the local
			// current item, then the accent colour's name.
			case R.id.share:
				message = "";
				// A "no track" title from the service is not shared.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title); 
					AudioItem item2 = this.audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (message.length() > 0)
							message = message + " "; 
						message = message + item2.uri;
					} 
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(this.playlist.getCurrentItem());
				} 
				if (message.length() == 0)
					message = getString(R.string.listening_to, AccentColors.getName(this, this.themeIndex)); 
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				result = true;
				return result || super.onOptionsItemSelected(item);
			// Shuffle is applied, then the item also goes to the superclass because result is
			// false.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				return result || super.onOptionsItemSelected(item);
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				return result || super.onOptionsItemSelected(item);
			case R.id.stop:
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())); 
				result = true;
				return result || super.onOptionsItemSelected(item);
		} 
		result = false;
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the info fields; dialog 3 starts the lookup chosen by the kind of
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its field is non-empty
			// and hidden otherwise.
			if (this.showingTrackInfo && this.infoView != null) {
				final ScrollView scrollView;
				View viewHeading;
				View viewLine;
				TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((this.infoTitle != null && this.infoTitle.length() > 0) ? this.infoTitle : getString(R.string.track_has_no_title)); 
				viewHeading = this.infoView.findViewById(R.id.artist_heading);
				viewLine = this.infoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)this.infoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE); 
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE); 
					if (artistTextView != null) {
						artistTextView.setText(this.infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					} 
				} else {
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE); 
					if (viewLine != null)
						viewLine.setVisibility(View.GONE); 
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE); 
				} 
				viewHeading = this.infoView.findViewById(R.id.album_heading);
				viewLine = this.infoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)this.infoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE); 
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE); 
					if (albumTextView != null) {
						albumTextView.setText(this.infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					} 
				} else {
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE); 
					if (viewLine != null)
						viewLine.setVisibility(View.GONE); 
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE); 
				} 
				viewHeading = this.infoView.findViewById(R.id.year_heading);
				viewLine = this.infoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)this.infoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE); 
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE); 
					if (yearTextView != null) {
						yearTextView.setText(this.infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					} 
				} else {
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE); 
					if (viewLine != null)
						viewLine.setVisibility(View.GONE); 
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE); 
				} 
				viewHeading = this.infoView.findViewById(R.id.shoutcast_heading);
				viewLine = this.infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE); 
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE); 
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					} 
				} else {
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE); 
					if (viewLine != null)
						viewLine.setVisibility(View.GONE); 
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE); 
				} 
				viewHeading = this.infoView.findViewById(R.id.description_heading);
				viewLine = this.infoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)this.infoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (viewHeading != null)
						viewHeading.setVisibility(View.VISIBLE); 
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE); 
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is restored after layout by posting, because scrolling before
						// then has no effect.
						scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, Audio565244.this.infoScrollY);
										}
									}); 
					} 
				} else {
					if (viewHeading != null)
						viewHeading.setVisibility(View.GONE); 
					if (viewLine != null)
						viewLine.setVisibility(View.GONE); 
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE); 
				} 
			} 
			break;
		// The lookup kind depends on the item: live stream, asset or file.
		case 3:
			if (this.infoItem != null) {
				final AudioItem item = this.infoItem;
				if (item.source.isLive()) {
					// A live uri equal to lastBadHtml is not looked up online again and shows
					// empty metadata instead.
					if (isNewBadHtml(item.uri)) {
						this.infoItem = item;
						OnlineMetadataTask.LookupCallback callback = new Audio565244$OnlineLookupCallback(this, item);
						OnlineMetadataTask task = new OnlineMetadataTask(callback);
						this.infoTask = task;
						task.execute(new String[] { item.uri });
						break;
					} 
					showTrackInfo(item, TrackMetadata.empty());
					break;
				} 
				this.infoItem = item;
				TrackInfoCallback callback = new Audio565244$AssetLookupCallback(this, item);
				// Assets are opened through the asset manager, relative to the playlist's folder
				// when one is set.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					this.infoTask = task;
					try {
						String uri = item.uri;
						String playlistFolder = this.playlist != null ? this.playlist.folder : null;
						if (playlistFolder != null && !"".equals(playlistFolder))
							uri = playlistFolder + "/" + uri; 
						AssetFileDescriptor descriptor = getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[] { descriptor });
					} catch (IOException ex) {
						ex.printStackTrace();
						this.infoTask = null;
						this.infoItem = null;
						if (this.handler != null)
							this.handler.post(new Audio565244$AssetErrorRunnable(this, item)); 
					} 
					break;
				} 
				// Anything else is read as a file by its uri.
				FileMetadataTask task = new FileMetadataTask(callback);
				this.infoTask = task;
				task.execute(new String[] { item.uri });
				break;
			} 
			// No item to look up; a clear runnable is posted instead.
			if (this.handler != null)
				this.handler.post(new Audio565244$ClearRunnable(this)); 
			break;
		} 
	}

	/**
	 * Ticks the submenu entries that match the effective shuffle and repeat modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleModeItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeItem);
				if (shuffleModeMenuItem != null)
					shuffleModeMenuItem.setChecked(true); 
			} 
		} 
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				} 
				MenuItem repeatModeItemObj = subMenu.findItem(repeatModeItem);
				if (repeatModeItemObj != null)
					repeatModeItemObj.setChecked(true); 
			} 
		} 
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu sound type chosen in applySoundWithPermission; a grant sets the
	 * sound with the mapped type 1, 2 or 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request is interrupted, so its length is checked
		// first.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(this.pendingTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(this.pendingTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setRingtone(this.pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, including refusals and other codes.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, the manager status decides: EXPANDED runs the expansion again, SAVED
	 * reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio565244_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			} 
		} 
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps the info dialog and title state for recreation; infoItem is written only while a
	 * lookup is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.infoItem != null)
			outState.putParcelable("GettingTrackInfo", this.infoItem); 
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate uses 0.
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			} 
		} 
		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the three receivers; each step checks its own state so a
	 * second call does not duplicate it.
	 */
	@Override
	public void onStart() {
		IntentFilter audioServiceFilter;
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The bind is sent with a START action and player type 0; bindRequested is set first so
		// onStop can undo it.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startServiceIntent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, this.playerConnection, BIND_AUTO_CREATE);
		} 
		if (!this.cacheBound) {
			this.cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE); 
		}
		// Receivers are created only when null, matching onStop, which unregisters and clears
		// them.
		if (this.audioServiceReceiver == null) {
			audioServiceFilter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
			audioServiceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter); 
		} 
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter); 
		} 
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter); 
		} 
		// Runs before the player is bound, so it shows the idle state until onServiceConnected
		// redraws.
		refreshPlayerUi();
	}

	/**
	 * Undoes onStart in reverse: saves, cancels the sync, unbinds, unregisters and drops the
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding, so two writes do not overlap.
		if (this.playlistExpandable && !Audio565244_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist(); 
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		} 
		// Unbinds when a bind was only requested too, because bindService registered the
		// connection.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		} 
		if (this.cacheBound || this.cacheBindRequested) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		} 
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		} 
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		} 
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		} 
		// These views are looked up again lazily after restart.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * swatchColor -1 means no swatch; the controls then keep their background and only the text
	 * colours are refreshed.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {
			} 
		}
	}

	/**
	 * Receives playlist manager results: loaded or expanded lists replace the local list, a
	 * missing file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the local list is replaced: true when the service is bound and
				// has no list or holds the same playlist as the old local list.
				boolean playlistChanged = (Audio565244.this.audioService != null && (Audio565244.this.audioService.getPlaylist() == null || Audio565244.this.audioService.getPlaylist().isSamePlaylist(Audio565244.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio565244.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio565244.this.getShuffleMode();
				// The manager keeps the loaded list as its current one; the saved modes are
				// applied to it.
				Playlist loadedPlaylist = Audio565244_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio565244.this.playlist = loadedPlaylist;
					Audio565244.this.playlist.repeatMode = repeatMode;
					Audio565244.this.playlist.shuffleMode = shuffleMode;
					// Syncs the service's index first, then redraws, saves and, when the flag is
					// set, hands the list to the service again.
					Audio565244.this.syncServicePlaylist(Audio565244.this.playlist);
					Audio565244.this.refreshList();
					Audio565244.this.updateIndicators();
					Audio565244.this.savePlaylist();
					if (playlistChanged) {
						Audio565244.this.audioService.setPlaylist(Audio565244.this.playlist);
						Audio565244.this.audioService.startIndex = 0;
					} 
					Audio565244.this.refreshPlayerUi();
					// A player paused on this list makes the time blink again.
					if (Audio565244.this.audioService != null && Audio565244.this.isPlayingPlaylist()
							&& Audio565244.this.audioService.getState() == AudioService.PlaybackState.Paused)
						Audio565244.this.startBlinking(); 
				} 
			} else if ("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so it is rebuilt from the resources.
				Audio565244.this.expandPlaylist();
			} else if ("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, without saving; the spinner stops even when no
				// list arrived.
				boolean playlistChanged = (Audio565244.this.audioService != null && (Audio565244.this.audioService.getPlaylist() == null || Audio565244.this.audioService.getPlaylist().isSamePlaylist(Audio565244.this.playlist)));
				Playlist.RepeatMode repeatMode = Audio565244.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio565244.this.getShuffleMode();
				Playlist expandedPlaylist = Audio565244_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio565244.this.playlist = expandedPlaylist;
					Audio565244.this.playlist.repeatMode = repeatMode;
					Audio565244.this.playlist.shuffleMode = shuffleMode;
					Audio565244.this.syncServicePlaylist(Audio565244.this.playlist);
					Audio565244.this.refreshList();
					Audio565244.this.updateIndicators();
					if (playlistChanged) {
						Audio565244.this.audioService.setPlaylist(Audio565244.this.playlist);
						Audio565244.this.audioService.startIndex = 0;
					} 
				} 
				Audio565244.this.stopRefreshProgress();
			} else if (!"com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Only an expansion error needs handling here; a SAVED broadcast and other errors
				// change nothing.
				if ("com.selratia.rauf_raik.Audio565244.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// valueOf throws IllegalArgumentException for a status name that is not a
						// PlaylistStatus.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
						switch (playlistStatus) {
							case ERROR_EXPANDING:
								Audio565244.this.stopRefreshProgress();
								break;
							default:
								break;
						} 
					} 
				} 
			} 
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Applies player broadcasts to the UI, but only while the player uses this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely.
			if (!Audio565244.this.isPlayingPlaylist())
				return; 
			if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
				intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is null or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a zero position.
					case Preparing:
						if (Audio565244.this.audioService != null)
							Audio565244.this.setTrackTitle(Audio565244.this.audioService.getTrackTitle()); 
						Audio565244.this.updatePlayPauseButtons(true);
						Audio565244.this.stopBlinking();
						if (Audio565244.this.seekBar != null)
							Audio565244.this.seekBar.setProgress(0); 
						Audio565244.this.setCurrentTime("0:00");
						break;
					// Stopped blanks any real title but leaves "no track" in place.
					case Stopped:
						Audio565244.this.resetProgress();
						Audio565244.this.updatePlayPauseButtons(false);
						Audio565244.this.stopBlinking();
						if (Audio565244.this.statusText != null && !Audio565244.this.statusText.equals(Audio565244.this.getString(R.string.no_track)))
							Audio565244.this.setTrackTitle(""); 
						break;
					// Playing needs a full redraw so the progress loop starts again.
					case Playing:
						Audio565244.this.refreshPlayerUi();
						Audio565244.this.updatePlayPauseButtons(true);
						Audio565244.this.stopBlinking();
						break;
					// Paused shows Play and blinks the time.
					case Paused:
						Audio565244.this.updatePlayPauseButtons(false);
						Audio565244.this.startBlinking();
						break;
					default:
						break;
				} 
				// Every state change redraws the list so the playing row is marked correctly.
				RecyclerView.Adapter adapter = Audio565244.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); 
				return;
			}
			// Position updates move the bar and time directly.
			if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio565244.this.seekBar != null) {
					int position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
					Audio565244.this.seekBar.setProgress(position);
					Audio565244.this.setCurrentTime(TimeFormatter.format(position));
				} 
				return;
			} 
			// An empty text becomes "no track". While the player is stopped, a title that shows
			// anything other than "no track" is blanked instead.
			if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = Audio565244.this.getString(R.string.no_track);
				} else if (Audio565244.this.audioService != null && Audio565244.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					String stopped = Audio565244.this.getString(R.string.no_track);
					if (Audio565244.this.statusText != null && !Audio565244.this.statusText.equals(stopped))
						status = ""; 
				} 
				Audio565244.this.setTrackTitle(status);
				return;
			} 
			// An ERROR broadcast shows its message as the title; TRACK_CHANGED takes no action.
			if (!"com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Audio565244.this.setTrackTitle(errorMessage); 
			} 
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class SyncCacheTask extends AsyncTask {
		/**
		 * Set before execute; the background work reads the activity's list and services through
		 * it.
		 */
		Audio565244 owner;

		/**
		 * Returns true when any cache entry was changed, so onPostExecute redraws the list; the
		 * loops stop early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = owner.playlist;
			boolean changed = false;
			AudioCacheService cache = owner.cacheService;
			if (list != null && cache != null) {
				// Both network flags are read once, before the loop.
				boolean cacheAllowed = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isAutoDownloadAllowed();
				if (owner.audioService != null) {
					// Items are treated as current only when the player uses this list; for
					// another list every playing or streaming entry is set to STOPPED.
					boolean samePlaylist = list.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								// A pinned entry is unpinned when caching is not allowed or its
								// file is gone.
								if (cacheItem.pinned) {
									if (!(cacheAllowed && owner.isCachedFileExists(cacheItem.fileName))) {
										cache.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unpinned downloaded entry is pinned when its file is
									// present and allowed, and otherwise reset to NONE.
									if (cacheAllowed && owner.isCachedFileExists(cacheItem.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A queued entry starts downloading when auto-download is allowed
								// and the track can be downloaded.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
										cache.download(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									// Playing or streaming marks on any non-current track are
									// cleared.
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING, PLAYING or
							// PAUSED.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										service = cache;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = cache;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A player neither playing nor paused leaves the entry alone.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									service = cache;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only pinning is reconciled; play states are not touched.
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = list.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								// A pinned entry with a present file and caching allowed is left
								// as it is.
								if (cacheItem.pinned) {
									if (cacheAllowed && owner.isCachedFileExists(cacheItem.fileName)) {
										continue;
									}
									cache.setItemFlag(uri, false);
								} else {
									// Unpinned entries that are not DOWNLOADED are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && owner.isCachedFileExists(cacheItem.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * The list is redrawn only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); 
			}
		}
	}
}
