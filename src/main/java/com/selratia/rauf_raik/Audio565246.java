/*
 * Shows a list of audio tracks with a player control bar, and plays them through a bound
 * AudioService while a bound AudioCacheService tracks downloads and cache state. onStart binds
 * both services and registers three local broadcast receivers; onStop saves an expandable
 * playlist, cancels the cache sync task, unbinds and unregisters, so the two calls must stay
 * paired. The playlist either comes straight from resource arrays or arrives later from
 * Audio565246_PlaylistManager, whose LOADED and EXPANDED broadcasts swap the playlist field, hand
 * it to the service and rebind the adapter. Button clicks and context-menu choices become intents
 * sent to the services, and player broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences, and the context menu
 * also sets tracks as ringtone, notification or alarm sound and opens a track info dialog filled
 * by background metadata tasks.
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
import android.graphics.Color;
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

/**
 * Implements the two PlaylistAdapter listener interfaces so the adapter built in refreshAdapter
 * calls back onTrackSelected for taps and onCreateTrackContextMenu for long presses, passing the
 * row position.
 */
public class Audio565246 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog; onPrepareDialog for the progress id is
     * what starts the metadata lookup, and the nested runnables repeat the values 2 and 3 as their
     * own constants.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The three set-sound codes double as permission request codes, so onRequestPermissionsResult
     * and setRingtoneWithPermission map 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM; 50 only tags the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group, while each entry's item
     * id carries the track position it was built for.
     */
    private static final int MENU_GROUP_GET_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_SELECT_TRACK = 14;
    private static final int MENU_GROUP_INFO = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Passed to selectCache once the cache service connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch and painted onto the control bar background.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed, so state receivers can compare against it and it
     * survives recreation through the saved bundle.
     */
    private String statusText;
    /**
     * Asks for playback from index 0 once both list and service exist; onCreate resets it to
     * false, and onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshItem;

    /**
     * WHITE here means unset. onCreate replaces it with AccentColors.getDefault, and that
     * colour is the fallback name in share texts.
     */
    int themeColor = Color.WHITE;
    /**
     * Hold the request code and the track index between a permission dialog and its result; -1 in
     * either means nothing is pending and onActivityResult does nothing.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Set when a configuration change retains state and cleared again in every onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the track list is expanded by the playlist manager rather than built in place from
     * resources.
     */
    private boolean playlistExpandable;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * colorOn tints active controls and colorOff the resting shuffle and repeat indicators;
     * applyThemeColor recomputes both from the theme.
     */
    private int colorOn = 0xDFFFFFFF;
    private int colorOff = 0xDFFFFFFF;

    /**
     * Taken from the binder in onServiceConnected; only onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true while a bind is in
     * flight, and both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Local broadcasts only reach receivers in this process; onCreate fetches the instance before
     * onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * At most one sync runs at a time; syncCache starts a new task only when this is null or
     * finished, and onStop cancels it.
     */
    private Audio565246.CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState to reach the
     * dialog's views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a lookup is running, and it is
     * parcelled into the saved state so the lookup restarts.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri from the last live lookup that failed with code -1 or -3; hasNewInfo refuses to look
     * that uri up again, and being volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingDialogTask;
    /**
     * Created when the activity object is built, so posted runnables run on that thread, where
     * dialog and view calls belong.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track to start once list and service are both ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none and it is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    private boolean blinkState = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

//<editor-fold desc="ServiceConnections">

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        // Runs on each successful bind, so it both refreshes the UI and reconciles the activity's
        // playlist with the one the service already holds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null, which is
            // why the steps below check audioService.
            ServiceBinder p = (ServiceBinder)binder;
            audioService = (AudioService)p.serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times and title from the service now that it can be queried.
            updatePlaybackUi();
            isDebugEnabled();
            // If the service is paused on this list the current time resumes blinking, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service gets this list starting at index 0; if the service already holds
            // the same list, the activity adopts the service's instance so selection and state
            // match, and the adapter is pointed at it. In both cases auto-play is set from
            // shouldAutoPlay, which returns false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(shouldAutoPlay());
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(shouldAutoPlay());
                    shouldAutoPlay();

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                shouldAutoPlay();
                // An index from the launching intent wins over autoPlayPending; both are cleared
                // afterwards so playback is started once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache file is selected first, then a second, activity-specific file name is passed
        // to mergeAndDeleteCache, and syncCache then checks this list's entries now that the
        // service is present.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder p = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) p.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDeleteCache("Audio565246_cache.dat");
            shouldAutoPlay();
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioCacheService is left to onStop, which also resets cacheBinding.
            cacheBound = false;
            pendingDialogTask = null;
            shouldAutoPlay();
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            // blinkState only flips while the view exists, so the next tick after a lookup starts
            // from where it left off.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue; with no seek bar it stops without rescheduling.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when there is no position; the bar then gets -1, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop reschedules itself only while the service is playing, so pausing or
                    // stopping ends it; updatePlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

//</editor-fold>

//<editor-fold desc="Activity lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls must be inflated before their views are looked up and
        // wired, and the RecyclerView must exist before refreshAdapter or the playlist manager
        // path uses it.
        super.onCreate(savedInstanceState);

        // Fetched here so onStart can register receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565246_activity_title);

        // The control bar lives in a ViewStub and is inflated from music_controls when the stub is
        // present; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only if present, so a layout without one of them
        // still works; clicks all go to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip remeasuring itself when only adapter contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout manager, kept in a field so restoreListPosition and
        // saveListPosition can scroll and read the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == Color.WHITE) {
            themeColor = AccentColors.getDefault(this);
        }

        // trackInfoPending becomes true when the dialog was showing or a lookup was running; it
        // later changes the max age passed to loadPlaylistFile.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown right away, before the service reconnects and
            // updatePlaybackUi runs.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which refreshAdapter and onServiceConnected treat as no
            // auto-play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create, so auto-play from index 0 never carries over from an earlier
        // instance.
        this.autoPlayPending = false;

        // When the manager is idle the list is set up here: expandable lists are loaded from the
        // saved JSON through the manager service, others are built in place from the four resource
        // arrays.
        if (!Audio565246_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565246_track_types, R.array.Audio565246_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while a track info dialog was showing or pending, a max
                // age of 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Same id, expand mode and owner as expandPlaylist uses, with modes from
                // preferences, so lists from either path carry the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio565246/playlist_10";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio565246_track_files,
                        R.array.Audio565246_track_titles, R.array.Audio565246_track_descriptions,
                        R.array.Audio565246_track_types);
                // refreshAdapter both binds this list to the RecyclerView and kicks off the cache
                // sync.
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = this.getShuffleMode();
                resources.repeatMode = this.getRepeatMode();
                resources.owner = this.getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy the playlist stays null until its broadcast arrives; on a
            // fresh start the expandable flags are recomputed, on recreation they come from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565246_track_types,
                        R.array.Audio565246_track_files);
            }
            // Shows the refresh spinner, or marks it pending if the menu is not built yet.
            if (Audio565246_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout masterLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, masterLayout);

        // Rotation is captured once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // WHITE tells applyThemeColor to take the accent colour from the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start, so a preference change made elsewhere applies on return.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while a bind is already in flight. Both flags
        // are reset in onStop.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the START action and
                // player type 0 travel with the bind intent.
                Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Same single-bind guard as above, combined into one condition for the cache service.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get messages from the audio player service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so registrations never stack across start and stop.
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            // Adding DEFAULT to the filter does not require senders to carry it; an intent matches
            // when each of its own categories is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the set-sound service's success and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's load, save, expand and error results for this activity's
        // list.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no bound service this resets the controls to the no-track state; onServiceConnected
        // calls it again once the service is there.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row plus the playlist's playback state and current index
        // to this activity's private preferences.
        saveListPosition();
        // Cleared here and set again only if onRetainCustomNonConfigurationInstance runs for a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are rechecked on restart, according to the manager's stored
        // status.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio565246_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a fresh expand, which returns early; a SAVED status
            // reloads the file with the 24-hour max age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only written when a lookup is running; onCreate reads null otherwise and
        // treats the lookup as finished.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable) {
            if (!Audio565246_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) interrupts the task, and doInBackground also checks isCancelled before each
        // item, so a running sync stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound when bound or still binding. serviceBinding is cleared here too,
        // so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding covers the in-flight case too, so a bind that has not connected yet is also
        // released.
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            // With this null, context-menu actions fall back to starting AudioCacheService with
            // intents instead of calling it directly.
            audioCacheService = null;
        }
        // Stops blinking so the time label is visible when the activity returns.
        stopTimeBlink();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later calls look them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressPending.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and the pending item cleared before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Cleared last, after the stop-time unbinding has already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found, so only the text colour is applied through
        // applyThemeColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The info view is stored in a field so onPrepareDialog can fill it each time the
            // dialog is shown and onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // The progress dialog is indeterminate; cancelling it stops the lookup and removes the
            // dialog, so the next showDialog runs onCreateDialog again.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog instead of only hiding it.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Managed dialogs run onPrepareDialog on every showDialog; nothing is filled
                // unless the info should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the no-title string; the other
                    // sections are hidden instead.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Artist, album, year, shoutcast and description each follow one pattern: heading,
                // divider and text turn visible together when the text is non-empty, and all three
                // go GONE otherwise, so empty sections leave no gaps.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistBar = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistBar != null) artistBar.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistBar != null) artistBar.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumBar = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumBar != null) albumBar.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumBar != null) albumBar.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearBar = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearBar != null) yearBar.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearBar != null) yearBar.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scBar = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
                    if (scBar != null) scBar.setVisibility(View.VISIBLE);
                    if (scView != null) {
                        scView.setText(trackInfoShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHeading != null) scHeading.setVisibility(View.GONE);
                    if (scBar != null) scBar.setVisibility(View.GONE);
                    if (scView != null) scView.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descBar = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descBar != null) descBar.setVisibility(View.VISIBLE);
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        // The saved scroll position is only restored when a description is
                        // present, since that branch is where the scroll view is looked up.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known and the offset can be reached.
                            scrollView.post(new Runnable() { @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                }
                else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descBar != null) descBar.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                }
                break;
            }
            // Showing the progress dialog is what starts a lookup, using trackInfoItem set just
            // before showDialog or restored from saved state.
            case DIALOG_TRACK_INFO_PROGRESS: {
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    // Live sources are looked up online, assets are read through an asset file
                    // descriptor, and anything else goes to FileMetadataTask with the item's uri.
                    if (item.source.isLive()) {
                        // A uri that failed before skips the network and shows the dialog with
                        // empty metadata, which setTrackInfo renders as title and description
                        // only.
                        if (hasNewInfo(item.uri)) {
                            trackInfoItem = item;
                            OnlineMetadataTask.LookupCallback listener = new TrackLookupCallback(this, item);

                            OnlineMetadataTask task = new OnlineMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);

                        // The asset path is prefixed with the playlist folder when one is set:
                        // folder audio and uri a.mp3 open audio/a.mp3, while a null or empty
                        // folder opens a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, which sends control to the fallback
                                // below.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The fallback runnable removes the progress dialog and shows the
                                // info dialog with just title and description.
                                if (handler != null) handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        else {
                            // Each task is kept in trackInfoTask so the progress dialog's cancel
                            // handler and onDestroy can cancel it.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no item to look up, the error runnable removes the progress dialog and
                    // shows a toast.
                    if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

//</editor-fold>


//<editor-fold desc="Options menu">

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced onto the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is wanted, so showRefreshAction and
        // hideRefreshAction act on it; a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base-class overload with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode each time the menu opens, so it stays
        // in step with changes made from the control bar.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then re-expands the playlist, which also shows the
            // refresh spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries are only handled while a playlist exists; otherwise handled stays
            // false and the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's track when it has one, else from the playlist's
            // current item through getListeningToText; an empty result falls back to the
            // listening-to text naming the accent colour.
            case R.id.share: {
                String text = "";
                // For a playing track titled Song with a URL item this yields the listening-to
                // text for Song, a space, then the item's uri; a title equal to the no-track
                // string is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                // Only an empty text triggers the fallback naming the theme colour.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getName(this, themeColor))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle entries apply the mode but return false, so the base class also gets
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as an intent to the service rather than called directly.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items and handled ones both end here; super only runs when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

//</editor-fold>


//<editor-fold desc="Layout events">

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service reads the track index and player type extras from the start intent.
                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn, and with no playlist a
            // toast explains.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            // with its toast.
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

//</editor-fold>


//<editor-fold desc="PlaylistAdapter TrackClickListener interface">

    /**
     * Called when the user clicks on an item in the playlist view.
     *
     * @param position The 0-based index of the selected item.
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

//</editor-fold>


//<editor-fold desc="Context menu">

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are only built for a valid index, and every entry carries the row position as
        // its item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                // A null item still gets a menu, with a generic header and no info entry.
                menu.setHeaderTitle(menuItem.title);
                menu.add(MENU_GROUP_GET_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony reports a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache and playback entries, each offered where its handler acts.
            if (menuItem != null && menuItem.isDownloadable() && !menuItem.source.isLive()) {
                menu.add(MENU_GROUP_CACHE_PLAY, position, Menu.NONE, R.string.audio_context_menu_play_cached);
                menu.add(MENU_GROUP_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            // Cancel download is offered whenever the cache service is bound, whatever the item's
            // cache state.
            if (audioCacheService != null) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(MENU_GROUP_SELECT_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the current track of the list the service holds.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Reset is offered whenever the player service is bound.
            if (audioService != null) {
                menu.add(MENU_GROUP_CLEAR, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
            if (menuItem != null) {
                menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Every branch below reads the track position from the item id.
        switch (item.getGroupId()) {
            // Stores the track and shows the progress dialog, whose onPrepareDialog starts the
            // metadata lookup.
            case MENU_GROUP_GET_INFO: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null) {
                        trackInfoItem = menuItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Each set-sound entry first needs the write-settings grant; without it an explaining
            // dialog leads to the system screen, and onActivityResult continues with
            // setRingtoneWithPermission once granted.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, id);
                    }
                    else {
                        showWriteSettingsDialog(REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                    else {
                        showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, id);
                    }
                    else {
                        showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;
            // The share text for a chosen track uses getListeningToText, falling back to the
            // accent-colour text when that comes back empty.
            case MENU_GROUP_SHARE:
                if (!shareMenuEnabled)
                    break;

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null) {
                        String currentText = getListeningToText(menuItem);
                        if (currentText.length() == 0) {
                            currentText = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Download-then-play: a PLAY intent for AudioService, carrying the index, player type
            // 0, playlist id, manager prefix and optional title, is wrapped in a PendingIntent
            // that the cache service can fire when the download completes.
            case MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.source.isLive()) {
                        // This request code is for the play PendingIntent; the load intent below
                        // takes a second fresh code.
                        int requestId = RequestCodes.next();
                        Playlist p = this.playlist;
                        String title = menuItem.title;
                        Intent autoPlayIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", p.id);
                        }
                        // The manager prefix and a PendingIntent to the manager's load intent let
                        // the service reload this activity's saved list when it runs the play
                        // intent.
                        autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio565246_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio565246_PlaylistManager.createLoadIntent(this, "Audio565246_playlist.json");
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // when the intent matches (extras are not compared) and the request code
                        // matches, and the old extras are kept. Taking a fresh RequestCodes.next()
                        // for each PendingIntent keeps this request's track index, title and load
                        // intent.
                        autoPlayIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent ends in the unable-to-start toast instead of a
                        // download.
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(Audio565246.this,
                                requestId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise a DOWNLOAD intent with the same uri, autoplay flag and
                            // PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        menuItem.uri,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                        null, Audio565246.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", menuItem.uri);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent when
            // it is not bound.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", menuItem.uri);
                            downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(menuItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null) {
                        audioCacheService.cancelDownload(menuItem.uri);
                    }
                }
                break;
            // Both groups start playback at the chosen row.
            case MENU_GROUP_SELECT_TRACK:
            case MENU_GROUP_INFO: {
                playTrackAt(id);

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is still the current track of the
            // service's list, so a stale menu does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Auto-play is switched off before the action so the service does not start
                    // another track by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset rewinds the current track to 0 and zeroes its cached size; for another track
            // only the cached size is zeroed, which needs the cache service; rows are redrawn only
            // if something changed.
            case MENU_GROUP_CLEAR:
                if (audioService != null && playlist != null) {
                    boolean adapterDataSetChanged = false;
                    // Only the current track of the service's list is rewound with seekTo(0).
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        adapterDataSetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        adapterDataSetChanged = true;
                    }
                    if (adapterDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting it with a DELETE
            // intent carrying the uri.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", menuItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(menuItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true so the event is consumed.
        return true;
    }

//</editor-fold>


//<editor-fold desc="BroadcastReceivers">

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the background work reads the activity's playlist and
         * both services through it.
         */
        Audio565246 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity fields once at the start, so a
            // later swap of the playlist is not seen by this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // allowed gates the file-existence checks below, queued whether QUEUED downloads
                // may restart now.
                boolean allowed = NetworkState.isCacheAllowed();
                boolean queued = NetworkState.isAutoDownloadAllowed();

                // With the player bound, playback status is folded in; without it only the file
                // checks run.
                if (activity.audioService != null) {
                    boolean playlistActive = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one for matches.
                    AudioItem currentItem = playlistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop at
                    // the next item.
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        // currentTrack says whether this row is the item the service is playing.
                        boolean currentTrack = item.matches(currentItem);
                        // Only items the cache knows are checked for files and queued or playing
                        // states; the current-track status below applies even when the item is not
                        // in the cache yet.
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // fileFound is false whenever NetworkState disallows caching. In that
                            // case every pinned item is unpinned and every downloaded item is
                            // reset to NONE, even if its file exists.
                            if (cacheItem.pinned) {
                                // make sure we still have the media file around
                                boolean fileFound = allowed && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileFound) {
                                    cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure we still have the media file around
                                boolean fileFound = allowed && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                // A downloaded item whose file exists gets setItemFlag true,
                                // otherwise its state returns to NONE; changed is set either way.
                                if (fileFound) {
                                    cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // check for queued downloads and resume them right away
                            CacheItem.CacheState status = cacheItem.state;
                            // status comes from the snapshot read before the updates above; QUEUED
                            // downloadable, non-live items restart when auto-download is allowed.
                            if (queued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    cacheService.download(item.uri);
                                }
                            }
                            // items that are no longer the current track are marked as stopped
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED.
                                if (!playlistActive || !currentTrack) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, depending on
                        // isStreaming, and PAUSED while paused; a stopped player leaves it alone.
                        if (playlistActive && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the pinned and downloaded file checks run.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // make sure we still have the media file around
                                boolean fileFound = allowed && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!fileFound) {
                                    cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure we still have the media file around
                                boolean fileFound = allowed && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (fileFound) {
                                    cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // true if any cache state changed
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with the Boolean returned by doInBackground.
            Boolean needsUpdate = (Boolean)result;
            // Rows are redrawn only when some cache state changed and the task was not cancelled.
            if (isCancelled() || !needsUpdate) return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldAutoPlay();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the player's state, position, text, track and error broadcasts.
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's list is this activity's list, so
            // playback from another list leaves this screen alone.
            if (!isPlayingThisPlaylist()) return;

            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the pause button and resets bar and time
                    // to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop cleared the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it is null or already the no-track
                        // text.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing reruns updatePlaybackUi, which resets the bar's maximum, times
                        // and the once-a-second progress loop.
                        isCacheAllowedForTest();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and feeds both the bar and the time label.
                    int position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isDebugEnabled();
            }
            else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty or missing text shows the no-track string.
                String text = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, a title other than null or no-track is replaced by an empty
                    // string instead of the incoming text.
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it was.
                String error = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are received but neither changes anything here.
            if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // wasPlaying is computed against the old playlist before the swap: true when the
            // service is bound and holds no list or the same one.
            if ("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist; the new list then takes them over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list from the manager leaves everything as it was.
                Playlist nextPlaylist = Audio565246_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist hands the new list to the service and keeps its playing track
                    // selected before the adapter is rebound.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    // If the service held the old list, or none, it is given the new one again,
                    // starting at index 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheAllowedForTest();
                    updatePlaybackUi();
                    isDebugEnabled();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    shouldAutoPlay();
                }
            }
            else if ("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved list falls back to a fresh expand.
                expandPlaylist();
            }
            else if ("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without the save and UI refresh, and the spinner
                // is hidden afterwards whether or not a list arrived.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nextPlaylist = Audio565246_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldAutoPlay();
                }
                // The refresh spinner is collapsed whether or not a new list arrived.
                hideRefreshAction();
            }
            else if ("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.Audio565246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; valueOf throws for a status
                // string that names no constant.
                String statusString = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

//</editor-fold>


//<editor-fold desc="AudioPlayer implementation">

    private void setCurrentTime(String currentTime) {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists, so saved state and the stop
        // checks still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service plays this list; otherwise play shows, so
        // at most one of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopTimeBlink() {
        // Stopping happens only when the time view exists, and the view is then forced visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call, since onStop clears it.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service plays this list the bar is enabled and filled from it; otherwise
            // everything resets to the no-track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and seekTo share one
                    // unit with getPosition.
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title is only taken when no title is shown yet, so a newer
                    // status text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position of -1 shows 0:00 with an empty bar.
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 also shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress loop is started only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons follow the service's playing flag, filtered again by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without a service playing this list the bar is disabled and reset, times read 0:00,
            // the title reads no-track and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void playTrackAt(int position) {
        // The index is set on the playlist first so the adapter row and the service's start point
        // agree.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback is requested only when the adapter has an item at that position and the service
        // is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // send a play intent to the service with the selected track index
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The play intent carries the chosen index.
            intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again by the next setTrackTitle.
            trackTitleView = null;
            // When unbound, the same intent is used to bind and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // updatePlaybackUi refreshes bar, times and buttons right after the play request.
            updatePlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // isSamePlaylist decides identity; a null service or null playlist means no.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

//</editor-fold>


//<editor-fold desc="Track info">

    private boolean hasNewInfo(String uri) {
        // Returns false for a null uri or for the uri recorded in lastBadHtml after a failed live
        // lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata meta) {
        String shoutcast;
        // The empty metadata instance is compared by identity, and getting it takes the same
        // branch as null.
        if (meta != null && meta != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title the dialog title becomes the track title, a blank line, then the
            // song title; without one it stays the track title.
            trackInfoTitle = meta.getSongTitle().length() > 0
                    ? item.title + newline + newline + meta.getSongTitle() : item.title;
            // This builds five lines: online or offline (any non-zero online counts as
            // online), current with unique listeners, peak, max, then bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(meta.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(meta.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(meta.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate)))
                    .toString();
        }
        else {
            // Without metadata the shoutcast section stays empty and onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are always set empty here, so onPrepareDialog hides those
        // sections.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        // Task and item are cleared at once, so a later cancel or a state save does not treat the
        // finished lookup as running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dialog work is posted to the handler so it runs on the thread that created the
            // activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled and the info
                    // dialog shown, and the scroll offset is reset to the top.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewInfo(item.uri);
                }
            });
        }
    }

