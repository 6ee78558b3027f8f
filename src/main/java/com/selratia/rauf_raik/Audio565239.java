/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records in step with the list. The
 * playlist is either built at once from resource arrays, or, when those arrays make it expandable,
 * loaded or expanded by Audio565239_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver turns into syncServicePlaylist and refreshAdapter calls. onStart
 * binds both services and registers three local receivers, and onStop saves the playlist and
 * undoes the binding and the registrations, so service events reach the screen between those two
 * calls. Shuffle and repeat modes are stored in a named preferences file and copied onto both the
 * activity's playlist and the service's. Context menu groups and option items lead to ringtone
 * setting (behind write-settings and storage permission steps), sharing, track info dialogs, cache
 * downloads and playback commands.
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

public class Audio565239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Text for the track info dialog (id 2): showTrackInfo fills these, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation, so a reopened
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState,
     * reset to 0 by showTrackInfo, and replayed by onPrepareDialog once the description has been
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open; its OK and cancel listeners clear it. When
     * onCreate restores it as true, the playlist load is started with a max age of 0 instead of
     * the 24-hour value.
     */
    boolean showingTrackInfo;
    /**
     * The metadata lookup in flight, if any. The progress dialog's cancel listener and onDestroy
     * cancel it; showTrackInfo and the asset error path drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info was requested. It is set before showDialog(3) because onPrepareDialog reads
     * it there, it is parcelled into the saved state so a recreated activity resumes the lookup,
     * and showTrackInfo clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URL that isNewTrackInfoUrl compares against to skip a repeated live-stream lookup. Being
     * volatile, a write made on another thread is seen by the main thread without further locking.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not resolved yet; onCreate replaces it with AccentColors.getDefault, and the share
     * actions use its name as fallback text.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitleText. Several handlers compare it with the no_track string
     * to decide whether to overwrite the title, and it is saved across recreation.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is known, and showRefreshItem clears it
     * when it could show the progress itself.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable,
     * that is, when it is loaded through the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * Decides whether onStop saves the playlist through the manager and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistIsExpandable;
    private boolean refreshPending;
    /**
     * serviceBound turns true when onServiceConnected runs; serviceBinding marks that bindService
     * was called. onStop unbinds when either is set, so a bind whose connection has not been
     * reported yet is still undone.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same pair for the cache service, cleared together with audioCacheService in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request carried across the permission dialog, the system permission prompt and the
     * write-settings screen. The type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as
     * the permission request code; -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast created lazily by showToast and reused, so each new message is set on the
     * same instance.
     */
    private Toast toast = null;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean timeVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask syncTask;
    /**
     * Created on the thread that builds the activity, so posts from task callbacks run the dialog
     * work on the main thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private int displayRotation = -1;

    /**
     * Tints for the control icons and text; applyThemeColors replaces these defaults from the
     * toolbar theme or the toolbar swatch, and inactiveColor is derived from activeColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever
     * of onServiceConnected or refreshAdapter consumes it first resets it to -1, so it is acted on
     * at most once.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;

    /**
     * Playlist reconciliation when the player service connects: the activity adopts the service's
     * playlist when both describe the same list, hands its own list to an empty service, and
     * leaves a service that holds a different list untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the ServiceBinder's serviceRef; the null checks on
            // audioService below handle a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so a service playing some
            // other list first shows the no-track state.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // When this playlist is paused in the service, blinking of the elapsed time
                // resumes, as the Paused broadcast would do.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is not the same list is left alone, so the
                // service keeps playing its own list and the adapter keeps the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Show the service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means the current index and playback state
                        // shown by the list are the ones the service updates.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-play turned off every time a playlist
                        // is handed to or taken from the service. Every playlist handover in this
                        // class repeats the pair.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update list adapter with service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No service playlist, set service playlist to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play request wins over refreshPending, and both are cleared. For
                // example, an intent with AutoPlayTrack 3 calls playTrackAt(3) once and then
                // stores -1.
                if (autoPlayTrack >= 0) {
                    // Start playing the specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn after the service and playlist are in
            // place.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is pointed at the shared audio_cache.dat,
     * mergeAndDeleteCache is called with this activity's own cache file name, and the records are
     * then checked against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio565239_cache.dat");
            // syncCache needs both the playlist and the cache service, so this call covers the
            // case where the playlist arrived first.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            ringtoneDialogTask = null;
        }
    };

    private AudioCacheApi ringtoneDialogTask;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes the time
     * flash while playback is paused; hideTimeText stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so it stops after pause or stop and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Resolution order: the stored preference, then the activity's playlist, then the service,
     * then OFF. loadRepeatMode returns null only when no preferences object is available, and
     * otherwise yields the stored name or OFF, so the stored value normally decides.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else  {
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
     * Same order as for repeat mode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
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

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is distinct from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name is parsed with valueOf, so a missing key yields SEQUENTIAL and a name
     * that is not a constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        } else {
            return null;
        }
    }

    /**
     * Same as loadShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        } else {
            return null;
        }
    }

    /**
     * True when the service exists and isSamePlaylist reports that its playlist is this one.
     * Receivers, buttons and the seek bar use this to decide whether service state belongs to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0, together with
     * the playlist's playback state and current index. Nothing is written before the layout
     * manager exists, and commit writes synchronously.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, progressActive is set instead and onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the progress view if the menu item exists, and clears the deferred flag in either
     * case.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when the device reports a phone type other than PHONE_TYPE_NONE, or when no
     * TelephonyManager is available. The ringtone menu entry and setRingtone both depend on it.
     */
    private boolean isPhoneCallIdle() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Second step of setting a sound: the storage permission. Without it, the user either sees an
     * explanation dialog first or is asked directly, with ringtoneType as the request code so
     * onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type. With the
     * permission already granted, the sound is set at once.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog comes first when the platform says a rationale should be
                // shown; the system prompt then follows only if the user presses OK.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio565239.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });
                // The result arrives later through onRequestPermissionsResult, so the pending
                // fields stay set.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the menu's type number to the platform constant, for example 2 to
        // RingtoneManager.TYPE_NOTIFICATION; other values do nothing.
        switch (ringtoneType) {
            case 1:
                setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been handed to setRingtone, so the pending pair is cleared.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * First step when the app may not change system settings: after the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes the request with the stored pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen show this app's
                                // switch.
                                intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio565239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs each time the menu is shown, so the checked radio items follow the current modes,
     * including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleMenu = shuffleOption.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem option = shuffleMenu.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatMenu = repeatOption.getSubMenu();
            if (repeatMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // An unknown repeat mode falls into the OFF branch with it.
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem option = repeatMenu.findItem(id);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept as an always-visible action only when shareActionVisible is set, and
     * the refresh item only when refreshNeeded is set. refreshMenuItem is remembered for
     * showRefreshItem, and deferred progress is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            // With no refresh item, showRefreshItem falls back to setting progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the content ad layout once the base class reports its
        // delayed ad load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown.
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
     * Builds the share text for an item: the title, then the artist, album and year that are
     * present in parentheses joined by ", ", then the URI when hasUrl is true, all passed to the
     * listening_to format. For title T, no artist, album A and year Y the name becomes "T (A, Y)".
     * An item with no title uses its URI alone, and a null item gives an empty name.
     */
    private String listeningToText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackName = title;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String content = "";
                    if (hasArtist) {
                        content = artist;
                        if (hasAlbum) {
                            content += ", " + album;
                        }
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            content = album;
                            if (hasYear) {
                                content += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                content = year;
                            }
                        }
                    }
                    trackName += " (" + content + ")";
                }
                // The URI is added, space-separated, only in the titled case and only when hasUrl
                // reports one.
                if (item.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title, a non-empty URI is used even when hasUrl is false.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it when turning shuffle on, and then on
     * the service's playlist. When isIdentical reports that the service list matches the
     * activity's, the shuffle is not applied a second time. The indicator is then redrawn, the
     * mode stored, and the optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isIdentical(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, stores
     * the mode for getRepeatModeOrDefault, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only switches the tint to activeColor and keeps the drawable; SEQUENTIAL and any
     * other value restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon and tells it
     * from OFF by the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the pause button only when favorPlay is true and the service is playing this playlist;
     * otherwise play is shown. For example, favorPlay true while the service plays another list
     * still shows play. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean favorPlay) {
        boolean showPlay = !favorPlay || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the screen, then restores saved state, then chooses how the playlist arrives: built
     * at once from resource arrays, or loaded or expanded by the playlist manager, whose broadcast
     * later fills it in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565239_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own id, and the play, pause, prev and
            // next lookups below find views inside them.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip a full layout pass when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Set when the track info dialog was open or a lookup was still pending; either stops the
        // playlist load from being allowed a cached copy.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key, spelled LastBad7Html, must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the lookup was interrupted; onPrepareDialog for dialog
            // 3 restarts it when the dialog is shown again.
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
            // The restored title text is put back on the title view at once.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get incoming intent if any
        Intent intent = getIntent();
        if (intent != null) {
            // Read before any playlist work, so the service connection or refreshAdapter can start
            // this track once both are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is not already loading or expanding, the resource arrays decide between
        // a managed load and a direct build. When it is busy, the flags are restored and any
        // expansion progress is shown, since a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
        // deliver the list.
        if (!Audio565239_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio565239_track_types, R.array.Audio565239_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                boolean loadFromCache = (!showingTrackInfo && !trackInfoPending);
                // The max-age extra is 24 * 1000 * 60 * 60 = 86,400,000 ms (24 hours), or 0 while
                // track info is showing or pending.
                startPlaylistLoad(loadFromCache ? (24 * 1000 * 60 * 60) : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id, modes and owner as expandPlaylist, so both build paths produce
                // playlists with matching identity.
                expander.id = "Audio565239/playlist_4";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio565239_track_files,
                        R.array.Audio565239_track_titles,
                        R.array.Audio565239_track_descriptions,
                        R.array.Audio565239_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleModeOrDefault();
                tracksExpander.repeatMode = getRepeatModeOrDefault();
                tracksExpander.owner = getClass().getName();
                // The list is complete here, so the adapter can be filled without waiting for a
                // broadcast.
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; a recreated activity already has these flags from the
                // bundle.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio565239_track_types, R.array.Audio565239_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            if (Audio565239_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is handed over through setLastPlaylist before the SAVE service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565239.PlaylistManager.action.SAVE", null, this,
                Audio565239_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565239_playlist.json");
        Audio565239_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the three receivers and drops cached views.
     * onStart reverses each of these steps.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio565239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbound when bound or binding.
        if (serviceBound || serviceBinding) {
            // Unbinding while the bind is still pending withdraws that bind, so onServiceConnected
            // does not run for a stopped activity.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // The cache reference is dropped here, while audioService stays set until onDestroy.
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again by the lazy setters and by refreshPlayerUi after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown while the info is fetched;
     * onPrepareDialog fills and starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pDialog;
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog, so the next showDialog(3) builds a new one.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Copies the field into a local because CacheSyncTask calls this from a background thread
     * while onStop may null audioCacheService on the main thread. Empty names and a missing
     * service give false; otherwise the path from getItemPath is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. If writing is now allowed,
        // the stored request moves on to the storage permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed to requestPermissions; a grant sets
        // that sound for pendingItemPosition, and other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not, so a later request starts clean.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Groups 1 to 4, 6 and 11 to 19 match the cases in onContextItemSelected. The ringtone entry also
     * requires isPhoneCallIdle. No entries are added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry needs the item itself, so it appears only when getItem
                // returns one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also depends on isPhoneCallIdle, which setRingtone checks
                // again.
                if (isPhoneCallIdle()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
            if (audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only on the row that is current in this playlist while the
            // service holds the same list.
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
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem mediaItem;
        String trackName;

        // The group id selects the action, and the item id is the playlist position of the row, as
        // added in onCreateTrackContextMenu.
        int tag = item.getGroupId();
        int menuItemIndex = item.getItemId();

        // The item ID is the playlist index of the selected track
        if (menuItemIndex != -1) {
            Intent intent = null;
            switch (tag) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuItemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuItemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuItemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            mediaItem = playlist.getItem(menuItemIndex);
                            if (mediaItem != null) {
                                trackName = listeningToText(mediaItem);
                                // When the built text is empty, the accent colour's name fills the
                                // listening_to text instead.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(Audio565239.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio565239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Show track info
                    if (playlist != null) {
                        mediaItem = playlist.getItem(menuItemIndex);
                        if (mediaItem != null) {
                            // Stored before showDialog(3) because onPrepareDialog reads the item
                            // from this field.
                            pendingTrackInfoItem = mediaItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it once the download has finished
                    if (playlist != null) {
                        mediaItem = playlist.getItem(menuItemIndex);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.source.isLive()) {
                            // Extras are not part of a PendingIntent's identity, so the request
                            // code from RequestCodes.next() keeps each download's play intent,
                            // with its own TRACK_INDEX, from resolving to one already created with
                            // flags 0.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = mediaItem.title;
                            Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, Audio565239.this, AudioService.class);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                // Lets the service match the playlist by its id.
                                playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565239_PlaylistManager.getPreferencePrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                            }

                            // The playlist load intent travels as a PendingIntent extra, so the
                            // service that handles the play intent can start the manager's load of
                            // the saved playlist file.
                            Intent playlistIntent = Audio565239_PlaylistManager.createLoadIntent(this, "Audio565239_playlist.json");
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                            // Passed to requestDownload as the cache and pin flags of this
                            // download.
                            final boolean cacheFile = false;
                            final boolean pinFile = true;

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the service,
                                // carrying the same PendingIntent as AUTOPLAY_INTENT with AUTOPLAY
                                // true.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(mediaItem.uri, cacheFile, pinFile, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", mediaItem.uri);
                                    downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio565239.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        mediaItem = playlist.getItem(menuItemIndex);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.source.isLive()) {
                            // Same split as the play-cached case, but with AUTOPLAY false and no
                            // play intent.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", mediaItem.uri);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(mediaItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        mediaItem = playlist.getItem(menuItemIndex);
                        if (mediaItem != null) {
                            audioCacheService.cancelDownload(mediaItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the selected track, the same way as a click on the list item.
                    playTrackAt(menuItemIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        // The startIndex reset and auto-play off are repeated before each pause or
                        // stop sent to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio565239.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio565239.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Reset the cached item; if it is the current track, also rewind it.
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // The cache record's size is set to 0 for this track's URI; the
                                // adapter is then redrawn so the row shows the change.
                                audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            }
                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        mediaItem = playlist.getItem(menuItemIndex);
                        if (mediaItem != null) {
                            // Without a bound cache service, a DELETE intent with the track URI
                            // starts the service; otherwise it deletes directly.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", mediaItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(mediaItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // Not a playlist item, so execute superclass
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the manager to load Audio565239_playlist.json, passing maxAgeMs as the
     * MAX_AGE_MILLISECS extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565239.PlaylistManager.action.LOAD", null, this,
                Audio565239_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565239_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built with this screen's id, modes and owner through
     * setLastPlaylist, then sends the resource array ids and asks for a save after expanding. The
     * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565239_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio565239/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.owner = getClass().getName();
        Audio565239_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565239_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565239_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565239_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565239_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565239_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Checks the cache records of this list once both the list and the cache service are there.
     */
    private void syncCache() {
        // A new task is not started while the previous one is still pending or running, so
        // overlapping calls from the cache connection and refreshAdapter do not stack up.
        if (playlist != null && audioCacheService != null
                && (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            syncTask = new CacheSyncTask();
            // The activity reference is set before execute because doInBackground reads the
            // service and playlist through it.
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll row and starts a cache sync. With a playlist and service present, it then runs
     * any pending auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565239));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            // An auto-play track starts only if the service is stopped, or is paused on a
            // different playlist. autoPlayTrack is cleared either way, so it is never retried.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Records position as the playlist's current index first, then takes the item from the
     * adapter. Without an item or a service nothing more happens, so the selection alone moves.
     * Otherwise the service gets the playlist and a PLAY intent with TRACK_INDEX; an unbound
     * activity binds with the same intent and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio565239.this, audioService.getClass());
            audioIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as missing and
            // rewrite it from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update UI
            refreshPlayerUi();
        }
    }

    /**
     * These setters look the view up on first use and skip silently when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setTrackTitleText(String value) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see it.
        statusText = value;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Cancels an unfinished lookup, drops the service reference and stops the blink timer before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it after a
        // restart or recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist follows the manager's stored status:
        // EXPANDED leads to a new expansion, and SAVED to a load that accepts a saved copy up to
        // 86,400,000 ms old.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio565239_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 1000 * 60 * 60);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the trackInfo fields. The title falls back to
            // track_has_no_title, and each other section hides its heading, line and text when its
            // value is empty; for example, an empty trackInfoArtist makes all three artist views
            // GONE.
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView;

                        titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String value = trackInfoTitle;
                            if (value != null && value.length() > 0) {
                                titleView.setText(value);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setText(trackInfoAlbum);
                                trackInfoAlbumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting waits until the dialog has laid out its content;
                                    // ScrollView.scrollTo clamps to the child's size, so an
                                    // earlier scroll would land at 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Track info for a live stream comes from stream metadata. URLs whose lookup already
            // failed skip straight to basic info. A failed lookup records the stats page in
            // lastBadHtml and shows basic info.
            case 3:
                // A live stream whose URL is not lastBadHtml starts an online metadata lookup; an
                // asset is read through its file descriptor, and any other track through
                // FileMetadataTask. Each path returns, so only a missing item reaches the failure
                // post below.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        final String url = item.uri;
                        // If URL for this item has already failed, don't try to process it again.
                        if (isNewTrackInfoUrl(url)) {
                            pendingTrackInfoItem = item;
                            OnlineMetadataTask.LookupCallback listener = new Audio565239$PlaylistListener(this, item);
                            OnlineMetadataTask metadataTask = new OnlineMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{url});
                            return;
                        }
                        // The stream metadata could not be read before, so show basic information only.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    // Keep the item in case the activity is recreated.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio565239$TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset name is prefixed with the playlist folder, so folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted to show the item's basic information.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio565239$TrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Read track info from the file.
                    FileMetadataTask fileInfoTask = new FileMetadataTask(listener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // No pending item, for example after a cancelled lookup, posts the failure
                // runnable.
                if (handler != null) {
                    handler.post(new Audio565239$TrackInfoFailure(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives lookup results, possibly from a background callback, clears the lookup state at
     * once, and posts the dialog work to the main thread. That work closes the progress dialog,
     * fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String br = System.getProperty("line.separator");

                    String info2 = "";
                    // TrackMetadata.empty() means basic info only.
                    if (info != null && info != TrackMetadata.empty()) {
                        // With a song title, the station title and song are separated by two line
                        // breaks, as in "Station", blank line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int serverStringId = R.string.metadata_status_offline;
                        // A non-zero online value picks the online status string; the stats block
                        // then lists status, listeners, peak, maximum and bitrate on separate
                        // lines.
                        if (info.online != 0) {
                            serverStringId = R.string.metadata_status_online;
                        }
                        String streamStatus = getString(serverStringId);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        info2 = streamStatus + br + listeners + br + peakListeners + br + maxListeners + br + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info2;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Brings the service onto newPlaylist without losing its place. Callers have already set the
     * playlist field to newPlaylist, so the matches check compares the service's playlist with the
     * new one. If the service holds a different list, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the index in the new playlist of the item the service is playing.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item at that index is the one it
                    // reports as current; otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI.
                    if (serviceIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            // Fall back to matching the URL.
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Use the same playback state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs even when the service had no playlist, so an empty service is given the new
            // list as well.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background check of every playlist row against the cache records, the files on disk, the
     * network state and, when the player service is bound, its playback state. doInBackground
     * reports whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio565239 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            String url;
            int count;
            int index;
            AudioItem item;
            boolean updateNeeded = false;
            boolean hasWifi;
            boolean hasNetwork;
            // The service and playlist are read once, so the loop works on one snapshot even if
            // the activity fields change meanwhile.
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;

            if (playlist != null && cacheService != null) {
                // isCacheAllowed gates keeping or pinning cached files, and isAutoDownloadAllowed
                // gates starting queued downloads.
                hasWifi = NetworkState.isCacheAllowed();
                hasNetwork = NetworkState.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned record loses its pin when caching is not allowed or its
                                // file is gone. An unpinned DOWNLOADED record becomes pinned when
                                // both hold, and otherwise falls back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(hasWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        /* Here if pinned, but no longer available. */
                                        cacheService.setItemFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading while the network check allows
                                // it, limited to downloadable tracks that are not live.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    // Download queued items while a network is available.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    count = playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(hasWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        /* Here if pinned, but no longer available. */
                                        cacheService.setItemFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }

        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            // A cancelled task does not touch the list, so a task cancelled in onStop leaves the
            // views alone.
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
     * playlist and is pushed to the service and adapter, a failed load falls back to expansion,
     * and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; an empty service counts as a match.
                boolean syncPlaylistState = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncPlaylistState = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist playlistBuf = Audio565239_PlaylistManager.getLastPlaylist();
                if (playlistBuf != null) {
                    // The stored modes override the ones in the loaded playlist, so the user's
                    // latest choice wins.
                    playlist = playlistBuf;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // After a load the playlist is saved back through the manager.
                    savePlaylist();
                    if (syncPlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the resource arrays are expanded
                // instead.
                expandPlaylist();
            } else if ("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylistState = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncPlaylistState = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist playlistBuf = Audio565239_PlaylistManager.getLastPlaylist();

                if (playlistBuf != null) {
                    playlist = playlistBuf;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (syncPlaylistState) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the player service's broadcasts into screen updates. Every broadcast is ignored unless
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If not playing current playlist, ignore intent.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button and resets the time
                    // to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Stopped resets the seek bar and time and shows play; the title is cleared
                    // unless it is null or already the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeText();
                        boolean noTrack = (statusText == null || statusText.equals(getString(R.string.no_track)));
                        if (!noTrack) {
                            setTrackTitleText("");
                        }
                    }
                    break;
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideTimeText();
                    }
                    break;
                    // Paused shows play and starts the elapsed-time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Notify the user interface
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, a new now-playing text is blanked unless the title
                // already reads no_track; an empty or missing text becomes the no_track string.
                if (name != null && name.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        name = "";
                    }
                } else {
                    name = getString(R.string.no_track);
                }
                setTrackTitleText(name);
            } else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages from the service replace the title text.
                    setTrackTitleText(message);
                }
            }
        }
    }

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
     * Re-reads the seek bar and sets up the player controls. When the service does not hold this
     * playlist they show a disabled, zeroed, no-track state; otherwise they show duration,
     * position and title, start position polling while playing, and attach the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String value = getString(R.string.no_track);
                setTrackTitleText(value);
                hideTimeText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is rewritten from the service only when the title view has not
                    // been looked up, no status is stored, or the status reads no_track, so text
                    // from broadcasts is kept.
                    boolean noTrack = (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
                    if (noTrack) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    String position = "0:00";
                    int positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        position = TimeFormatter.format(positionMs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    position = "0:00";
                    int durationMs = audioService.getDuration();
                    // A duration of -1 leaves the total time label at 0:00.
                    if (durationMs != -1) {
                        position = TimeFormatter.format(durationMs);
                    }
                    setTotalTimeText(position);
                    // Only update while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the elapsed-time label follows the drag in both cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void hideTimeText() {
        // Stops the blinking and leaves the time visible; this does nothing until currentTimeView
        // has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go to the service while it plays this playlist; otherwise they only
     * move the playlist's own selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio565239.this, audioService.getClass());
                    audioIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    audioIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio565239.this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio565239.this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Audio565239.this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Notify the user interface
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio565239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, Audio565239.this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Notify the user interface
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio565239.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Reports no current track without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio565239.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first because the re-expanded playlist refills the
                // adapter and restoreListPosition reads it.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio565239.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The share text comes from the service's current track when it has one, adding its
            // URL when hasUrl is true; otherwise it comes from the playlist's current item, and an
            // empty result falls back to the accent colour's name.
            case R.id.share:
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.hasUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += mediaItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackName = listeningToText(playlist.getCurrentItem());
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" tag whether the parent screen can be reached.
        boolean reachable = (helper.check(this, "material"));
        return reachable;
    }

    /**
     * With primaryColor -1 the accent colour of the toolbar theme becomes activeColor;
     * inactiveColor is then derived from it with getTintedColor. If the toolbar_theme attribute
     * resolves to 0, activeColor keeps its value and inactiveColor equals it. Playback controls
     * and labels take activeColor, and the two mode indicators take inactiveColor.
     */
    private void applyThemeColors(int primaryColor) {
        int color;
        if (primaryColor != -1) {
            activeColor = primaryColor;
        } else {
            int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, resId));
                activeColor = color;
            }
        }
        inactiveColor = activeColor;
        int resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // A known toolbar colour becomes the controls' background, and the title colour is passed
        // on as the active tint so icons and text stay readable on it.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service unless it is bound or binding, binds the cache service, registers
     * the player, ringtone and playlist receivers if they are not registered yet, and refreshes
     * the controls. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to audio service only if not already bound or in the process of binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for actions from the service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.rauf_raik.Audio565239.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are the ones onCreate reads back; a pending item is saved so the
        // lookup can restart after recreation.
        if (pendingTrackInfoItem != null) {
            // If user is getting track info, keep a pointer to the requested track, to restore if activity is recreated.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // stored trackInfoScrollY is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for anything else, so callers pass only those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(typeNameId);
    }

    private static boolean isExternalStorageMounted() {
        // Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and, for the ringtone type, isPhoneCallIdle. Each failed check shows a toast and stops. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(Audio565239.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCallIdle() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio565239.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Audio565239.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
