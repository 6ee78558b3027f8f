/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService and a
 * bound AudioCacheService. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, handled by Audio565247_PlaylistManager. The activity sends that
 * manager load, expand and save intents and gets its answers as local broadcasts in
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop
 * saves, unbinds and unregisters them, so audioService and cacheService may be null at many points
 * and most methods check them first. Buttons, the options menu and a per-track context menu become
 * action intents for the audio service, cache requests, permission-guarded ringtone requests, or a
 * track info dialog filled by background tasks. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and take precedence over the playlist's own values.
 */
package com.selratia.rauf_raik;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.selratia.rauf_raik.Playlist.*;

/**
 * <h3>Android audio app activity class</h3>
 * <p>This class is for the relatively complex activity that displays a list of
 * audio tracks, with media controls and other features.</p>
 *
 */
public class Audio565247 extends AndromoActivity
implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it to run its check against this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Gets whether this activity should handle window custom color.
	 * @return true if window custom color should be handled, false otherwise.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/* Sets the layout of this activity. */
	@Override
	protected void setContentView()
	{
		// The audio_main layout must contain the recycler view, because onCreate calls methods on
		// it without a null check; the other controls are looked up null-safely.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Return the current title of this activity, for Analytics tracking.
	 * 
	 * @return a string containing the title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio565247_activity_title);
	}
	
	/**
	 * Return the type of this activity, for Analytics tracking.
	 * 
	 * @return a string containing the type.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Return the event type name for this activity, for Analytics tracking.
	 * 
	 * @return a string containing the event name.
	 */
	private static String getAnalyticsEventName()
	{
		// Lower-casing "Audio" gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets whether the parent activity can be reached.
	 * @return true if the parent is reachable, false otherwise.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.check(this, "material");
	}
	
	/**
	 * Gets the parent name(s) of this activity defined in the AndroidManifest.xml file.
	 * @return String containing the parent str(s), null otherwise.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come from a resource array, so changing the manifest parents means updating
		// activity_000_classes too.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Restored in onCreate and written to the saved state; shouldFetchMetadata refuses an online
	 * lookup for a uri equal to this value. It is volatile so that a write on one thread is seen
	 * by reads on another.
	 */
	volatile String lastBadHtml;
	
	/** The currently selected accent color. */
	int accentColor = -1;
	
	/**
	 * The swatch color.
	 */
	private int swatchColor;
	
	/**
	 * Whether the playlist is expanded from its sources.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Request codes for saving ringtones, notification sounds and alarms.
     */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the track chosen in the context menu, not a RingtoneManager
	 * type. The type follows from pendingRequestCode (1 ringtone, 2 notification, 3 alarm). When
	 * both fields are -1, no request is waiting.
	 */
	private int pendingSoundType = -1;
	
	/**
	 * Refreshed from PodcastPreferences.getPlayerType each time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It is replaced by loaded or expanded playlists. When the service
	 * already holds the same playlist, onServiceConnected swaps in the service's instance, so both
	 * then work on one object.
	 */
	private Playlist playlist;
	
	private AudioCacheApi pendingDownload;
	
    /**
     * Kept so that showToast reuses one Toast, and a new message replaces the visible text instead
     * of queueing another toast.
     */
    private Toast toast = null;

	/**
	 * applyThemeColors overwrites both colours; activeColor tints the playback controls and the
	 * enabled indicators, and inactiveColor tints the indicators when shuffle or repeat is off.
	 */
	private int activeColor = -536870913;
    private int inactiveColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * each bind is paired with exactly one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set true when a non-configuration instance is retained, and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Non-null only while the current options menu contains the refresh item; showRefreshMenu and
	 * hideRefreshMenu expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Records that showRefreshMenu ran before the menu existed, so onCreateOptionsMenu can expand
	 * the item once it is found. It is saved across recreation.
	 */
	private boolean progressOnReady;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * reset to -1 once refreshList or onServiceConnected has acted on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, refreshList and onServiceConnected start track 0.
	 */
	private boolean autoPlayPending;
	
	
	/**
	 * Asks the playlist manager service to load Audio565247_playlist.json. The argument travels as
	 * the max-age-in-milliseconds extra, so 86400000 allows a file up to 24 hours old. The outcome
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxSecs) {
		Intent intent = new Intent("com.selratia.rauf_raik.Audio565247.PlaylistManager.action.LOAD", null, this, Audio565247_PlaylistManager.class);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565247_playlist.json");
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSecs);
		startService(intent);
	}
	
	/**
	 * Broadcast receiver for playlist requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either holds no playlist or holds the same
				// playlist as the old field value. It is computed before the field is replaced.
				// For example, a bound service playing another playlist gives false, and the
				// service keeps its own list.
				boolean isMatched = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read before the field is replaced, so any fallback to playlist
				// values uses the old list rather than whatever the loaded file carried.
				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loaded = Audio565247_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adjustAudioServiceIfNeeded(playlist);
					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					
					// Writes the loaded list back with the modes just applied. The expanded branch
					// does not save here, because expandPlaylist already asked the manager to save
					// after expanding.
					savePlaylist();
					if (isMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}	
					
					updateSeekBar();
					
					// If the service is paused on this list, the blinking time display is
					// restarted, since the adapter and views were just refreshed.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState audioState = audioService.getState();
						if (audioState == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We didn't get a playlist, so let's try to expand one.
				expandPlaylist();
			} else if ("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded case, except that no save is started here.
				boolean isMatched = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expanded = Audio565247_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adjustAudioServiceIfNeeded(playlist);
					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					
					if (isMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no expanded list was found, so the progress started by
				// expandPlaylist always ends on this broadcast.
				hideRefreshMenu();
			} else if ("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.ERROR".equals(action)) {
				String itemName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
				if (itemName != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant; only ERROR_EXPANDING changes anything.
					PlaylistStatus status = PlaylistStatus.valueOf(itemName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Also clears progressOnReady, so a later onCreateOptionsMenu does not expand the item again.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressOnReady = false;
	}
	
	/**
	 * If the menu has not been built yet, the request is stored in progressOnReady, and
	 * onCreateOptionsMenu calls this method again after it has found refreshMenuItem.
	 */
	private void showRefreshMenu() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		progressOnReady = needProgress;
	}

	/**
	 * Builds a playlist from an expander with the fixed id, the effective modes and this class as
	 * owner. It stores that list as the manager's current one, then starts the EXPAND action with
	 * the four resource arrays and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selratia.rauf_raik.Audio565247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565247_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio565247/playlist_11";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.owner = getClass().getName();
		// Stored before startService, so the playlist is in place when the EXPAND request begins.
		Audio565247_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565247_track_files);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565247_track_titles);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565247_track_descriptions);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565247_track_types);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565247_playlist.json");
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh action view is expanded as soon as the request is sent; the
		// PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast collapses it again.
		showRefreshMenu();
	}
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from the default display in onCreate; -1 means it was not available.
	 */
	private int displayRotation = -1;

	private void savePlaylist() {
		// Save current playlist
		Intent intent = new Intent("com.selratia.rauf_raik.Audio565247.PlaylistManager.action.SAVE", null, this, Audio565247_PlaylistManager.class);
		intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565247_playlist.json");
		// The manager receives the playlist through its static current-playlist slot, not through
		// the intent, so this must be set before the SAVE request starts.
		Audio565247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the loaded playlist over to the audio service, keeping the
	 * service's current track and state where the playlists match.
	 */
	private void adjustAudioServiceIfNeeded(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.reset();
				// In both receiver call sites the field already equals newPlaylist at this point.
				// If the service's list neither matches it nor is the same playlist, the method
				// returns and the service keeps its own list.
				if (!svcPlaylist.matches((Object) playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carries the service's current track over. If the old list's index still
					// points at the service's current item, it is kept. Otherwise the item is
					// looked up in the new list, first by identity and then by uri. Example: index
					// -1, current uri U, indexOf fails and indexOfUri finds U at 2, so the new
					// list's current index becomes 2.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list rejects, such as -1 when the item is gone, leaves the
					// new list's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list rows reflect what is actually
				// playing.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list, or its list matches or is the same playlist;
			// the early return above skips it for a different playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen. If access is now granted, the waiting ringtone request continues with the stored
		// code and position; otherwise it is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* Handles the media control buttons. */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this activity's list to the service first, so pressing
					// play moves the service away from any other playlist. Playback starts at the
					// list's current index, or at 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intn = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intn);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this list, previous and next only move the local
				// selection and redraw the rows; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent2 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent2);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter la = playlistView.getAdapter();
						if (la != null) {
							la.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent2);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter la = playlistView.getAdapter();
						if (la != null) {
							la.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} 
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				ShuffleMode current = getEffectiveShuffleMode();
				if (current == ShuffleMode.SEQUENTIAL) {
					current = ShuffleMode.SHUFFLE;
					setShuffleMode(current, getString(R.string.audio_shuffle_is_on));
				} else {
					current = ShuffleMode.SEQUENTIAL;
					setShuffleMode(current, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
				// mode.
				RepeatMode current = getEffectiveRepeatMode();
				switch (current) {
				case OFF:
					current = RepeatMode.ONE_TRACK;
					setRepeatMode(current, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					current = RepeatMode.ALL_TRACKS;
					setRepeatMode(current, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					current = RepeatMode.OFF;
					setRepeatMode(current, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	
	/**
	 * Looks the view up on first use and caches it; if the layout lacks it, the call does nothing.
	 */
	private void setTotalTime(String str) {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(str);
		}
	}
	private void setTrackTitle(String title)
	{
		// statusText keeps the last shown title; it is saved in the instance state and compared
		// with the no_track text by updateSeekBar and the audio receiver.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Needs both the timer and the view. The view is forced visible because the blink may have
	 * stopped while it was INVISIBLE.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used on the Stopped state: it puts the bar at 0 and the current time at "0:00", but leaves
	 * the total time as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is only shown while this playlist is playing.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Selects the index locally, then, if the adapter has an item there and the service reference
	 * is set, gives the service this list and sends PLAY with the index. trackTitleView is cleared
	 * so the next title update looks the view up again. If the service is not bound yet, it binds
	 * with the same intent and returns, and onServiceConnected refreshes the seek bar.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter la = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = la != null ? (AudioItem) la.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
    	}
    }
	
	private boolean isPlayingThisPlaylist()
	{
		// Ignores playback state, so a paused or stopped service holding this list still counts as
		// playing this playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFilePresent(String path)
	{
		// Maps the stored file name to a path through the cache service and checks the file; it
		// returns false for a null or empty name or an unbound cache. It is called from
		// CacheSyncTask's background thread.
		AudioCacheService cache = cacheService;
		return cache != null && path != null && path.length() > 0 && new File(cache.getItemPath(path)).exists();
	}

	private boolean shouldFetchMetadata(String url)
	{
		// Returns false for a null url or one equal to lastBadHtml; with lastBadHtml null, any
		// non-null url is allowed.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, for example an adapter row without a position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id the playlist position;
	 * onContextItemSelected reads both back. Ringtone needs telephony, cached play and download
	 * need a downloadable non-live item, pause and stop need the current track of the service's
	 * list, and reset needs a bound service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback entries, each offered where its handler acts.
			if (item != null && item.isDownloadable() && !item.source.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_play_cached);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (cacheService != null) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
			}
			if (item != null) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Entries added by other code without a position are passed to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 opens progress dialog 3; its onPrepareDialog reads pendingTrackInfoItem to start
		// the lookup, so the field must be set before showDialog.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingTrackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1, 2 and 3 double as the storage-permission request codes that
		// requestRingtonePermission and onRequestPermissionsResult map to ringtone, notification
		// and alarm. Without write-settings access, requestSettingsPermission asks first, and
		// onActivityResult resumes from there.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent share = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						// The text is built by buildNowPlayingText; the accent-name fallback
						// applies only when that text is empty.
						String text = buildNowPlayingText(selected);
						String msg = text.length() == 0
								? getString(R.string.listening_to, AccentColors.getName(this, accentColor)) : text;
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
					// Every PendingIntent here gets its own code from RequestCodes. With
					// flag 0, getService returns an existing PendingIntent for an equal intent and
					// code, keeping its old extras, so a reused code could carry another track's
					// index.
					int requestCode = RequestCodes.next();
					Playlist current = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
					if (current != null) {
						playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", current.id);
					}
					playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX", Audio565247_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
					}
					// A pending intent that reloads the saved playlist is carried inside the play
					// intent, with its own request code from RequestCodes.
					Intent loadIntent = Audio565247_PlaylistManager.createLoadIntent(this, "Audio565247_playlist.json");
					playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// The download is asked to fire the play pending intent when it completes,
					// either through the bound cache service or, if unbound, through a DOWNLOAD
					// intent with AUTOPLAY true started against the cache service class.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (cacheService != null) {
							cacheService.requestDownload(selected.uri, false, true, autoplayIntent);
						} else {
							Intent download = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
							download.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
							download.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
					// Download without autoplay, using the bound service when present and a
					// started-service intent otherwise.
					if (cacheService == null) {
						Intent download = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
						download.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
						startService(download);
					} else {
						cacheService.download(selected.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service, the same condition under which the menu
			// entry was added.
			if (playlist != null && cacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					cacheService.cancelDownload(selected.uri);
				}
			}
			break;
		case 14:
		// Both group ids play the chosen position through playTrackAt.
		case 15:
			playTrackAt(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// The current-track check is repeated because the list or the service's playlist may
			// have changed after the menu was built.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// For the current track of this list, it seeks to 0 and zeroes the cached size. For
			// any other track, it only zeroes the size, and only with a bound cache. The rows are
			// redrawn only if one of these ran.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter la = playlistView.getAdapter();
					if (la != null) {
						la.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					// Without a bound cache service, deletion is requested through a DELETE intent
					// started against the cache service class.
					if (cacheService == null) {
						Intent delete = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);
						startService(delete);
					} else {
						cacheService.deleteCachedFile(selected.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio565247_activity_title);
		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The layout manager must be set before refreshList attaches an adapter and
		// restoreListPosition scrolls it.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AccentColors.getDefault(this);
		}
		boolean trackInfoPending;
		// trackInfoPending becomes true if the info dialog was showing or a lookup item was saved;
		// it then decides the max age of the playlist load below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A negative or missing extra leaves autoPlayTrack at -1, meaning nothing is played
			// automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is requested from the saved file (max age
		// 86400000, or 0 while track info is showing or pending). Otherwise the list is built at
		// once from the four resource arrays and shown.
		if (!Audio565247_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio565247_track_types, R.array.Audio565247_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio565247/playlist_11";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio565247_track_files,
						R.array.Audio565247_track_titles, R.array.Audio565247_track_descriptions,
						R.array.Audio565247_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy, so this instance waits for its broadcast. Expandability is
			// computed only on a fresh start, because restored state already has it, and the
			// refresh progress is shown if an expansion is running.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565247_track_types, R.array.Audio565247_track_files);
			}
			if (Audio565247_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take the active colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		// Dialog 2 shows the track info view; both OK and cancel clear showingTrackInfo so the
		// dialog is not restored after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// Dialog 3 is the indeterminate wait shown during a lookup; onPrepareDialog starts the
		// lookup each time it is shown.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancels only while a lookup is running, and removes the dialog so the next
					// use builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills the title and the artist, album, year, stream and description rows from the
			// trackInfo fields; an empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
				showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
				if (hasDescription && trackInfoView.findViewById(R.id.description_text) != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout pass;
						// scrolling before that would have no content height to scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Picks the lookup for the item. A live item gets an online metadata task, unless its
			// uri matches lastBadHtml, in which case empty metadata is shown directly. An asset
			// gets an asset task on an opened file descriptor, and anything else gets a file
			// metadata task. Each task receives a callback built with this activity and the item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (shouldFetchMetadata(item.uri)) {
						pendingTrackInfoItem = item;
						OnlineMetadataTask shoutcastTask = new OnlineMetadataTask(new Audio565247$OnlineLookupCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showShoutcastInfo(item, TrackMetadata.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback listener = new Audio565247$AssetLookupCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder gives plain "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio565247$AssetErrorRunnable(this, item));
						}
					}
					return;
				}
				FileMetadataTask remoteTask = new FileMetadataTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, a clear runnable is posted instead.
			if (mainHandler != null) {
				mainHandler.post(new Audio565247$ClearRunnable(this));
			}
		}
	}

	/* Shows a heading, line and text of the track info dialog, or hides them if there is no text. */
	private void showTrackInfoRow(int headingId, int lineId, int textId, String text)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		// A null or empty text hides the heading, separator line and text view together.
		if (text != null && text.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// empty() is compared by identity as the no-metadata marker. In that case only the title
		// and description are shown.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators and then "Song"; an empty song title leaves just "Station".
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so those rows stay hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showShoutcastInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The task and item are cleared at once. The dialog swap runs on the main thread, because
		// this may be called from a task callback: it removes the wait dialog, fills the fields,
		// resets the scroll and shows dialog 2.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/* Prepares the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its icon or removed from the menu.
		if (shareMenuVisible) {
			// Share
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set. progressOnReady replays a
		// showRefreshMenu that ran before the menu existed.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the submenu entry that matches the effective mode; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem setShuffleItem = shuffleSubMenu.findItem(
						getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (setShuffleItem != null) {
					setShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id;
				switch (getEffectiveRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				MenuItem setRepeatItem = repeatSubMenu.findItem(id);
				if (setRepeatItem != null) {
					setRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* Handles the options menu items. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			// This entry only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode on = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(on, null);
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode off = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(off, null);
			break;
            case R.id.share:
                String msg = "";
                // The share message prefers the service's title (unless it is the no_track text)
                // followed by the current item's uri. Without a track, it uses the list's current
                // item; if still empty, it uses the accent-colour name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title;
                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(share);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// The repeat entries act only with a playlist; without one they stay unhandled and
			// reach the base class.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}
		if (handled) return handled;
		return super.onOptionsItemSelected(item);
	}

	private void restoreListPosition()
	{
		SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null)
        {
            // Uses the activity's own preferences; when nothing has been saved yet, the list
            // scrolls to 0.
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null)
            {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
	}
	
	/**
	 * Checks the cache entries of this list once both the list and the cache service are there.
	 */
	private void syncCache()
	{
		// A new task starts only when none exists or the last one finished, so at most one runs.
		// refreshList and the cache connection both call this, and whichever comes second finds
		// both the list and the service present.
		if (playlist != null && cacheService != null
				&& (trackInfoAsyncTask == null || trackInfoAsyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			trackInfoAsyncTask = new CacheSyncTask();
			trackInfoAsyncTask.activity = this;
			trackInfoAsyncTask.execute();
		}
	}

	private void refreshList()
	{
		if (playlistView == null)
		{
			return;
		}
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap the playlist.
        if (playlistView.getAdapter() == null)
        {
        	PlaylistAdapter la = new PlaylistAdapter(
							        	this,
							        	this,
							        	this,
							        	playlist, 
							        	R.layout.audio_list_row_audio565247);
        	playlistView.setAdapter(la);
        }
        else
        {
			PlaylistAdapter la = (PlaylistAdapter) playlistView.getAdapter();
        	if (la != null)
        	{
				la.setPlaylist(playlist);
        	}
        }
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
        	// autoPlayTrack is consumed here whether or not playback started. It starts only if
        	// the service is stopped, or paused on another playlist, so a paused track of this
        	// list is not restarted.
        	if (autoPlayTrack >= 0) {
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Autoplay starts only when the service is stopped, or is paused while holding
        		// another playlist.
        		if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
        			playTrackAt(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if (autoPlayPending) {
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
        			playTrackAt(0);
        		}
        	} else
        		return;
        	autoPlayPending = false;
        }
	}
	
	private void saveListPosition() {
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0. commit writes
			// synchronously, so the value exists before onPause returns.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences savedState = getPreferences(MODE_PRIVATE);
	        if (savedState != null)
	        {
	        	SharedPreferences.Editor saveState = savedState.edit();
	        	if (saveState != null)
	        	{
		        	saveState.putInt("listIndex", position);
	    			if (playlist != null)
	    			{
		    			// Also stores the playback state name and current index, which the methods
		    			// here do not read back.
		    			saveState.putString("playerState", playlist.playbackState.name());
		    			saveState.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
		        	saveState.commit();
	        	}
	        }
		}
	}
	
	/**
	 * Gets the SharedPreferences object where this activity instance
	 * saves playback settings.
	 *
	 * @return the SharedPreferences reference.
	 */
	private SharedPreferences getPreferences3()
	{
		// A named file, separate from the per-activity getPreferences used for list position;
		// shuffle and repeat modes live here.
		return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// getSavedRepeatMode returns null only when the preferences object is null, because a
		// missing key defaults to OFF. The playlist and service fallbacks therefore apply only in
		// that case.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// Same order as getEffectiveRepeatMode: saved value first, then the playlist, then the
		// service, then SEQUENTIAL.
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Gets the shuffle Mode
	 *
	 * @return the shuffle Mode, or null if the preferences are unavailable.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences savedState = getPreferences3();
		ShuffleMode shuffleMode = null;
		if (savedState != null)
		{
			String theShuffleMode = savedState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(theShuffleMode);
		}
		return shuffleMode;
	}
	
	/**
	 * Gets the repeat mode
	 *
	 * @return the repeat mode, or null if the preferences are unavailable.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences savedState = getPreferences3();
		RepeatMode repeatMode = null;
		if (savedState != null)
		{
			String theRepeatMode = savedState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(theRepeatMode);
		}
		return repeatMode;
	}

	/**
	 * Checks if device has a telephony, which is a necessity for receiving calls.
	 *
	 * @return true if the device has a phone or the phone type is unknown.
	 */
	private boolean hasTelephony()
	{

		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		// A missing telephony service is treated as having telephony, so the ringtone entry stays
		// available.
		if (tm == null) return true;

		int type = tm.getPhoneType();
		if (type != TelephonyManager.PHONE_TYPE_NONE) return true;

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position is saved on every pause, because onStop or destruction may follow without
		// further callbacks.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and the service reference dropped, so no late callback
		// works on a destroyed activity; the blink timer is stopped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
    	super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Acts only for expandable lists. An EXPANDED status starts a new expansion, and SAVED
		// reloads a file up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio565247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so reopening after recreation
		// returns to the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent unless a bind is already active or in progress;
		// onServiceConnected completes the handshake.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so repeated starts never register twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.rauf_raik.Audio565247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the service connects, so it shows the disabled, no-track state until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves only expandable lists, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio565247_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (trackInfoAsyncTask != null) {
			trackInfoAsyncTask.cancel(true);
			trackInfoAsyncTask = null;
		}
		// Unbinds when a bind is active or still pending, then clears both flags so onStart can
		// bind again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find the views again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@SuppressWarnings("InlinedApi")
	private boolean canWriteSettings() {
		// Before Android M, no runtime write-settings grant exists, so the check always passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}
	
	private void requestSettingsPermission(final int requestCode, final int itemPosition) {
		// The code and position are stored first, because onActivityResult reads them back after
		// the user leaves the settings screen.
		pendingRequestCode = requestCode;
		pendingSoundType = itemPosition;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// OK opens the system write-settings screen for this package with
							// request code 50; cancel, dismiss or any other button clears the
							// pending request.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}
	
	
	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String permissions[],
			final int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}
	
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and only changes the tint; SEQUENTIAL and
			// anything else reset the icon and use the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
			// icon and differ only in tint.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Updates the local list and the service's list, refreshes the indicator and persists the
	 * mode, so getEffectiveShuffleMode returns it from now on. A toast appears only when a message
	 * is passed; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// Re-shuffle the service's playlist unless it already holds the current playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.isIdentical(playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences savedState = getPreferences3();
		if (savedState != null) {
			SharedPreferences.Editor saveState = savedState.edit();
			if (saveState != null) {
				saveState.putString("PLAYLIST_MODE", mode.name());
				saveState.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode through setRepeatMode, the local list directly; the saved value
	 * makes the mode stick across screens and restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences savedState = getPreferences3();
		if (savedState != null) {
			SharedPreferences.Editor saveState = savedState.edit();
			if (saveState != null) {
				saveState.putString("REPEAT_MODE", mode.name());
				saveState.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void requestRingtonePermission(final int requestCode, final int itemPosition) {
		// The fields are stored before any request, because onRequestPermissionsResult and the
		// dialog listener read them later.
		pendingRequestCode = requestCode;
		pendingSoundType = itemPosition;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system suggests a rationale, a dialog explains it first, and OK asks
				// for the permission with the stored code. With permission already granted, the
				// sound is set immediately and the pending fields are cleared.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio565247.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingSoundType = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The permission is already granted.
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
    }

	private void showPermissionDialog(
			final String message,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel) {
		// One listener serves both buttons and tells them apart by the button argument; cancelling
		// runs the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClick)
		.setNegativeButton(android.R.string.cancel, onClick)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}
	
	/**
	 * Sets the track at the given position as ringtone, notification sound or alarm sound.
	 *
	 * @param itemPosition position of the track in the playlist.
	 * @param ringtoneType RingtoneManager ringtone type.
	 */
	private void setRingtoneFromItem(final int itemPosition, final int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
		// telephony for the ringtone type. The first failure shows a toast; only when all pass is
		// SetRingtoneService started with the item, the folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	/**
	 * Helper method to select name of getting ringtone type
	 * 
	 * @param ringtoneType RingtoneManager ringtone type
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId;
		// Any type other than ringtone, notification or alarm throws; the callers here pass only
		// those three.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; syncCache assigns it right after construction.
		 */
		Audio565247 activity;

		/**
		 * Refreshes the list if any cache state changed and the task was not cancelled.
		 *
		 * @param result true if a cache state changed, false otherwise.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread and redraws the rows only when the background pass reported
			// a change and the task was not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter la = activity.playlistView.getAdapter();
				if (la != null) {
					la.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Updates the cache state of every playlist item.
		 *
		 * @return true if a cache state changed, false otherwise.
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cache != null) {
				// allowDownloads decides whether cached files may be used; allowStreams decides
				// whether queued items start downloading.
				boolean allowDownloads = NetworkState.isCacheAllowed();
				boolean allowStreams = NetworkState.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean isThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist plays, so no item counts as
					// current.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (cache.hasItem(uri)) {
								CacheItem ci = cache.getCacheItem(uri);
								if (ci.pinned) {
									// Unpin items whose file is gone or may not be used.
									if (!(allowDownloads && activity.isCachedFilePresent(ci.fileName))) {
										cache.setItemFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowDownloads && activity.isCachedFilePresent(ci.fileName)) {
										cache.setItemFlag(uri, true);
									} else {
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Read from the entry fetched before the updates above, so it is
								// the state at the start of this pass.
								CacheItem.CacheState stat = ci.state;
								if (allowStreams && stat == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										cache.download(item.uri);
									}
								} else if ((stat == CacheItem.CacheState.PLAYING || stat == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrent)) {
									cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged when stopped.
							if (isThisPlaylist && isCurrent) {
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = cache;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = cache;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheService = cache;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cache.hasItem(uri)) {
								CacheItem ci = cache.getCacheItem(uri);
								if (ci.pinned) {
									if (allowDownloads && activity.isCachedFilePresent(ci.fileName)) {
										continue;
									}
									cache.setItemFlag(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowDownloads && activity.isCachedFilePresent(ci.fileName)) {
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
			} else if (currentPlaylist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}
	}

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private View trackInfoView;
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();

	/**
	 * Updates the bar and time display, then reposts itself after one second only while the
	 * service is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				}
			}
		}
	};
	
	/* Blinks the current time while playback is paused. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time view between visible and invisible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Gets the audio service connection, used to hook up
	 * the activity to the {@link AudioService} class for
	 * playing audio in the background.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder is cast to ServiceBinder, and the service is read from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState audioState = audioService.getState();
				if (audioState == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty service gets this list without autoplay. A service holding the same
				// playlist gives its instance to the field and the adapter, so the index and state
				// are shared.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter la = Audio565247.this.playlistView.getAdapter();
					if (la != null) {
						((PlaylistAdapter) la).setPlaylist(svcPlaylist);
					}
				}
				// A pending autoplay runs here if refreshList ran before the service was
				// connected.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// selectCache and mergeAndDeleteCache run before syncCache, so the sync sees the
			// chosen cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio565247_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears cacheBound, so the next onStart binds again.
			pendingDownload = null;
		}
	};

	/**
	 * Updates the seek bar, times and title from the audio service.
	 */
	private void updateSeekBar()
	{
		// Looks the bar up on every call, because onStop clears the field.
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no title view or the text is
					// missing or the placeholder, so a now-playing text from the broadcast is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached on each call; it seeks only for user drags and only
				// while the service is on this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without the service on this list, the bar is disabled, times and title go to
				// their placeholders, blinking stops and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter la = playlistView.getAdapter();
				if (la != null)
				{
					la.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyThemeColors(int accent)
	{
		ImageView imageView;
		// -1 means the toolbar theme's accent becomes the active colour; inactiveColor is that
		// colour passed through the theme's tint.
		if (accent == -1) 
		{
			int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
			}
		} 
		else 
		{
			activeColor = accent;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarTheme), activeColor);}
		if ((imageView = (ImageView) findViewById(R.id.play)) != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
		if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {titleView.setTextColor(activeColor);}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {timeView.setTextColor(activeColor);}
		if ((imageView = (ImageView) findViewById(R.id.prev)) != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
		if ((imageView = (ImageView) findViewById(R.id.next)) != null) {imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
		if ((imageView = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
		if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {timeTotal.setTextColor(activeColor);}
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int swatchTextColor) {
		// A swatch colour of -1 leaves the control background as it was, but the text colour is
		// still applied.
		if (color != -1) {
			swatchColor = color;
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomLayout != null)
			{
				bottomLayout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Holds the CacheSyncTask that syncCache starts and onStop cancels.
	 */
	private CacheSyncTask trackInfoAsyncTask;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", followed by
	 * a space and the uri when hasUrl is true. Without a title, only the uri or "" is used. The
	 * result is always formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String audioTrack = "";
		if (item != null)
		{
			String title = item.title;
			boolean haveTitle = title != null && title.length() > 0;
			if (haveTitle)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (haveYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				audioTrack = title;
				if (item.hasUrl())
				{
					if (audioTrack.length() > 0)
					{
						audioTrack += " ";
					}
					audioTrack += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				boolean haveUrl = url != null && url.length() > 0;
				if (haveUrl)
				{
					audioTrack = item.uri;
				}
				else 
				{
					audioTrack = "";
				}
			}
		}
		return getString(R.string.listening_to, audioTrack);
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			// Broadcasts are ignored unless the service is on this list, so another screen's
			// playback does not change these controls.
			if (!playingThisPlaylist) return;
			if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
				intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name. Each
				// state sets the buttons and blink timer, and the rows are redrawn afterwards.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) blinkTask.start();
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position =
							intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now Playing text
				String text;
				text = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped with a real title shown, an incoming now-playing text clears
					// the title instead of replacing it.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title line.
				String errorText = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions; it takes no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * onReceive takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
