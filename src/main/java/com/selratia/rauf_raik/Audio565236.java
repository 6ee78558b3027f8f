/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls that drive a bound AudioService through intents. The playlist is
 * either built at once from resource arrays or requested from Audio565236_PlaylistManager, whose
 * results come back as local broadcasts, as do AudioService state changes. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes all of it,
 * so service fields are null or stale outside that span. A track's context menu sets sounds after
 * permission steps, shares text, manages cache downloads and opens a metadata dialog fed by
 * background tasks.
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
import android.content.res.AssetManager;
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
 * Serves as click listener for the control buttons and as the adapter's track listener: a row tap
 * reaches onTrackSelected, and a long press builds its menu in onCreateTrackContextMenu, whose
 * choices come back through onContextItemSelected.
 */
public class Audio565236 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Starts at -1 as an unset mark; onCreate then takes AccentColors.getDefault, and both share
     * paths pass it to AccentColors.getName to fill the listening_to text when no track text is
     * found.
     */
    int iconColor = -1;
    private static boolean enabled = true;

    /**
     * Background colour from onToolbarSwatchReady, kept only when that call passes a value other
     * than -1, and painted onto the inflated music controls.
     */
    private int toolbarColor;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps the track info dialog contents, a metadata lookup that was under way and the
     * title text.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys for the refresh-menu state and the expandable flag, restored in onCreate so a recreated
     * activity does not recompute them while the playlist manager is still busy.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Vertical scroll of the track info dialog's ScrollView; captured in onSaveInstanceState while
     * the dialog shows, applied by a posted scrollTo in onPrepareDialog, and reset to 0 by
     * showTrackInfo for each new track.
     */
    int trackInfoScrollY;

    /**
     * Text shown by the track info dialog; showTrackInfo fills them, and onPrepareDialog hides the
     * heading, divider and text of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched behind the progress dialog; it is saved as a
     * Parcelable, and a non-null value after recreation marks a lookup that was running.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so onDestroy or a cancel of the progress dialog can stop it with
     * cancel(true); showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL compared by isNewBadHtml: when a live item's uri equals it, onPrepareDialog shows
     * empty metadata instead of starting an online lookup. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Pending sound request: a request code from 1 to 3 and the track position it applies to, kept
     * while a permission dialog or the write-settings screen is open. Both go back to -1 once the
     * request is done, refused or cancelled, and onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    // Media player type
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour filters for active and inactive controls; both start with the same placeholder, and
     * applyThemeColors, called at the end of onCreate and on each toolbar swatch, replaces them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Last text passed to setTrackTitle. The receivers and updatePlayerUi compare it with the
     * no_track string to decide whether a service title may overwrite it, and it survives
     * recreation through the bundle.
     */
    private String statusText;

    /**
     * Request codes for the three sound kinds; onContextItemSelected passes them as the literals
     * 1, 2 and 3, and both permission callbacks map them to the matching RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_METADATA_DIALOG_ID = 3;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched again by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, found in onCreateOptionsMenu only when needRefreshAction is set; null
     * before the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh action once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for playlists that the playlist manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays allow expansion through the playlist manager; decides between
     * manager loading and direct building, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both playlist and service exist; onCreate resets it to
     * false, and onServiceConnected and refreshPlaylistAdapter clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to show; cleared by its OK button or a cancel, and
     * saved so onCreate can pass an age limit of 0 to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Set by audioConnection when the bind completes and set back to null only in onDestroy;
     * onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop; when it is null, cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown here. It can be swapped for the service's own instance in onServiceConnected,
     * or for the manager's list on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private AudioCacheApi pendingInfoTask;

    /**
     * Views are found lazily by id; onStop nulls seekBar and trackTitleView so they are looked up
     * again after the next start, and updatePlayerUi looks seekBar up on each call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * bindRequested turns true as soon as bindService is called and serviceBound once the
     * connection arrives; onStop unbinds when either is set, which also releases a bind still in
     * progress. The cache pair works the same way.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    private boolean cacheBindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each is checked again in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Local receivers, created and registered in onStart only when null, then unregistered and
     * nulled in onStop, which keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility phase for the blinking elapsed-time text, flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by all instances; isParentReachable returns its check for this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Created while the activity is constructed on the main thread, so its Runnables run there;
     * used to post dialog changes from metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it takes precedence over
     * autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE for the stored request.
     * Despite its name, type carries the track position from the context menu. Without the
     * permission it shows a rationale first when the platform asks for one, otherwise requests at
     * once, and onRequestPermissionsResult finishes; with it, the request code picks the
     * RingtoneManager type straight away. Example: alarm for row 4 calls
     * requestStorageAndSetRingtone(3, 4), which ends in setAsRingtoneOfType(4, TYPE_ALARM).
     */
    private void requestStorageAndSetRingtone(int requestCode, int type) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = type;

        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission with the stored code; Cancel,
            // another button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio565236.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
            } else {
                // No rationale needed: the system dialog opens directly and its answer reaches
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: map the code to a sound type, then clear the pending state;
            // unknown codes set nothing.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtoneOfType(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST:
                    setAsRingtoneOfType(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST:
                    setAsRingtoneOfType(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Finishes a storage request: for codes 1 to 3 a grant sets the sound for the stored position,
     * while a refusal or an empty result array does nothing. Other codes go to the superclass. The
     * pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Return from the write-settings screen, opened with request code 50 by
     * requestWriteSettingsAndSetRingtone. If the grant is now present and a request is pending, it
     * continues into the storage step, so the order is write settings, then storage, then the
     * sound; without the grant the request is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean granted = canWriteSettings();

                if (granted) {
                    if (permissionRequestCode != -1
                            && permissionRingtoneType != -1) {
                        requestStorageAndSetRingtone(permissionRequestCode, permissionRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no per-app grant for system settings, so write access is reported as
     * present.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound when system settings are not writable: asks the user, and on
     * OK opens the platform screen with request code 50, which onActivityResult handles. Refusal
     * or cancel clears the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, final int type) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for the package named in this URI, so it has
                        // to name this app's installed package for the grant to apply here.
                        intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        });
    }


    /**
     * Applies AudioService broadcasts to the controls. Every action is dropped unless the service
     * holds this screen's playlist, so playback started from another list does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                String curState = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                // The state extra has to be the name of a PlaybackState constant for valueOf to
                // succeed.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(curState);

                switch (s) {
                    // A new track is loading: show its title, switch to the pause button, stop
                    // blinking and reset progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();

                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again before resetting. The title
                    // is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlayerUi also reloads duration and position and posts progressUpdater
                    // when the service is playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused keeps the position on screen and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Redraws rows so each row's state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position ticks set the seek bar directly; its maximum was set from getDuration
                // in updatePlayerUi, so both values use the service's units.
                if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // An empty or missing text becomes no_track. While the service is stopped and
                    // the title shows something other than no_track, a new text is replaced by an
                    // empty string, matching the Stopped handling above.
                    if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String newText = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");

                        if (newText == null || newText.length() == 0) {
                            newText = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }

                        setTrackTitle(newText);
                    } else if (!"com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)
                            && "com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                        String msg = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");

                        if (msg != null) {
                            setTrackTitle(msg);
                        }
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
     * Records the text in statusText before touching the view, so it is kept for the bundle even
     * when the view is missing. The view is looked up only while the cached reference is null.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time text; setTotalTimeText below does it for the total
     * time.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up; otherwise stops the blinker and makes
     * the text visible again, since a blink may have left it invisible.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * playerState is what the caller knows about playback, and it counts only while the service
     * holds this playlist. When both buttons exist exactly one is visible. Example: a Playing
     * broadcast for this list passes true, so play goes GONE and pause becomes VISIBLE.
     */
    private void updatePlayPauseButtons(boolean playerState) {
        // While this playlist is playing, the pause button is shown instead of play
        boolean visible = playerState && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist with this one,
     * whatever the playback state; a null service or list gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean sameTrack =
                audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return sameTrack;
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise asks the
     * service for the path and checks the file on disk. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; null gives false, which makes
     * onPrepareDialog show empty metadata for a live item with no uri.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);

        return isNew;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio565236_PlaylistManager. The broadcasts carry no playlist; the new
     * list is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no playlist or
                // holds the one shown until now, so the new list may be handed to the service
                // afterwards.
                boolean started = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before playlist changes, so the stored preference, or the old
                // list as fallback, carries onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio565236_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the list to the bound service with its current track kept, and copies
                    // the service's playback state onto it.
                    mergeWithServicePlaylist(playlist);

                    // Update adapter with merged list
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save merged list
                    savePlaylist();

                    if (started) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Blink the elapsed time while this playlist is paused
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state
                                = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is built again from the resources; the
                // reply comes as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is collapsed even when no list came back.
                boolean started = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio565236_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    // Update adapter with merged list
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (started) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a reaction: the refresh spinner stops. The status extra
                // has to name a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track when the
    // service was playing the same tracks
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no list nothing happens. If the service holds no playlist, the new
        // one is given to it directly. If the service's list neither matches nor is the same
        // playlist, the method returns and the service keeps its own list. Otherwise the current
        // index is carried over and the service's playback state is copied onto the new list
        // before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.reset();

                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldList.getCurrentIndex();

                    // The current track at the same index is a match, otherwise look it up
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Example: the old list has no selection (-1) and the service's current
                        // item sits at index 5 in the new list; indexOf finds 5, or indexOfUri
                        // does when only the uri matches, and setCurrentIndex(5) follows. An index
                        // that isValidIndex rejects leaves the new list's index unchanged.
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Synchronize state of the new playlist with the service
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts the track at position: marks it current, hands the list to the service with auto-play
     * off, and sends the play intent with TRACK_INDEX. startService keeps the service running
     * beyond the bind. Nothing is sent when the adapter has no item there or the service is not
     * bound, though the list's current index has already moved.
     */
    private void playTrackAt(int position) {
        Playlist list = playlist;

        if (list != null) {
            list.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectItem != null && audioService != null) {
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);

            startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Called once the bind completes: stores the service, refreshes the controls, resumes blinking
     * if this list is paused, and reconciles playlists. When the service list is empty it takes
     * this one; when it is the same playlist this screen adopts the service's instance, so current
     * index and state are shared. A pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Blink the elapsed time while this playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over autoPlayPending and both are consumed here. Unlike
                // refreshPlaylistAdapter, this path does not check the service's playback state
                // before playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is told which cache file to use and given this screen's
            // own cache file to merge and delete, then syncCache checks the list's entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio565236_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and pendingInfoTask; audioCacheService itself is nulled in
            // onStop.
            cacheBound = false;
            pendingInfoTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each blinker tick flips the elapsed-time text between visible and invisible; stopBlink
        // ends it and restores visibility. Ticks do nothing until timeCurrentView has been looked
        // up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                TextView title = timeCurrentView;

                title.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates progress bar while music is playing
    private Runnable progressUpdater = new Runnable() {
        // Posts itself again after 1000 ms while the service reports isPlaying, so progress
        // follows playback about once a second and stops once playback stops. A position of -1
        // shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // As long audio service is active, keep updating
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Control buttons. play hands this list to the service and plays its current index, or 0
     * without a list. prev and next use the service actions when the service holds this list;
     * otherwise they only move this list's cursor and redraw rows, or warn when there is no list.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();

            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent
                            = new Intent(audioService.getPlayAction(), null, Audio565236.this, audioService.getClass());

                    intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio565236.this, audioService.getClass());

                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(), null, Audio565236.this, audioService.getClass());

                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio565236.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio565236.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio565236.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio565236.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        // Cancels a running metadata task and drops references before the superclass runs; binding
        // and receivers were already undone in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are inflated before any findViewById, the RecyclerView and
        // layout manager exist before refreshPlaylistAdapter or restoreListPosition may use them,
        // and the bundle is read before choosing how to get the playlist. That choice waits for
        // manager broadcasts when the manager is busy, asks it to load an expandable list, or
        // builds a non-expandable list at once.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565236_activity_title);
        inflateMusicControls();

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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 mark is replaced.
        if (iconColor == -1) {
            iconColor = AccentColors.getDefault(this);
        }

        // Load saved state, if any
        boolean showingState = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingState = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingState;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pendingItem means a metadata lookup was running; gettingTrackInfo records
            // that and later sets the load age limit to 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The view may not exist yet; setTrackTitle keeps the text in statusText either way.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A negative or missing AutoPlayTrack means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is sent and its broadcast
        // delivers the list. A fresh start still works out the expandable flag, and an expansion
        // in progress shows the refresh spinner.
        if (Audio565236_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio565236_track_types,
                        R.array.Audio565236_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio565236_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // If playlist is expandable, reload it through the playlist manager.
            // Otherwise, build a new playlist from the resources
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio565236_track_types,
                        R.array.Audio565236_track_files);
            // An expandable list goes through the manager, which replies with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true; // in order to enable refresh menu item for playlist

                // A re-created activity takes the saved playlist regardless of its age
                long maxAgeMillis = (showingTrackInfo || showingState
                        || gettingTrackInfo) ? 0 : 86400000L;

                // On a plain start the age limit is 86400000 ms, that is 24 hours; the manager's
                // reply decides whether the saved file is used.
                schedulePlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes, and refreshPlaylistAdapter shows it and may start auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio565236/playlist_1";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio565236_track_files,
                            R.array.Audio565236_track_titles,
                            R.array.Audio565236_track_descriptions,
                            R.array.Audio565236_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        // Binds AudioService with a START intent and AudioCacheService, and registers the three
        // local receivers. The null and flag checks keep a second onStart from registering twice;
        // updatePlayerUi then shows idle controls until the connection arrives.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter lists the actions its onReceive tests; an action left out here does not
        // reach the receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");

            filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is saving or expanding,
        // cancels a cache sync, unbinds both services, unregisters the receivers, drops cached
        // views so they are found again, and collapses the refresh spinner.
        super.onStop();

        if (playlistExpandable && !Audio565236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored here so restoreListPosition can scroll back after
        // a reload.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Returning from the background with an expandable list: status EXPANDED triggers a new
        // expansion, and SAVED loads the saved file with a 24-hour age limit. Other statuses
        // change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio565236_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with its icon, or removed. The refresh item
        // is kept only when needRefreshAction is set, and its spinner starts if showRefreshItem
        // ran before the menu existed. The superclass overload receives the inflater and the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);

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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /////////////////////////////////////////
    // Context menu (track popup) processing
    /////////////////////////////////////////

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as -1, are ignored; any other row starts playing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the track at the specified adapter position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id picks the branch in onContextItemSelected and its item id carries
        // the row position. With Menu.FIRST equal to 1 the groups are 1 ringtone, 2 notification,
        // 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
        // 14 play, 16 pause, 17 stop, 18 reset and 19 delete download. Nothing is added for an
        // invalid position.
        Playlist list = playlist;

        if (list != null) {
            if (list.isValidIndex(position)) {
                AudioItem item = list.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs ringtoneEnabled and a phone radio.
                if (ringtoneEnabled && isMobileNetwork()) {
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The cache and playback entries, each offered where its handler acts.
                if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_play_cached);
                    menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                menu.add(Menu.FIRST + 13, position, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop appear only on the row that is current in the service's copy of
                // this playlist.
                if (audioService != null && list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(position)) {
                    menu.add(Menu.FIRST + 15, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(Menu.FIRST + 16, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    menu.add(Menu.FIRST + 17, position, Menu.NONE, R.string.audio_context_menu_reset);
                }
                if (item != null) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year exist, inside parentheses and separated by commas, then the uri when hasUrl is true.
     * Without a title the uri alone is used. The result is formatted into listening_to. Example:
     * title Song, no artist, album LP, year 1999 gives Song (LP, 1999).
     */
    private String getNowPlayingText(AudioItem item) {
        String newText = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    newText = name + " (";
                    if (hasArtist) {
                        newText += artist;
                        if (hasAlbum) {
                            newText += ", " + album;
                        }
                        if (hasYear) {
                            newText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        newText += album;
                        if (hasYear) {
                            newText = newText + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            newText += year;
                        }
                    }
                    newText += ")";
                } else {
                    newText = name;
                }
                if (item.hasUrl()) {
                    if (newText.length() > 0) {
                        newText += " ";
                    }
                    newText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    newText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, newText);
    }

    /**
     * Whether external storage is mounted
     */
    private static boolean isStorageMounted() {
        // Any state other than MEDIA_MOUNTED, read-only mounts included, counts as not mounted.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Whether the device has a phone radio; ringtones are only offered on such devices
     */
    private boolean isMobileNetwork() {
        // A missing TelephonyManager counts as having a radio, so the ringtone entry stays
        // available.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String t;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                t = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                t = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                t = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return t;
    }

    private void setAsRingtoneOfType(int position, int type) {
        // Checks run in order: storage mounted, a playlist, a valid item at position, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and does the
        // rest as a started service.
        if (isStorageMounted()) {
            Playlist list = playlist;

            if (list != null) {
                AudioItem item = list.isValidIndex(position) ? list.getItem(position) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        String t = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, t, Toast.LENGTH_LONG).show();
                    } else {
                        if (isMobileNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio565236.this, SetRingtoneService.class);

                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String t = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, t, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the item chosen from a track's context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 sends the item to the superclass. Groups 1 to 3
        // ask for write settings first when missing and otherwise go straight to the storage step,
        // passing request codes 1 to 3 with the position. Group 6 stores the item and shows the
        // progress dialog, whose onPrepareDialog starts the lookup.
        int position = item.getItemId();
        int group = item.getGroupId();
        boolean result = true;

        if (position != -1) {
            switch (group) {
                case Menu.FIRST: {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(1, position);
                        } else {
                            requestStorageAndSetRingtone(1, position);
                        }
                    }
                    break;
                }
                case Menu.FIRST + 1: {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(2, position);
                        } else {
                            requestStorageAndSetRingtone(2, position);
                        }
                    }
                    break;
                }
                case Menu.FIRST + 2: {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(3, position);
                        } else {
                            requestStorageAndSetRingtone(3, position);
                        }
                    }
                    break;
                }
                case Menu.FIRST + 3: {
                    if (shareEnabled) {
                        // Share uses getNowPlayingText; the fallback to AccentColors.getName
                        // applies only when that text is empty.
                        Intent intent = null;

                        Playlist list = playlist;

                        if (list != null) {
                            AudioItem selectItem = list.getItem(position);

                            if (selectItem != null) {
                                String newText = getNowPlayingText(selectItem);

                                if (newText.length() == 0) {
                                    String artistName = AccentColors.getName(this, iconColor);

                                    newText = getString(R.string.listening_to, artistName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, newText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 5: {
                    Playlist list = playlist;

                    if (list != null) {
                        AudioItem selectItem = list.getItem(position);

                        if (selectItem != null) {
                            pendingItem = selectItem;
                            showDialog(GETTING_METADATA_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Download and play: builds a play intent naming the track index, playlist id,
                // manager prefix, title and a PendingIntent that reloads the saved playlist, wraps
                // it in a PendingIntent, and hands that to the cache service as the auto-play
                // intent of the download. Live or non-downloadable items are skipped.
                case 11: {
                    Playlist list = playlist;

                    if (list != null) {
                        AudioItem audioItem = list.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Both PendingIntents get fresh codes from RequestCodes.next. With
                            // flag 0 the system returns an existing matching PendingIntent
                            // unchanged, and extras do not count in that match, so a reused code
                            // could deliver old extras.
                            int requestId = RequestCodes.next();
                            Playlist current = list;
                            String title = audioItem.title;
                            Intent actionIntent = new Intent(
                                    "com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);

                            actionIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);
                            actionIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                actionIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", current.id);
                            }
                            actionIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565236_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                actionIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio565236_PlaylistManager.createLoadIntent(this, "Audio565236_playlist.json");

                            actionIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent actionPending = PendingIntent.getService(this, requestId, actionIntent, 0);

                            if (actionPending != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, actionPending);
                                } else {
                                    Intent intentD = new Intent(
                                            "com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intentD.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                    intentD.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                    intentD.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", actionPending);
                                    startService(intentD);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download: same two routes, with AUTOPLAY false on the intent route.
                case 12: {
                    Playlist list = playlist;

                    if (list != null) {
                        AudioItem selectItem = list.getItem(position);

                        if (selectItem != null && selectItem.isDownloadable() && !selectItem.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selectItem.uri);
                                intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(selectItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectItem = playlist.getItem(position);

                        if (selectItem != null) {
                            audioCacheService.cancelDownload(selectItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause or stop is sent only when this row is the service's current track in the
                // same playlist; the group id picks the action.
                case 16:
                case 17: {
                    boolean matched =
                        audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (matched) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(group == 16 ?
                                audioService.getPauseAction() : audioService.getStopAction(),
                                null, Audio565236.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }

                // Reset: the loaded track is rewound to 0 and its cached size set to 0; another
                // row only has its cached size zeroed, which needs the cache service. Rows are
                // redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean sameAudioPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean changedCache = false;

                        if (sameAudioPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changedCache = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changedCache = true;
                        }

                        if (changedCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes a cached file, directly through the bound service or by a DELETE intent.
                case 19: {
                    Playlist list = playlist;

                    if (list != null) {
                        AudioItem selectItem = list.getItem(position);

                        if (selectItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selectItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only with a playlist present; items not marked handled
        // fall to the superclass.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(), null, Audio565236.this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Refresh stores the scroll position, then rebuilds the list through the manager and
            // shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String newText = "";

                // Share text prefers the service's current track, then this list's current item.
                // If neither gives a text, the name from AccentColors.getName fills listening_to.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();

                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        newText = getString(R.string.listening_to, name);
                    }
                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasUrl()) {
                        if (newText.length() > 0) {
                            newText += " ";
                        }
                        newText += item2.uri;
                    }
                } else {
                    // Without a service track, this list's current item supplies the text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        newText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (newText.length() == 0) {
                    String artistName = AccentColors.getName(this, iconColor);

                    newText = getString(R.string.listening_to, artistName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, newText);
                startActivity(intent);
                handled = true;
                break;
            default:
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The scroll offset is read only while the track info dialog shows; otherwise the key is
        // absent and onCreate restores 0. All other track info fields are saved regardless, null
        // included.
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    ///////////////////////
    // Playlist management
    ///////////////////////

    private void schedulePlaylistLoad(long maxAge) {
        // Asks the manager to load the saved JSON file with the age limit; the reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565236.PlaylistManager.action.LOAD",
                null, this, Audio565236_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565236_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Publishes a builder-made list with this screen's id, modes and owner as the manager's
        // current playlist, then sends EXPAND with the four resource array ids and
        // SAVE_AFTER_EXPANDING, and starts the refresh spinner. The reply is PLAYLIST_EXPANDED or
        // an ERROR broadcast.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio565236_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio565236/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio565236_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565236_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565236_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565236_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565236_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565236_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void savePlaylist() {
        // The manager takes the list from its static current playlist, so setCurrentPlaylist runs
        // before the SAVE intent is sent.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565236.PlaylistManager.action.SAVE",
                null, this, Audio565236_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565236_playlist.json");
        Audio565236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Checks the cache entries of this list once both the list and the cache service are there.
    private void syncCache() {
        // A new task starts only when the previous one is absent or FINISHED, so a call during a
        // running pass is dropped rather than queued.
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and otherwise swaps its list, then restores the scroll
        // position and syncs the cache. With list and service both present, a pending auto-play
        // request is consumed. Example: autoPlayTrack 2 while the service is paused on another
        // list plays track 2; while it is paused on this list, the request is dropped.
        if (recyclerView == null) {
            return;
        } else {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio565236
                );

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Auto-play starts when nothing is playing, or when the service is paused on
                // another playlist. The request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    ///////////////////////
    // State persistence
    ///////////////////////

    private SharedPreferences getPrefs() {

        // Modes live in this named file, separate from the activity-private getPreferences file
        // used for the list position.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.selratia.rauf_raik.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // A missing value defaults to SEQUENTIAL; a stored string that is not a ShuffleMode name
        // makes valueOf throw. The result is null only when prefs is null.
        Playlist.ShuffleMode shufflePref = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shufflePref = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shufflePref;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // Same for repeat, with OFF as default.
        Playlist.RepeatMode repeatPref = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatPref = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatPref;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins; the playlist, then the service, then SEQUENTIAL are used
        // only when no preference could be read.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order for repeat, ending at OFF.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on this list and reshuffles it when turning shuffle on, then does the same
        // on the service's list unless isIdentical reports it equal to this one, so one list is
        // not shuffled twice. The icon follows, the mode is written with commit, which blocks
        // until stored, and a non-empty message is toasted; options menu items pass null and show
        // none.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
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

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, this list, the icon and the preference all get the new repeat mode; as with
        // shuffle, only non-empty messages are toasted.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
        // drawable with the active tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
        // drawable with inactive and active tint respectively.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int tint;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces its text and shows it again instead of
        // queuing another toast.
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

    private void restoreListPosition() {
        // Reads the saved row, 0 by default, and scrolls there; refreshPlaylistAdapter calls it
        // after each list change.
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, with -1 for no such row turned into 0, plus this
        // list's playback state name and current index.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            position = position != -1 ? position : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayerUi() {
        // Update controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Progress bar is either empty or has position
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();

                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist; the elapsed time
                // follows the thumb either way, and changes made by setProgress are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // A background of -1 keeps the controls' colour; the accent is applied either way.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected boolean isParentReachable() {
        // Returns the shared checker's result for this activity and the string material.
        return themeChecker.check(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checked entries follow modes changed
        // through the buttons.
        SubMenu submenu = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(checkedItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the track info dialog, or starts loading the metadata for the pending track
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // The trio of heading, divider and text is hidden for each empty field; the title alone
        // falls back to track_has_no_title.
        if (dialogId == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                String title;

                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                } else {
                    title = trackInfoTitle;
                }
                titleView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (artistView != null) { artistView.setVisibility(View.GONE); }
            } else {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (albumView != null) { albumView.setVisibility(View.GONE); }
            } else {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (yearView != null) { yearView.setVisibility(View.GONE); }
            } else {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
            } else {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
            } else {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Posting defers scrollTo until after layout, when the restored description
                    // has its height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == GETTING_METADATA_DIALOG_ID) {
            // Metadata lookup for pendingItem: live items go online unless their uri equals
            // lastBadHtml, assets are opened from the APK, and other items are read as files; each
            // task reports through the callback it was built with.
            final AudioItem pendingItem = this.pendingItem;

            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        OnlineMetadataTask task = new OnlineMetadataTask(new MetadataLookupCallback(this, pendingItem));

                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;

                    TrackInfoCallback taskCallback = new TrackInfoResultCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskCallback);
                        AssetManager assets = getAssets();

                        pendingTask = task;
                        try {
                            String assetName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;

                            // Assets sit under the playlist folder when one is set: folder music
                            // and uri a.mp3 open music/a.mp3.
                            if (folderName != null && !folderName.equals("")) {
                                assetName = folderName + "/" + assetName;
                            }

                            AssetFileDescriptor fileDescr = assets.openFd(assetName);

                            task.execute(new AssetFileDescriptor[]{fileDescr});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(taskCallback);

                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // No pending item: TrackInfoFailureRunnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    private void inflateMusicControls() {
        // Replaces the controls stub with the music_controls layout; NO_ID as inflated id lets the
        // inflated root keep the id from its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the track info and the metadata progress dialogs
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Managed dialogs are created once per id and then reused, which is why the progress
        // dialog is removed after each lookup and the track info view is kept in trackInfoView for
        // onPrepareDialog.
        Dialog dialog = null;

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case GETTING_METADATA_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup with interruption and
                        // removes the dialog so the next lookup builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_METADATA_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the pending task and item at once, then on the handler replaces the progress
        // dialog with the track info dialog. No metadata shows only the item title; otherwise the
        // song title follows two line separators and a block of status, listener and bitrate lines
        // is built. Artist, album and year are blanked, so those rows hide.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_METADATA_DIALOG_ID);

                    // Compared by identity with TrackMetadata.empty(), so only that instance
                    // counts as empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + nl + nl + metadata.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(metadata.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + nl
                                        + getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.uniqueListeners) + nl
                                        + getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + nl
                                        + getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + nl
                                        + getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies theme colors to player controls
     * @param accent palette color, or -1 for the toolbar theme's color
     */
    private void applyThemeColors(int accent) {

        // The active tint comes from the given accent or from the toolbar theme; when that theme
        // attribute does not resolve, activeTint keeps its previous value. The inactive tint is
        // derived from the active one through the theme, or equals it. Shuffle and repeat
        // indicators take the inactive tint here; updateShuffleIcon and updateRepeatIcon later
        // pick per mode.
        if (accent == -1) {
            int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (attr != 0) {
                accent = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, attr));
                activeTint = accent;
            }
        } else {
            activeTint = accent;
        }

        inactiveTint = activeTint;

        int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0) {
            inactiveTint = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, attr), activeTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);

        if (curTime != null) {
            curTime.setTextColor(activeTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    private void showRefreshItem() {
        // Expands the refresh action now if the menu item exists, otherwise records the wish for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the spinner if present and drops any deferred start.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant;
        // dismissing without a button calls the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    // Cache maintenance for this instance
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity has to be set before execute; the pass reads the activity's fields from the
         * background thread and returns Boolean changesMade, which onPostExecute uses to redraw
         * rows.
         */
        Audio565236 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            boolean changesMade = false;

            if (list != null && cache != null) {
                // Both NetworkState checks are read once per pass.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isAutoDownloadAllowed();

                // With the service bound, entries are also matched against the service's current
                // track; currentItem is an empty item when the service plays another list.
                if (activity.audioService != null) {
                    boolean sameList = list.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = list.size();
                    AudioCacheService cacheService = cache;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A pinned entry whose file is gone, or whose caching is
                                // disallowed by NetworkState, loses its flag.
                                if (cacheItem.pinned) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cached) {
                                        cacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (cached) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        // The cached file is gone
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries resume only when auto-download is allowed and the
                                // item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Resume a download that was queued earlier
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING becomes STOPPED for any row that is not
                                    // the service's current track.
                                    if (!sameList || !currentTrack) {
                                        // Another track is playing now
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // state, whether or not a cache entry existed; a stopped service
                            // leaves it alone.
                            if (sameList && currentTrack) {
                                AudioService audioService = activity.audioService;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the pinned and DOWNLOADED checks run.
                    int count = list.size();
                    CacheItem cacheItem = null;
                    AudioCacheService cacheService = cache;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasItem(url)) {
                                cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!cached) {
                                        cacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (cached) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        // The cached file is gone
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only after an uncancelled pass that changed something.
            boolean changesFound = ((Boolean) result).booleanValue();

            if (!isCancelled() && changesFound) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
