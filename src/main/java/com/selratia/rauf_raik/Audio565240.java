/*
 * Shows an audio playlist in a RecyclerView with transport controls and drives playback through a
 * bound AudioService, caching through a bound AudioCacheService, and playlist loading, expansion
 * and saving through the Audio565240_PlaylistManager service. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them. The activity keeps its own playlist field, which can differ from the
 * service's; isPlayingCurrentPlaylist gates most control updates and service broadcasts on the two
 * being the same playlist. New lists arrive as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts,
 * which replace the field, hand it to the service and redraw the list, after which a background
 * CacheSyncTask reconciles cache records with files on disk and the playing track. Per-track
 * context-menu actions cover ringtone setting with permission steps, sharing, track info dialogs,
 * downloads and playback control.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Implements the click listener for the transport buttons and both PlaylistAdapter listener
 * interfaces, so a tap on a row arrives in onTrackSelected and a long press builds its menu in
 * onCreateTrackContextMenu, whose choices come back through onContextItemSelected.
 */
public class Audio565240 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText across recreation and compared
     * with the no_track string to decide whether the title may be replaced or blanked when
     * playback stops.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and used as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with AccentColors' default.
     */
    int themeColor = -1;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is what
     * keeps onStart from registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Context-menu group of a ringtone request (1 ringtone, 2 notification, 3 alarm) that is
     * waiting on a permission step, paired with pendingTrackIndex for the track; -1 in either
     * means nothing is pending. Both are set before a dialog or permission request and reset to -1
     * when that step ends, because onActivityResult and onRequestPermissionsResult read them to
     * resume the request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * ARGB colour for the main controls; 0xdfffffff is white at alpha 0xdf, 223 of 255, and stays
     * in use until applyThemeColor resolves a theme or toolbar accent. inactiveColor tints the
     * shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Local broadcast manager; the three receivers registered through it only see intents sent
     * within this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by serviceConnection and set back to null only in onDestroy, so it can still reference
     * the service after onStop or a disconnect; nearly every use tests it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection callback arrives, while bindRequested turns true
     * when bindService is issued. onStart checks both so that a second bind is not issued while
     * the first is still pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;

    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    // AudioCacheService related fields.
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop only unbinds a binding that was actually made.
     */
    private boolean cacheBound;
    /**
     * At most one sync runs at a time: syncCache starts a new task only when this is null or
     * FINISHED, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Toggled by each blinkHelper tick; decides whether the current-time view is shown or hidden
     * on that tick.
     */
    private boolean blinkOn = false;

    // Handler for posting work to the UI thread.
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    // Current playlist playing in UI, might not match the service's.
    private Playlist playlist;
    private AudioCacheApi progressTracker;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist display fields.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * inline. It selects load-or-build in onCreate, saving in onStop and reloading in onRestart,
     * and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. refreshPlaylistView or the
     * service connection consumes it and resets it to -1, so the request plays at most once;
     * autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Menu items whos visibility or content might need chage.
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog (id 2) is up; OK or cancel clears it. It is saved across
     * recreation, and while it is set onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfoDialog and read by
     * onPrepareDialog; a null or empty value hides that section. All six are saved and restored
     * through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress and the flag is cleared. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction; // True if refresh item should be in menu.
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog; showTrackInfoDialog resets it to 0 for a new lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up, non-null from choosing Show track info until
     * showTrackInfoDialog or a failure clears it. It is saved as GettingTrackInfo, which makes
     * onCreate treat a lookup as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the online lookup in onPrepareDialog. volatile
     * makes each write visible to other threads without locking. It is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;


    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title, taken from the same string resource as the toolbar title.
        return getString(R.string.Audio565240_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. On return the permission is rechecked: if granted and a ringtone
        // request is still pending it is resumed through startSetRingtone, which may still have to
        // ask for storage permission; if not granted the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        startSetRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Runs for every request code, so the base class still sees results that are not handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the transport buttons wired in onCreate; a null view is
        // ignored.
        if (v == null) return;
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The UI playlist is handed to the service before the play command, so play always
                // starts on the list shown here, at its current index or 0 when there is no
                // playlist. Player type 0 is sent with every play request in this activity.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop only need a service reference; the command is delivered through
            // startService, so the service handles it as a start command rather than as a direct
            // method call.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this playlist the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // selection, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Same rule as prev: the service advances when it plays this list, otherwise the local
            // playlist advances with reason MANUAL and only the list view changes.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL turns into SEQUENTIAL,
            // and a toast reports the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
            // OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart, which registers the receivers through it, runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565240_activity_title);
        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden and the button lookups below simply find nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons cached in fields are looked up only once; a button missing from the layout is
        // skipped rather than wired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must supply R.id.recycler, because this reference is used without a null
        // check here and in later methods. setHasFixedSize tells RecyclerView that adapter changes
        // do not resize the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set; the default comes from AccentColors.
        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        boolean isGettingTrackInfo = false;
        // Restores the dialog and refresh state saved in onSaveInstanceState; a saved
        // GettingTrackInfo item marks a lookup that was still in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The track title is restored only if one was saved, so the layout's default text
            // stays otherwise.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play once the playlist and service are both ready; -1 when the extra is
            // missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle the playlist is either loaded from its saved file or,
        // when not expandable, built inline from resources; when it is already loading, its result
        // arrives later as a broadcast.
        if (!Audio565240_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565240_track_types, R.array.Audio565240_track_files);
            if (playlistExpandable) {
                // The refresh item is kept in the menu for expandable lists. The normal max age is
                // 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                needRefreshAction = true;
                // Load the saved playlist; a max age of 0 is used while track info is shown or pending.
                startPlaylistLoad(showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Else the playlist is not expandable, build it from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The fixed id is the same one expandPlaylist uses, so lists built either way
                // compare as the same playlist.
                builder.id = "Audio565240/playlist_5";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Audio565240_track_files,
                        R.array.Audio565240_track_titles,
                        R.array.Audio565240_track_descriptions,
                        R.array.Audio565240_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so saved preferences override
                // anything in the resources; owner records this activity's class name.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();
                // refreshPlaylistView creates the adapter; any auto-play request waits for the
                // service connection when the service is not bound yet.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already loading.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation they were already
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565240_track_types, R.array.Audio565240_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet in onCreate, so showRefreshAction may only set
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio565240_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor use the theme's accent until onToolbarSwatchReady supplies real
        // colours.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the track info and id 3 is the cancelable progress dialog
        // shown while a lookup runs.
        final Dialog result;
        switch (id) {
            case 2: // Track info dialog.
                // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK, and on cancel below, keeps a recreated
                                // activity from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Cancelable getting-track-info progress dialog.
                // Indeterminate because the lookup tasks report no progress; onPrepareDialog
                // starts the lookup each time this dialog is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task with interruption,
                        // forgets the pending item so onSaveInstanceState does not save it, and
                        // removes the managed dialog.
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
                // Other ids go to the base class.
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share shows as a toolbar action with the share icon; otherwise the item is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action applies, so showRefreshAction and
        // hideRefreshAction do nothing to the menu otherwise; a progress request made before the
        // menu existed is honoured here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload with the inflater already applied.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index and the group id selects the action; the groups match
        // those added in onCreateTrackContextMenu. Handled groups return true and unknown ones go
        // to the base class.
        int viewId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (viewId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 pass their group number as the ringtone type. Without
                    // write-settings permission the request is parked through
                    // requestWriteSettingsPermission and resumed from onActivityResult.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            startSetRingtone(1, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(1, viewId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            startSetRingtone(2, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(2, viewId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            startSetRingtone(3, viewId);
                        }
                        else {
                            requestWriteSettingsPermission(3, viewId);
                        }
                    }
                    break;
                // Builds a text/plain ACTION_SEND with buildListeningText's text; an empty text
                // falls back to listening_to formatted with the accent colour's name. A missing
                // playlist or item shows an error toast and sends nothing.
                case 4:
                    Intent intent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(viewId);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows dialog 3; onPrepareDialog for id 3 starts the
                // lookup that later replaces it with dialog 2.
                case 6: // Show track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Play cached: a PLAY intent for this track, playlist and playlist manager is
                // wrapped in a PendingIntent and handed to the cache service, which can start it
                // once the download is done. Only downloadable items that are not live streams
                // qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // With flags 0, getService for an intent matching an existing one
                            // returns the existing PendingIntent with its old extras, so a shared
                            // code could play a stale track.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            audioIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", viewId);
                            audioIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565240_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                            }
                            // A second PendingIntent wraps a load of Audio565240_playlist.json and
                            // rides along as an extra, so the playlist can be reloaded from its
                            // saved file when the play intent fires.
                            Intent playlistLoadIntent = Audio565240_PlaylistManager
                                    .createLoadIntent(this, "Audio565240_playlist.json");
                            audioIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            audioIntent,
                                            0);
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD command with AUTOPLAY true and the play PendingIntent
                            // starts the cache service.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent1 = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent1.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                    intent1.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent1);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download under the same downloadable, non-live rule as group 11, with
                // AUTOPLAY false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent1 = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent1.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                intent1.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                // Cancel only goes through a bound cache service; without one nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Plays the track through playTrack, the same path as tapping the row.
                case 14:
                case 15:
                    playTrack(viewId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the current playlist if it is currently playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                        // Runs only when the service plays this playlist and isCurrentIndex holds for
                        // the index. startIndex and auto-start are reset before the pause is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent1);
                    }
                    break;
                case 17:
                    // Stop the current playlist if it is currently playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                        // Same guard and reset as group 16, followed by a stop command instead of
                        // a pause.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent1);
                    }
                    break;
                // Reset: if the service is on this track of this playlist it stops auto-play and
                // seeks to 0; in either case a bound cache service records a size of 0 for the
                // item's uri. The list is redrawn only when something changed.
                case 18:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(viewId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(viewId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the item's uri, directly through a bound cache
                // service or through a DELETE command that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent1 = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent1.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad layout is filled again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so its callback cannot reach an activity being destroyed;
        // the pending item and service reference are dropped and the blink timer stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled decides whether the base class is also asked; each case that sets it keeps the
        // item here.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can restore it
                // once the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat entries only act when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // With a playing service the text is listening_to formatted with the service's track
            // title, then a space and the item's url if it has one; a title equal to the no_track
            // string is left out. Without a playing service the UI playlist's current item is
            // used.
            case R.id.share:
                Intent intent = null;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // The fallback names the accent colour, so the shared text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries change the mode but leave handled false, so the result is
            // whatever the base class returns.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position and play state are saved on every pause so restoreListScroll can
        // return to them.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section of dialog 2 (artist, album, year, status, description) shows its heading,
        // rule and text only when its value is non-empty; otherwise all three are hidden.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView textView2 = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (textView2 != null) {
                        // A missing or empty title shows the track_has_no_title string rather than
                        // a blank.
                        textView2.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // trackInfoScrollY is the offset saved across recreation, or 0 after a
                            // new lookup; the scroll runs in a posted runnable so it happens after
                            // the view is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Post a runnable so that the scroll works.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the info lookup for pendingTrackInfoItem. Live streams use OnlineMetadataTask on
            // the url, assets open a file descriptor under the playlist folder, and other items
            // use FileMetadataTask. Every path with an item replaces this dialog with dialog 2.
            case 3:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and goes
                    // straight to the dialog with empty metadata.
                    if (audioItem.source.isLive()) {
                        if (isNewStatusHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            // The task is kept in trackInfoTask so that cancelling dialog 3 or
                            // onDestroy can stop it.
                            OnlineMetadataTask metadataTask = new OnlineMetadataTask(new Audio565240$OnlineLookupCallback(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new Audio565240$AssetLookupCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder; for example
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while an
                                // empty or missing folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // A failed open clears the task and pending item and posts the
                                // error runnable for this item to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio565240$AssetErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items are read by FileMetadataTask from the
                            // item's uri.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item, for example after a restore, no lookup starts and the
                    // clear runnable is posted instead.
                    handler.post(new Audio565240$ClearRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Shuffle mode menu selections.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the current mode, so the menu reflects the saved
        // setting each time it opens.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode menu selections.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off entry, and the switch picks the entry for the current repeat
                // mode.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone types 1, 2 and 3 passed by startSetRingtone. Type 3
        // is turned into 4 here, since getRingtoneTypeName accepts 1, 2 and 4. pendingTrackIndex
        // must still hold the track, which is why startSetRingtone returns without clearing it.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, granted or denied and whatever the code, so a request cannot
        // be resumed twice.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is refreshed on restart: one already EXPANDED is expanded again,
        // while one only SAVED is reloaded with the one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio565240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is running; its presence is what onCreate
        // uses to treat a lookup as pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored offset is written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 0 creates the service if needed;
        // bindRequested is set first so a second onStart before the connection arrives does not
        // bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.selratia.rauf_raik.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service binding is independent of the audio one; its connection callback
            // selects the cache and starts a sync.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so every onStart/onStop pair registers each receiver
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Sets the controls to a neutral state, since the service connection may not have arrived
        // yet; serviceConnection calls updateControls again when it does.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio565240_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A sync still running would read service references that are about to be released, so it
        // is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService.
        if (serviceBound || bindRequested) {
            // Unbinds even when only the request was made, matching the bind issued in onStart or
            // playTrack.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache service reference is dropped with the binding; audioService, by contrast,
            // is kept until onDestroy.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again the next time they are needed; a null seekBar also stops
        // progressUpdater at its next tick.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed so it does not show on return before a new expansion
        // starts.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar_color, int accent_color) {
        // -1 means no toolbar colour, so the controls keep their background; the accent is applied
        // either way, and -1 there falls back to the theme.
        if (toolbar_color != -1) {
            toolbarColor = toolbar_color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accent_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int viewId) {
        // Menu items carry the track index as their id and the action as their group id, which is
        // how onContextItemSelected decodes them; nothing is added for an index that is not valid.
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a resolvable item; otherwise the header falls
                // back to the generic menu title.
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only add to the ringtone menu if the device has a phone radio.
            if (showRingtoneMenu) {
                // The ringtone entry also requires a phone radio, as reported by hasPhoneRadio.
                if (hasPhoneRadio()) {
                    menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries, each offered where its handler acts.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                // Play cached and download are offered only for items the handlers for groups 11
                // and 12 will accept.
                menu.add(11, viewId, 0, R.string.audio_context_menu_play_cached);
                menu.add(12, viewId, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                // Cancel download is listed whenever the cache service is bound, whatever the
                // item's cache state.
                menu.add(13, viewId, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, viewId, 0, R.string.audio_context_menu_play);
            // playlist is known to be non-null here from the enclosing check; pause and stop
            // appear only for the service's current track of this playlist.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewId)) {
                menu.add(16, viewId, 0, R.string.audio_context_menu_pause);
                menu.add(17, viewId, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                // Reset is offered whenever the service is bound; its handler decides between
                // seeking and only clearing the cache size.
                menu.add(18, viewId, 0, R.string.audio_context_menu_reset);
            }
            if (item != null) {
                // Delete download is listed for any resolvable item.
                menu.add(19, viewId, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of the cache records for the UI playlist with files on disk and
     * with the service's playing track. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the activity's services and playlist
         * through it.
         */
        Audio565240 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            final Playlist playlist = activity.playlist;
            if (playlist != null && cacheService != null) {
                // Both network answers are read once per run and applied to every item in the
                // loop.
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean haveNetwork = NetworkState.isAutoDownloadAllowed();
                AudioItem currentAudioItem;
                if (activity.audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current, so no item in this list matches.
                    currentAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends a long
                    // pass early.
                    for (int index=0; index<count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                        if (cacheService.hasItem(url)) {
                            CacheItem item = cacheService.getCacheItem(url);
                            // A pinned record stays pinned only while isWifi holds and its file
                            // exists; otherwise the flag is cleared. An unpinned DOWNLOADED record
                            // becomes pinned under the same condition, or drops back to NONE.
                            if (item.pinned) {
                                if (!(isWifi && activity.cachedFileExists(item.fileName))) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifi && activity.cachedFileExists(item.fileName)) {
                                    cacheService.setItemFlag(url, true);
                                }
                                else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is taken from the record read at the start of this item,
                            // before any of the updates above.
                            CacheItem.CacheState state = item.state;
                            // Queued downloadable, non-live items start downloading when
                            // auto-download is allowed; this does not set changed.
                            if (haveNetwork && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    cacheService.download(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark on anything except the service's
                                // current item of this playlist is stale and becomes STOPPED.
                                if (!isSamePlaylist || !isCurrentAudioItem) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the live service state, whether or not it already had a cache record.
                        if (isSamePlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else { // No audioService.
                    // Without a service only the pin and downloaded rules run; play states are
                    // left as they are.
                    final int count = playlist.size();
                    for (int index=0; index<count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (cacheService.hasItem(url)) {
                            CacheItem item = cacheService.getCacheItem(url);
                            if (item.pinned) {
                                if (!(isWifi && activity.cachedFileExists(item.fileName))) {
                                    cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifi && activity.cachedFileExists(item.fileName)) {
                                    cacheService.setItemFlag(url, true);
                                }
                                else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // A cancelled task never redraws, even if it changed records before stopping.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                // Update UI as needed.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant,
                // since valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes all controls first, which also restarts the progress
                        // updater, then shows the pause button and stops the blink.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Stopped:
                        // Stopped rewinds the seek bar and time to 0:00, and blanks the title
                        // unless it already shows the no_track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new track title and the pause button at once, before
                        // playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the list so the rows show the new playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which is the case after
                // onStop until updateControls looks it up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayString = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped and a
                // title other than no_track is showing blanks the title instead.
                if (displayString == null || displayString.length() == 0) {
                    displayString = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    displayString = "";
                }
                setTrackTitle(displayString);
            }
            else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                String error = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the UI playlist
     * and is handed to the service, a missing saved list triggers expansion, and an expansion
     * error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // inSync is computed before the field is replaced, so it compares the service's
                // list with the previous UI playlist; a service with no list counts as in sync.
                boolean inSync = false;
                if (audioService != null) {
                    // Is the service playing the current playlist?
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Audio565240.this.playlist)) {
                        inSync = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static current playlist, not from the
                // broadcast, and gets the modes chosen here before it is used.
                Playlist playlist = Audio565240_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio565240.this.playlist = playlist;
                    Audio565240.this.playlist.repeatMode = repeatMode;
                    Audio565240.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service on its current track within the new
                    // list where it can find it.
                    syncServicePlaylist(Audio565240.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back right away, with the modes applied above.
                    savePlaylist();

                    // Send the updated playlist to the service.
                    if (inSync) {
                        // When in sync the service gets the list again and its start index is
                        // reset.
                        audioService.setPlaylist(Audio565240.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused service on this list resumes the time blink that updateControls
                    // stopped.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources;
                // expandPlaylist also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inSync = false;
                if (audioService != null) {
                    // Is the service playing the current playlist?
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(Audio565240.this.playlist)) {
                        inSync = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio565240_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio565240.this.playlist = playlist;
                    Audio565240.this.playlist.repeatMode = repeatMode;
                    Audio565240.this.playlist.shuffleMode = shuffleMode;
                    // Same steps as PLAYLIST_LOADED except saving, since the expand request itself
                    // asked the manager to save after expanding.
                    syncServicePlaylist(Audio565240.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Send the updated playlist to the service.
                    if (inSync) {
                        audioService.setPlaylist(Audio565240.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion is over, so the refresh progress is collapsed whether or not a
                // list arrived.
                hideRefreshAction();
            }
            else if ("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.Audio565240.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts
                // here, ending the refresh progress.
                String statusStr = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for an item. For example title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)", then a space and the uri if the item has a url; an item
     * without a title uses its uri alone. The result is always wrapped in the listening_to string,
     * and a null item gives listening_to with an empty argument.
     */
    private String buildListeningText(final AudioItem audioItem) {
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
            else {
                title = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }

            // The wrapping happens for every non-null item, even when the text built above is
            // empty.
            title = getString(R.string.listening_to, title);

            return( title );
        }
        else {
            return( getString(R.string.listening_to, "") );
        }
    }

    /**
     * Write-settings permission exists only from Android M on; older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return( true );
    }

    /**
     * A missing TelephonyManager is treated as having a radio; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If have TelephonyManager and the device type is not none, the device has a phone radio.
        return( telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * The ringtone file is saved on external storage, so setRingtoneForItem refuses with a toast
     * when it is not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True if the cache service has a file of the given name on disk.
    private boolean cachedFileExists(final String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise the service
        // resolves the name to a path and the file is checked on disk.
        final AudioCacheService service = audioCacheService;
        return service != null
                && fileName != null
                && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Parks the ringtone request and explains why write-settings permission is needed. OK opens
     * this app's page in the system write-settings screen with request code 50, answered in
     * onActivityResult; any other button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtone_type, final int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Display name for a ringtone type as used by setRingtoneForItem: 1 ringtone, 2 notification,
     * 4 alarm. Any other value, including the menu group 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        final int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Sends the item to SetRingtoneService after checking, in order, mounted storage, a playlist,
     * a valid index, a non-live item, and for type 1 a phone radio; each failed check shows a
     * toast and stops.
     */
    private void setRingtoneForItem(final int track_index, int ringtone_type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem currentAudioItem;

        if (playlist != null) {
            currentAudioItem = playlist.isValidIndex(track_index)
                    ? playlist.getItem(track_index)
                    : null;
            if (currentAudioItem != null) {
                // Live streams cannot be saved as a file, and the ringtone type, 1, also needs a
                // phone radio; both refusals name the type through getRingtoneTypeName.
                if (currentAudioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhoneRadio() && ringtone_type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The playlist folder travels with the item so the service can locate it.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", currentAudioItem);
                intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step for a ringtone request: without storage permission it shows a
     * rationale or requests the permission with the ringtone type as request code, and returns
     * with the request still pending for onRequestPermissionsResult.
     */
    private void startSetRingtone(final int ringtone_type, final int track_index) {
        pendingRingtoneType = ringtone_type;
        pendingTrackIndex = track_index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display alert giving info about why we need permission before asking.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type as request code, so
                                        // onRequestPermissionsResult knows which kind of sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio565240.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtone_type);
            return;
        }
        // With permission granted the request runs now, turning menu group 3 into ringtone type 4,
        // and the pending values are cleared.
        switch (ringtone_type) {
            case 1:
                setRingtoneForItem(track_index, 1);
                break;
            case 2:
                setRingtoneForItem(track_index, 2);
                break;
            case 3:
                setRingtoneForItem(track_index, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // Explain a permission request to the user.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Ask the Audio565240_PlaylistManager service to load the playlist.
    private void startPlaylistLoad(long maxPlaylistAgeMillisecs) {
        // The manager loads Audio565240_playlist.json and, when done, broadcasts PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED; the max age tells it how old a saved list may be.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565240.PlaylistManager.action.LOAD",
                null,
                this,
                Audio565240_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565240_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewStatusHtml(final String statusHtml) {
        return(
                (statusHtml != null) &&
                        !statusHtml.equals(lastBadHtml));
    }

    /**
     * Called when a lookup ends, which may be off the UI thread, so the dialog work is posted to
     * the handler. Task and pending item are cleared first, so a save in between does not treat
     * the lookup as still running.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no data. With data, title "Song" and description "Live" give
                    // "Song", two line separators, then "Live".
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? audioItem.title + separator + separator + trackInfo.getSongTitle()
                                : audioItem.title;
                        // The status section lists the online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, from the
                        // metadata's numeric fields.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections are hidden; the
                    // description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusHtml(audioItem.uri);
                }
            });
        }
    }

    // Hand the new playlist to the service, keeping its current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Only the paths below that return early keep the service from getting the new list; a
        // service with no list simply receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // At both call sites the playlist field already references newPlaylist, so matches
                // compares the service's list with the new one; if they match, no index is carried
                // over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by uri. For example if the service plays item X at index 3 and
                    // X sits at 5 in the new list, index 5 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem itemRef = audioService.getCurrentItem();
                        if (itemRef != null) {
                            index = newPlaylist.indexOf(itemRef);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(itemRef.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // marks.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Every title change goes through here, so statusText always holds the text last shown, even
     * when the view cannot be found.
     */
    private void setTrackTitle(final String displayString) {
        statusText = displayString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayString);
        }
    }

    /** Reinits controls to match bound service state.
     *
     */
    private void updateControls() {
        // The seek bar is looked up fresh on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another list the controls reset to zero,
            // no_track is shown and the blink stops.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // The seek range is the track duration; a position or duration of -1 is shown as 0:00.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when none is set yet or it reads
                // no_track, so an error or now-playing text is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // While playing, progressUpdater is started a second from now and then keeps
                // posting itself.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still plays this list when the drag
            // happens; the time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // updatePlayPauseButtons rechecks that the service is on this list before showing
            // pause.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Lazy lookup; the cached view survives onStop, unlike seekBar and trackTitleView.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blink and makes the time visible again, since a blink tick may have left it
     * hidden; nothing happens until the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the UI playlist to the index and, when the adapter has an item there and a service is
     * bound, makes the service play this list from that index. The adapter must be a
     * PlaylistAdapter, as the cast assumes.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter)adapter).getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Set the service's playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is forgotten so setTrackTitle looks it up again.
            trackTitleView = null;

            // If service not bound, bind it.
            if (!serviceBound) {
                // If the connection has not arrived yet, the same play intent is used to bind; the
                // connection callback calls updateControls instead of this method.
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * The list to save travels through the manager's static current playlist, set before the SAVE
     * command, since the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565240.PlaylistManager.action.SAVE",
                null,
                this,
                Audio565240_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565240_playlist.json");
        Audio565240_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to expand the track resources into a playlist; the builder's list, with the
     * fixed id, modes and owner, is put in place first as the manager's current playlist, and the
     * resource ids and file name go as extras.
     */
    private void expandPlaylist() {
        // Start the PlaylistManger child service to expand the track list from the resources.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565240.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio565240_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio565240/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio565240_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565240_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565240_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565240_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565240_track_types);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565240_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not save again.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save to disk after expanding.
        startService(intent);
        // The refresh progress stays up until the EXPANDED broadcast, ERROR_EXPANDING or onStop
        // hides it.
        showRefreshAction();
    }

    // Checks the cache records of this list once both the list and the cache service are there.
    private void syncCache() {
        // Runs from both refreshPlaylistView and the cache service connection, so whichever of the
        // list and the service arrives second starts the sync; a sync still running is not
        // duplicated.
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Update the views with the newly loaded playlist.
    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps its playlist, then restores the
        // saved scroll and syncs the cache.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565240));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        // Play first track if autoPlayPending or autoPlayTrack request is set.
        if (playlist != null && audioService != null) {
            // An auto-play request is honoured only while the service is stopped, or is paused
            // on another playlist. Either way the request is consumed, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // A pending request for the first track follows the same
                // stopped-or-paused-elsewhere rule and is cleared whether or not it played.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * loadShuffleMode gives a value whenever getPrefs returns preferences, SEQUENTIAL if nothing
     * is stored, so the playlist and service fallbacks only apply when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefer the saved setting, then the playlist's mode, then the service's,
        // else the default SEQUENTIAL mode.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the UI playlist and the service's, shuffles them when the mode is SHUFFLE,
     * updates the icon, persists the mode and toasts msg if given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist servicePlaylist = null;
        // Set mode in the current playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If mode was changed to SHUFFLE, randomize playlist order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service list is shuffled here only when isIdentical is false for the UI playlist, which
        // was already shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isIdentical(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persist for later use.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, which loadShuffleMode turns back into the constant with
                // valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * As with shuffle, loadRepeatMode gives OFF when nothing is stored, so the later fallbacks
     * only apply without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Prefer the saved setting, then the playlist's mode, then the service's,
        // else the default OFF mode.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The service and the UI playlist both get the mode, and it is persisted under REPEAT_MODE for
     * loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist for later use.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Scroll state lives in the activity's own preferences from getPreferences, apart from the
     * shared file getPrefs uses for the modes.
     */
    private void restoreListScroll() {
        // Restore any list scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, with a playlist, its
     * play state name and current index. playbackState must be non-null, as name() is called on
     * it.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        SharedPreferences.Editor editor;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
       if (prefs != null) {
           editor = prefs.edit();
           if (editor != null) {
              editor.putInt("listIndex", index);

              if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
              }

              editor.commit();
           }
       }
    }

    /**
     * A color of -1 resolves the toolbar theme and uses its accent; if the attribute does not
     * resolve, activeColor keeps its previous value. Any other color becomes activeColor directly.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int fallbackResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (fallbackResId != 0) {
                int fallback = ThemeAttrs.resolveTheme(this, fallbackResId);
                int contrast = ThemeAttrs.getAccentColor(fallback);
                color = contrast;
                activeColor = contrast;
            }
        }
        else {
            activeColor = color;
        }
        // The inactive colour is activeColor tinted by the toolbar theme, or activeColor itself
        // when no theme resolves.
        inactiveColor = activeColor;
        int fallbackResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (fallbackResId != 0) {
            int fallback = ThemeAttrs.resolveTheme(this, fallbackResId);
            inactiveColor = ThemeAttrs.getTintedColor(fallback, activeColor);
        }

        // Play, pause, prev, next, title and times take activeColor; the shuffle and repeat
        // indicators take inactiveColor until their update methods set them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Empty and null messages show nothing; the single toast is reused so rapid toggles replace
     * its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored string must be a RepeatMode constant name, since valueOf throws otherwise;
     * setRepeatMode writes it with name().
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Get repeat mode from saved preference if avaiable.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return mode;
    }

    /**
     * Same rule for shuffle: the stored PLAYLIST_MODE must name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Get shuffle mode from saved preference if avaiable.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return mode;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the current
     * drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat drawable and ONE_TRACK the repeat-one drawable. For
     * ALL_TRACKS the later SRC_IN filter with activeColor replaces the primary-colour filter, so
     * the icon ends up tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A playing state counts only while the service plays this list, so a service playing another
     * list leaves the play button showing; play and pause are shown alternately.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound service, a UI playlist, and isSamePlaylist holding between the two.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else { // not available yet
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a progress request is never
     * honoured after the work ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Posts itself every 1000 ms while the service is playing, updating the seek bar and time; the
     * loop ends when playback stops, the service reference is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * On connect the service reference is taken from the binder, the controls refreshed, the lists
     * reconciled and any auto-play request played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {

            // The binder must be a ServiceBinder whose reference holds the AudioService; the cast
            // assumes it.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update UI with service status.
            updateControls();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Give the service this playlist if it has none.
                Playlist listOfAudioService = audioService.getPlaylist();

                // A service without a list, or with an empty one, gets this playlist without
                // auto-play.
                if (listOfAudioService == null || listOfAudioService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(listOfAudioService)) {
                    // When the service already plays this playlist, its instance replaces the UI
                    // one so index and state come from the service.
                    playlist = listOfAudioService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listOfAudioService);
                    }
                }

                // Unlike refreshPlaylistView, the request plays here whatever the service is
                // doing, and is then cleared.
                if (autoPlayTrack >= 0) {
                   playTrack(autoPlayTrack);
                   autoPlayTrack = -1;
                   autoPlayPending = false;
                }
                else if (autoPlayPending) {
                   playTrack(0);
                   autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps audioCacheService and cacheBound in step with the cache service binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat and merges the per-activity Audio565240_cache.dat
            // into it before the first sync reads any records.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio565240_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // progressTracker is dropped with the binding, while audioCacheService itself is only
            // nulled in onStop.
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; resetBlink stops it and
     * shows the time again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
}