//</editor-fold>


//<editor-fold desc="Other Methods">

    private static String getAnalyticsEventName() {
        // Lowercases the type name, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldAutoPlay() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    static boolean isCacheAllowedForTest() {
        boolean allowed = true;
        return allowed;
    }

    private String getListeningToText(AudioItem item) {
        // Builds a title with details in parentheses, then the uri for items with a URL, and wraps
        // the result in the listening-to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are the non-empty fields in artist, album, year order, joined by comma
                // and space: title Song with artist A and year 1999 gives Song (A, 1999); album B
                // and year 2001 give Song (B, 2001); year alone gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // An item with a URL gets a space and its uri after the title.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title the uri alone is used; with neither the wrapped text is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always the listening-to string, even for a null item.
        return getString(R.string.listening_to, text);
    }

    private void setToast(String text) {
        // One Toast is reused, so a new message replaces the shown text instead of queueing
        // another toast; empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio565246.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showRefreshAction() {
        boolean pending;
        // With the menu built the refresh item's action view is expanded; before that the request
        // is recorded for onCreateOptionsMenu to replay.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        // progressPending ends up true only when no refresh item existed yet.
        progressPending = pending;
    }

    private void hideRefreshAction() {
        // progressPending is cleared even when there is no item, so a pending spinner is dropped.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity; without a saved index the list
        // scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Playback state name and current index are saved alongside the row, only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

//</editor-fold>


//<editor-fold desc="Theme colors">

    private void applyThemeColor(int color) {
        // WHITE means take the accent colour from the toolbar theme; if that attribute does not
        // resolve, colorOn keeps its previous value.
        if (color == Color.WHITE) {
            int themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, themeAttr));
                this.colorOn = color;
            }
        }
        else {
            this.colorOn = color;
        }

        // colorOff starts equal to colorOn and is then tinted through the toolbar theme when it
        // resolves.
        this.colorOff = colorOn;
        int themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            colorOff = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, themeAttr), colorOn);
        }

        // Play, pause, prev, next, title and both time labels use colorOn.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(colorOn);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(colorOn);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with colorOff; updateShuffleIcon and updateRepeatIcon switch
        // them to colorOn when active.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView2 = (TextView)findViewById(R.id.time_total);
        if (timeView2 != null) {
            timeView2.setTextColor(colorOn);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the icon and tints it colorOff, SHUFFLE keeps the current drawable
            // tinted colorOn, and any other value gets the reset icon with colorOff.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorOff;
                    break;
                case SHUFFLE:
                    color = colorOn;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorOff;
                    break;
                // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
                // icon, tinted colorOff for OFF and colorOn for ALL_TRACKS.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorOn;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = colorOn;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//</editor-fold>


//<editor-fold desc="Playlist handling">

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565246_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getModePreferences() {
        // Mode preferences go to a named file, shared by any code opening that same name.
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; since the saved value defaults to OFF, the playlist, service
        // and OFF fallbacks are reached only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws if the stored string is not a constant name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist takes the mode and is shuffled at once when shuffling is switched on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's list gets the mode too and is shuffled separately unless it is identical
        // to the local list, which was just shuffled.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getSavedShuffleMode reads back.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            setToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, local playlist, icon and the REPEAT_MODE preference are all updated, in
        // that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            setToast(message);
        }
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565246.PlaylistManager.action.LOAD", null, this,
                Audio565246_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565246_playlist.json");
        // A saved file older than this age in milliseconds is to be refused; onCreate passes 24
        // hours, or 0 while a track info dialog is pending.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The expand intent uses the application context; its result arrives as PLAYLIST_EXPANDED
        // or ERROR.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565246.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565246_PlaylistManager.class);
        // The expander carries the playlist id, modes and owner; the track data travels as
        // resource ids in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio565246/playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // The built list is handed over as the manager's current playlist before the EXPAND intent
        // is sent.
        Audio565246_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio565246_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio565246_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio565246_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio565246_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565246_playlist.json");
        // The manager is asked to save the expanded list to the same JSON file that
        // loadPlaylistFile reads.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows until the EXPANDED or ERROR broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The save intent carries only the file name.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565246.PlaylistManager.action.SAVE", null, this,
                Audio565246_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565246_playlist.json");
        // The list itself is handed over through setCurrentPlaylist before the intent is sent.
        Audio565246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks the cache entries of this list once both the list and the cache service are there.
    private void syncCache() {
        // A task still running blocks a new one; an AsyncTask runs once, so each sync gets a fresh
        // instance.
        if (playlist != null && audioCacheService != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use with the row layout, and afterwards only its
        // playlist is swapped.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565246));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll row is restored and the cache re-checked each time the list changes.
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            // A launch index plays when the service is stopped, or paused on a different list; &&
            // binds tighter than ||, so a stopped service plays whatever list it held.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a launch index, index 0 plays only when autoPlayPending is set, under
                // the same condition.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Clearing here makes auto-play happen once even when the condition above was not met.
            autoPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track that is playing selected
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no list simply receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list matches the activity's current list the index work is
                // skipped and only the state is copied; otherwise the new list must be the same
                // playlist or the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if that slot still holds the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list by equality and then
                    // by uri; if the service had index 3 but the item moved to 5, index becomes 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then holds the new list, starting at index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

//</editor-fold>


//<editor-fold desc="Ringtone Handling">

    private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {
        // The request code and track index are stored so onActivityResult can continue once the
        // user returns from the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the system write-settings page for this package; cancel and any other
                // button clear the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        // Dismissing the dialog by back or outside tap also clears the pending request.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, listener, cancel);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons and switches on the button id.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings grant, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingRingtoneType supplies the track index.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If the request is cancelled, the result arrays are empty
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // An empty result array, which a cancelled request gives, counts as denied.
                if (permissionGranted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return the grant is checked again, because the settings screen reports no result code
        // for it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                // With the grant and a pending request, control moves on to the storage permission
                // step.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Without the grant the pending request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Maps the three RingtoneManager types to their display names.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws; the callers here only pass the three types above.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(stringId);
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, a non-live
        // item, then telephony for ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its results come back as local broadcasts.
                            Intent intent = new Intent(Audio565246.this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio565246.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio565246.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio565246.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio565246.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio565246.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Pending values are stored first so the rationale dialog and onRequestPermissionsResult
        // can finish the request.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // Without the storage grant the permission is requested, after a rationale dialog when the
        // system asks for one.
        if (ContextCompat.checkSelfPermission(Audio565246.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request uses the pending code, so onRequestPermissionsResult
                                // maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio565246.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancel);
                return;
            }
            // The request code passed here selects the sound type when the result arrives.
            ActivityCompat.requestPermissions(Audio565246.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // With the grant already present the sound is set at once: code 3,
        // REQUEST_SET_ALARM_SOUND, leads to TYPE_ALARM.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_SET_NOTIFICATION_SOUND: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_SET_ALARM_SOUND: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        // The pending request is cleared once handled directly.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

//</editor-fold>

    static final class TrackLookupCallback implements OnlineMetadataTask.LookupCallback {
        /**
         * Holds the activity and the looked-up item so results can be routed back to
         * showTrackInfo.
         */
        private final Audio565246 audio;
        private final AudioItem item;

        TrackLookupCallback(Audio565246 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackMetadata result) {
            // A successful lookup opens the info dialog through showTrackInfo.
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String lastBadHtml, int responseCode) {
            // Only codes -1 and -3 record the failing value in lastBadHtml, which hasNewInfo then
            // compares with later uris; other codes leave it unchanged.
            if (responseCode == -3 || responseCode == -1) {
                audio.lastBadHtml = lastBadHtml;
            }
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * 3 is the same id as the activity's progress dialog, so removeDialog dismisses it.
         */
        private static final int DIALOG_SEARCHING = 3;

        private final Audio565246 audio;

        TrackInfoErrorRunnable(Audio565246 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // The progress dialog is removed first, then the failure toast is shown.
            audio.removeDialog(DIALOG_SEARCHING);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        /**
         * Same ids as the activity's info and progress dialogs.
         */
        private static final int DIALOG_TRACK_INFO = 2;
        private static final int DIALOG_SEARCHING = 3;

        private final Audio565246 audio;
        private final AudioItem item;

        TrackInfoFallbackRunnable(Audio565246 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Mirrors showTrackInfo without metadata: progress dialog removed, lookup cleared,
            // title and description set, other sections emptied, then the info dialog shown.
            audio.removeDialog(DIALOG_SEARCHING);
            audio.trackInfoTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoScrollY = 0;
            // With artist, album, year and shoutcast empty, onPrepareDialog hides those sections.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
