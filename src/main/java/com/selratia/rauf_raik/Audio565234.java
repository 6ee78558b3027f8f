/*
 * Shows a fixed audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and
 * repeat controls, and a per-track context menu for info, sharing, cache actions and setting a
 * track as a system sound. Playback runs in the bound AudioService and downloads run in the bound
 * AudioCacheService. Both are bound in onStart and unbound in onStop, together with three
 * LocalBroadcastManager receivers that carry player state, ringtone results and playlist manager
 * results back into the views. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio565234_PlaylistManager, which hands it back through its static
 * getLoadedPlaylist. Shuffle and repeat modes are kept in a shared preferences file and reapplied
 * to every playlist the activity receives.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, and refreshAdapter passes it to
 * PlaylistAdapter as both the track click listener and the track context menu listener.
 */
public class Audio565234 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog path. Showing
     * DLG_GETTING_TRACK_INFO is what starts a metadata lookup, because onPrepareDialog launches
     * the lookup task for pendingTrackItem.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system "modify system settings" screen opened by
     * requestWriteSettingsPermission; onActivityResult matches it to resume a pending sound
     * assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These permission request codes equal CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION_SOUND
     * and CONTEXT_MENU_ALARM_SOUND (1, 2, 3). requestRingtoneSet passes the menu destination
     * straight to requestPermissions as the request code, and onRequestPermissionsResult decodes
     * it with these constants, so the two sets must stay equal.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Context menu group ids. onCreateTrackContextMenu uses the group id for the action and the
     * item id for the track position, and onContextItemSelected switches on the group id.
     * CONTEXT_MENU_TRACK is handled together with CONTEXT_MENU_PLAY_NOW.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker compatChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track info dialog should be on screen. It is saved and restored with the
     * instance state, cleared by the dialog's OK and cancel handlers, and makes onCreate load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Requests that track 0 play once both the playlist and the service are available.
     * onServiceConnected and refreshAdapter act on it and reset it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * -1 means not resolved yet, and onCreate replaces it with AccentColors.getDefault(this). The
     * share fallback text names this color.
     */
    int accentColor = -1;
    /**
     * The sound destination (a menu constant, 1 to 3) and the playlist position waiting on a
     * permission grant or on the settings screen; -1 means nothing pending. Every path that
     * finishes or abandons the request resets both together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Last text put into the track title view. It is saved in the instance state, and it is
     * compared with the no_track string to decide whether a new title from the service may replace
     * it.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the progress animation when it sees this flag, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int swatchColor;
    /**
     * The refresh action item, or null before the options menu is built or when the refresh action
     * was removed because needRefreshAction was false.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected replaces it with the service's instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
     * onServiceConnected or refreshAdapter, whichever first finds both a playlist and a service,
     * and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted here run on the main thread. Metadata callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService binding started in onStart or playTrackAt. On connect it syncs the
     * playlist with the service, runs any deferred auto-play and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, so every later use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist hand-over so the seek bar and buttons
            // match what the service is already doing, for example a track still playing from an
            // earlier visit.
            refreshPlaybackUi();
            // A service paused on this playlist sends no new Paused broadcast after binding, so
            // the blinking current-time label is started here instead.
            if (audioService != null && isPlayingPlaylist() 
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioListPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with start index 0 and auto-play off. The
                // service then knows the list before the first play, and prev and next can be sent
                // to it.
                if (audioListPlaylist == null || audioListPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioListPlaylist)) {
                    playlist = audioListPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioListPlaylist);
                    }
                }
                // Deferred auto-play. An explicit track from the intent takes priority over the
                // pending first-track play, and both markers are cleared so playback starts only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes, which only became available with this connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Receives the AudioCacheService binding from onStart. Once connected, the cache records are
     * reconciled with this playlist by syncCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;
            // Selects the shared cache file, then merges the activity's own cache file into it and
            // deletes that file, so later lookups see all entries in one cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio565234_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheApi cacheRequest;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu offers, and the matching handlers
     * in onContextItemSelected check them again. showShareMenu does the same for the share action
     * in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager
     * (Playlist.isExpandable). It controls loading in onCreate, reloading in onRestart and saving
     * in onStop, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * The running cache reconciliation task, if any. syncCache starts a new one only when this is
     * null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Colors the control strip. -1 means the accent color is taken from the toolbar theme
     * attribute; otherwise the given color is used. If -1 is passed and no toolbar theme exists,
     * activeColor keeps its previous value. Shuffle and repeat indicators get inactiveColor, a
     * tint of activeColor under the toolbar theme, and every other control gets activeColor.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it again with the swatch color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme2 = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarTheme2),
                    this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds the share text for one item. With a non-empty title, artist, album and year follow in
     * parentheses, joined by commas, and a shareable URL follows after a space. For title "Song",
     * artist "A", no album and year "1999" the text is "Song (A, 1999)". With an empty title only
     * the URI is used. The result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The three branches keep the comma-separated order artist, album, year and put a
                // comma only between parts that are present. For example, album "B" alone gives "
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            shareText = text;
        }
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * One reused Toast, so rapid shuffle or repeat taps replace the message on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Second step of setting a sound, run after write-settings access is known. It records the
     * pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted: a confirmation dialog
     * comes first when Android asks for a rationale, otherwise the permission is requested
     * directly. If the permission is already held, the sound is set right away.
     */
    private void requestRingtoneSet(int destination, int audioListPosition) {
        this.pendingPermissionType = destination;
        this.pendingPermissionTrack = audioListPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored destination, read when the
                                    // button is clicked, and onRequestPermissionsResult turns it
                                    // back into a sound type.
                                    ActivityCompat.requestPermissions(Audio565234.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionType);
                                    return;
                                // Any answer other than OK drops the pending request, so a later
                                // grant from elsewhere does not set a stale track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, destination);
            return;
        }
        // Maps menu destinations to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
        // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). An alarm request (3), for example,
        // reaches setAsSound with 4.
        switch (destination) {
            case 1:
                setAsSound(audioListPosition, 1);
                break;
            case 2:
                setAsSound(audioListPosition, 2);
                break;
            case 3:
                setAsSound(audioListPosition, 4);
                break;
        }
        // The request is done, so the pending markers are reset to -1.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * First step of setting a sound when the app cannot write system settings. After the user
     * confirms, the system settings screen for this package opens, and the pending destination and
     * track stay stored across that trip. onActivityResult then resumes with requestRingtoneSet,
     * or clears the markers if access is still missing.
     */
    private void requestWriteSettingsPermission(int destination, int audioListPosition) {
        this.pendingPermissionType = destination;
        this.pendingPermissionTrack = audioListPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The "package:" data URI limits the settings screen to this app's own
                            // entry.
                            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it is allowed to have. The result arrives asynchronously as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565234.PlaylistManager.action.LOAD", null,
                this, Audio565234_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565234_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The skeleton playlist with the id, modes and class name goes through the static
     * setLoadedPlaylist before startService, so it is in place when the service runs. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565234.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565234_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio565234/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.owner = getClass().getName();
        Audio565234_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        // The manager receives resource array ids rather than the strings, and reads the file,
        // title, description and type arrays itself.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio565234_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio565234_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio565234_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio565234_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565234_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status. If the menu item is not ready yet, the start is deferred through
        // refreshInProgress.
        showRefreshProgress();
    }

    /**
     * Text of the track info dialog. It is kept in fields so onPrepareDialog can bind it and so it
     * survives recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched and its running lookup task. Both are cleared when a
     * result is shown, and the task is cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * URI of the last live stream whose metadata lookup failed with code -3 or -1. isNewHtml skips
     * the network lookup for that URI, and the value is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Shows the track info dialog for an item. The pending markers are cleared at once, and the
     * dialog work is posted to the main thread handler because lookup callbacks call this. The
     * item title is combined with any song title from the metadata, online status and listener
     * counts go into the SHOUTcast section, and artist, album and year are reset to empty so their
     * sections hide.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the cancellable dialog
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // TrackMetadata.empty() is compared by identity. Only that exact instance or null
                    // counts as "no metadata".
                    if (trackInfo == null
                            || trackInfo == TrackMetadata.empty()) {
                        // nothing to display
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        // With metadata, the song title goes below the item title after a blank
                        // line, and the station lines are the online state, current and unique
                        // listeners, peak, maximum and bitrate, one line each.
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcastInfo = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners)
                            + newline + getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog always starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Yields "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position does not refer to a row, so it is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        // analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id is the action and its item id is the track
     * position, which onContextItemSelected decodes. Track info needs an item, the ringtone entry
     * also needs telephony, cached play and download need a downloadable non-live item, cancelling
     * needs a bound cache service, and pause and stop appear only for the service's current track
     * of this playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony is checked so devices without a phone radio do not offer a ringtone
            // they could not use.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries, each offered where its handler acts.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                menu.add(CONTEXT_MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_play_cached);
                menu.add(CONTEXT_MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (audioItem != null && audioCacheService != null) {
                menu.add(CONTEXT_MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(CONTEXT_MENU_PLAY_NOW, position, 0, R.string.audio_context_menu_play);
            // Pause and stop only make sense for the track the service is playing from this same
            // playlist, so both checks must hold.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(CONTEXT_MENU_RESET, position, 0, R.string.audio_context_menu_reset);
            }
            if (audioItem != null) {
                menu.add(CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio565234_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // compatChecker is a static shared by all instances and is asked with the "material" key
        // whether the parent activity can be reached.
        return compatChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. Access is checked again through canWriteSettings
     * rather than through resultCode. If access was granted and a request is still pending, the
     * storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons by view id. Play, pause and stop are sent to the
     * service as intents with explicit components. Prev and next go through the service only when
     * it plays this playlist; otherwise they just move the local current index. Shuffle toggles,
     * and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the track
                    // index in the intent refers to this list. Without a playlist the index falls
                    // back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // tell service to go to the next song
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap always ends in SHUFFLE or
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
                // and ALL_TRACKS becomes OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // want OFF -> SINGLE -> ALL -> OFF
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Redraws the shuffle button. SEQUENTIAL gets inactiveColor and the plain icon, SHUFFLE gets
     * activeColor with the current icon, and any other value resets the icon and uses
     * inactiveColor. Nothing is drawn when the button is absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int colorId = inactiveColor;
        switch (mode) {
            case SEQUENTIAL:
                colorId = inactiveColor;
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                colorId = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The stored preference wins. loadShuffleMode returns a mode, defaulting to SEQUENTIAL,
     * whenever preferences are available, so the playlist, service and SEQUENTIAL fallbacks apply
     * only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Applies a shuffle mode everywhere it matters. The local playlist is reordered, and the
     * service's playlist is reordered too unless isIdentical reports it as the local list just
     * shuffled, so that list is not shuffled twice. The mode is then shown, stored under
     * "PLAYLIST_MODE" with a synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioListPlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (audioListPlaylist != null) {
            audioListPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null
                    || !audioListPlaylist.isIdentical(playlist))) {
                audioListPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared Toast is created on first use and
     * its text replaced.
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
     * Redraws the repeat button. OFF uses inactiveColor with the plain icon, ONE_TRACK uses
     * activeColor with the repeat-one icon, and ALL_TRACKS uses activeColor with the plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int colorId = inactiveColor;
        switch (mode) {
            case OFF:
                colorId = inactiveColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                colorId = activeColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                colorId = activeColor;
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same lookup order as getShuffleMode: preference first, defaulting to OFF, then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * The service gets the mode first, since it decides what happens at a track's end. The local
     * playlist, the indicator and the "REPEAT_MODE" preference follow, and a toast appears when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String title,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Decodes the entries built in onCreateTrackContextMenu: the group id is the action and the
     * item id is the track position. An item id of -1 is not a track entry and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        Intent intent = null;
        switch (category) {
            case CONTEXT_MENU_TRACK_INFO:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // share now playing text
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to a listening_to text built from the accent color's name
                            // when the item yields no text.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }

                            // Let the user choose any app that can send text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // set as ringtone
                if (showRingtoneOption) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                    } else {
                        requestRingtoneSet(CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                // set as notification sound
                if (showNotificationOption) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestRingtoneSet(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                // set as alarm sound
                if (showAlarmOption) {
                    boolean canWriteSettings = canWriteSettings();
                    if (!canWriteSettings) {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        requestRingtoneSet(CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NOW:
            case CONTEXT_MENU_TRACK:
                playTrackAt(position);
                // analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // pause the track on the service
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                // stop the track on the service
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass()));
                    }
                }
                break;
            case CONTEXT_MENU_RESET:
                // rewind the track and reset its cached position
                if (audioService != null && playlist != null) {
                    boolean curTrack = false;
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        curTrack = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            curTrack = true;
                        }
                    }
                    if (curTrack) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Without a bound cache service the download goes through a
                            // started-service intent with auto-play off. Otherwise the bound
                            // service is called directly.
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.selratia.rauf_raik.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Builds a PendingIntent that plays this position in AudioService once
                            // the download finishes. Each PendingIntent gets its own code from
                            // RequestCodes.next(), because PendingIntents with equal intents and
                            // equal request codes are treated as the same one and would be reused.
                            int key = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.selratia.rauf_raik.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio565234_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.selratia.rauf_raik.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads the saved playlist JSON travels
                            // with the play intent, together with the playlist id and manager
                            // prefix.
                            Intent playlistIntent = Audio565234_PlaylistManager
                                    .createLoadIntent(this, "Audio565234_playlist.json");
                            playIntent
                                    .putExtra(
                                            "com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent
                                                    .getService(
                                                            this,
                                                            RequestCodes
                                                                    .next(),
                                                            playlistIntent,
                                                            0));
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, key, playIntent,
                                            0);
                            if (playPendingIntent != null) {
                                // Download with auto-play set. A bound cache service gets the call
                                // directly; otherwise the DOWNLOAD intent carries the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(
                                            audioItem.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.selratia.rauf_raik.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.selratia.rauf_raik.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.selratia.rauf_raik.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                // analytics event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.selratia.rauf_raik.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above counts as consumed, even when its checks stopped it from
        // acting.
        return true;
    }

    /**
     * Plays one track. The index is set locally first, and the item is read through the adapter,
     * so nothing plays while the adapter or service is missing. The service gets this playlist and
     * a play intent for the index. trackTitleView is dropped so the next title update looks the
     * view up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the controls, so this method returns without refreshing.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets up the screen in order: inflate and wire the controls, configure the list, restore
     * saved state, read the auto-play extra, then obtain a playlist. The playlist comes from the
     * playlist manager for expandable tracks or is built from resource arrays at once. Theme
     * colors are applied last, so the controls inflated above exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565234_activity_title);

        // Get references to the music controls. We may just have a stub that
        // needs inflating.
        ViewStub controlsPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPanel != null) {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            controlsPanel.setInflatedId(-1);
            View inflated = controlsPanel.inflate();
            if (inflated == null) {
                controlsPanel.setVisibility(View.GONE);
            }
        }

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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Check whether we saved a track
        boolean getTrackInfo = false;
        // Restores the dialog text, the pending lookup item, the title text and the refresh flags
        // under the same keys that onSaveInstanceState writes. A restored pendingTrackItem also
        // forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackItem != null;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request starts. The result
        // will arrive at the receiver registered in onStart, and on a fresh start only the
        // expandable and refresh flags are computed.
        if(!Audio565234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565234_track_types,
                R.array.Audio565234_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is shown or being fetched, otherwise 86400000 ms
                // (24 hours). For example, a rotation during a lookup reloads with age 0.
                loadPlaylist(!showingTrackInfo && ! getTrackInfo ?
                    86400000L : 0L);
            } else {
                // Tracks that need no expansion are built here directly from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander
                    = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio565234/playlist_0";
                Playlist.PlaylistExpander tracks = playlistExpander.withResources(this,
                        R.array.Audio565234_track_files, R.array.Audio565234_track_titles,
                        R.array.Audio565234_track_descriptions, R.array.Audio565234_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.owner = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio565234_track_types,
                        R.array.Audio565234_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner is restored when an expansion was already running.
            if(Audio565234_PlaylistManager.isExpanding(this))
                showRefreshProgress();
       }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * DLG_TRACK_INFO inflates its layout once and keeps the view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. OK and cancel clear showingTrackInfo so the dialog
     * is not shown again after recreation. DLG_GETTING_TRACK_INFO is an indeterminate progress
     * dialog; cancelling it stops the running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                // Find the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // user canceled the dialog
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled. Removing the dialog makes the next
                        // request create and prepare it anew.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            // try to remove the cancellable dialog
                            removeDialog(DLG_GETTING_TRACK_INFO);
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
     * Inflates the base menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set. A refresh requested before the menu existed
     * is started here through refreshInProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // add our base menu (via inflater)
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the metadata lookup and the blink timer and drops the service reference. Bindings and
     * receivers are already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, because the expanded playlist replaces the adapter
     * data. Shuffle entries leave handled false, so they also reach the superclass, and repeat
     * entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                // analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                {
                    // Text to share: the now playing text if a track is loaded,
                    // else the current playlist item.
                    String nowPlayingText = "";
                    // A track loaded in the service takes priority. Its title is used unless it is
                    // the no_track placeholder, and a shareable URL is appended. Without a service
                    // track, the playlist's current item is described by buildNowPlayingText.
                    if (audioService != null && audioService.hasTrack()) {
                        String loadingText = audioService.getTrackTitle();
                        if (loadingText != null && loadingText.length() > 0
                                && !loadingText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to,
                                    loadingText);
                        }
                        // Append the link if it can be shared
                        AudioItem selected = audioService.getCurrentItem();
                        if (selected != null && selected.hasUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += selected.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    // With no text at all, the share falls back to the accent color's name.
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, AccentColors.getName(
                                this, accentColor));
                    }

                    // Do not restrict the text to a particular app.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // at this point, activity will be restarted, or a following activity
        // will start
        super.onPause();

        // The scroll position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For DLG_TRACK_INFO, binds the stored text and hides each section's heading, rule and text
     * when its value is empty. For DLG_GETTING_TRACK_INFO, starts the lookup for pendingTrackItem:
     * live streams query the server, assets are read through a file descriptor, and other items go
     * through FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Bind track title
                {
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // an empty line.
                        view.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                }

                // Bind artist info
                {
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                // Bind album title
                {
                    View heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View rule = trackInfoView.findViewById(R.id.album_line);
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                // Bind year
                {
                    View heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View rule = trackInfoView.findViewById(R.id.year_line);
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                // Bind SHOUTcast info
                {
                    View heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View rule = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                // Bind description info
                {
                    View heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View rule = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView view = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                final Runnable scrollTask = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scrollTask);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                String httpUri = audioItem.uri;
                if (audioItem.source.isLive()) {
                    // live stream, get metadata from the server
                    boolean newHtml = isNewHtml(httpUri);
                    if (!newHtml) {
                        // don't bother downloading, just show what we have
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    } else {
                        // go get latest from the server
                        pendingTrackItem = audioItem;
                        final OnlineMetadataTask.LookupCallback loader = new OnlineMetadataTask.LookupCallback() {
                            @Override
                            public final void onTrackInfo(TrackMetadata station) {
                                showTrackInfo(audioItem, station);
                            }
                            @Override
                            public final void onError(String html, int code) {
                                // Codes -3 and -1 record the URI as failed, so the next request
                                // for the same stream skips the server.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = audioItem.uri;
                                }
                            }
                        };
                        OnlineMetadataTask task = new OnlineMetadataTask(loader);
                        pendingTrackTask = task;
                        task.execute(new String[] {
                            httpUri
                        });
                    }
                } else {
                    // local or static resource, get metadata from file
                    pendingTrackItem = audioItem;
                    // The callback ignores the TrackInfo it receives and shows the item with
                    // TrackMetadata.empty(), so local tracks show title and description only.
                    final TrackInfoCallback loader = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo metadata) {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(loader);
                        pendingTrackTask = task;
                        try {
                            String filename = audioItem.uri;
                            // Asset names are relative to the playlist folder. Folder "audio" and
                            // URI "a.mp3" open "audio/a.mp3", and a null or empty folder leaves
                            // the name unchanged.
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null
                                    && !"".equals(directory)) {
                                filename = directory + "/" + filename;
                            }
                            AssetFileDescriptor fileDescriptor = this
                                    .getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] {
                                fileDescriptor
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            // try to update the cancellable dialog
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        String message = getString(
                                                R.string.track_has_no_metadata,
                                                audioItem.title);
                                        Toast.makeText(Audio565234.this, message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(loader);
                        pendingTrackTask = task;
                        task.execute(new String[] {
                            httpUri
                        });
                    }
                }
            } else {
                // no track item!
                // try to remove the cancellable dialog
                if (handler != null) {
                    // No pending item, for example after recreation without one, so the progress
                    // dialog is removed at once.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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

    /**
     * Request codes 1, 2 and 3 become RingtoneManager types 1, 2 and 4 for setAsSound. The pending
     * markers are reset on every result, granted or denied, and also for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        int track;
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setAsSound(track, 1);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setAsSound(track, 2);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    setAsSound(track, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning to an expandable playlist reloads it according to the manager status: EXPANDED
     * expands again from resources, and SAVED loads the saved file with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio565234_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is read from the live dialog view only
     * while the dialog is shown; otherwise the last known offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll location from track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollPos = scrollView.getScrollY();
                trackInfoScrollY = scrollPos;
                state.putInt("TrackInfoScrollY", scrollPos);
            }
        }

        // save metadata contents
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // save progress state
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is done or pending, binds the cache
     * service, and registers the three local receivers. Each receiver is created only when its
     * field is null, and onStop unregisters and nulls it, so repeated starts do not register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the time between bindService and onServiceConnected, so a quick
        // second onStart does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.rauf_raik.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One preferences file named "com.selratia.rauf_raik.AudioActivity" holds the shuffle and repeat
     * modes. The list position uses the per-activity getPreferences file instead.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.selratia.rauf_raik.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String defMode = Playlist.RepeatMode.OFF.name();
            String modeStr = preferences.getString("REPEAT_MODE", defMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same valueOf rule for
     * unknown names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeStr = preferences.getString("PLAYLIST_MODE", defMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache reconciliation, unbinds both services, unregisters the receivers and drops
     * view references that onStart and refreshPlaybackUi look up again.
     */
    @Override
    public void onStop() {
        // at this point, we may either be in the process of exiting (user
        // pressed Back or Home), or Activity is about to be shut down to conserve resources
        super.onStop();

        if (playlistExpandable &&
                !Audio565234_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is included because bindService was already called even when
        // onServiceConnected has not arrived, and that binding must still be released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor,
            int toolbarThemeColor) {
        // -1 means no swatch, so the control strip background is left as is. The theme color is
        // applied in either case.
        if (primarySwatchColor != -1) {
            swatchColor = primarySwatchColor;
            LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);
            if (controlStrip != null) {
                controlStrip.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(toolbarThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starting values for the control tints, used until applyThemeColors sets them.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    private boolean blinkVisible = false;

    /**
     * Each tick toggles the current-time label between visible and invisible. The timer is started
     * when playback pauses and stopped by stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio565234.this.timeCurrentView != null) {
                Audio565234.this.timeCurrentView
                        .setVisibility(Audio565234.this.blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                Audio565234.this.blinkVisible = !Audio565234.this.blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service does not play this playlist, everything resets to 0:00 and the no_track text.
     * Otherwise the bar spans the track duration, a position or duration of -1 shows as 0:00, and
     * progressUpdater is scheduled one second ahead while playing.
     */
    private void refreshPlaybackUi() {
        // update seekbar, buttons
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeStr = "0:00";
                setCurrentTimeText(timeStr);
                setTotalTimeText(timeStr);
                statusText = getString(R.string.no_track);
                if (trackTitleView == null) {
                    trackTitleView = (TextView) findViewById(R.id.track_title);
                }
                if (trackTitleView != null) {
                    trackTitleView.setText(statusText);
                }
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title is shown yet or the placeholder
                    // is showing, so a title set from a NOW_PLAYING_TEXT broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String loadingText = audioService.getTrackTitle();
                        setTrackTitle(loadingText);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        String timeStr = TimeFormatter.format(pos);
                        setTotalTimeText(timeStr);
                    } else {
                        String timeStr = "0:00";
                        setTotalTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist. Progress
                // values go straight to seekTo, since the bar's range came from getDuration.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, 
                            int posInSecs, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // jump to position
                                audioService.seekTo(posInSecs);
                            }
                            String timeStr = TimeFormatter
                                    .format(posInSecs);
                            setCurrentTimeText(timeStr);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback runs and the
     * service plays this playlist, so playing another playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enabled = playing && isPlayingPlaylist();

        // Play button looks like: >
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button looks like: ||
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (enabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last failed one, and false for null.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A cache entry counts only when the cache service is bound and the file at its item path
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Before that the permission granted at install
     * is enough.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
     * without a radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands the track at a position to SetRingtoneService as the given RingtoneManager type,
     * together with the playlist folder. It refuses with a toast when external storage is not
     * mounted, there is no playlist or item, the track is a live stream, or a ringtone is asked
     * for on a device without telephony. The service's result is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int destination) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(destination)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && destination ==
                            RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent soundIntent = new Intent(this,
                            SetRingtoneService.class);
                        soundIntent.putExtra(
                                "com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        soundIntent.putExtra(
                                "com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        soundIntent.putExtra(
                                "com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", destination);
                        startService(soundIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(destination)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        int soundTypeNameId;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(which));
        }
        return getString(soundTypeNameId);
    }

    // Hands the reloaded playlist to the service, keeping the current track
    // position when the service is playing the same playlist.
    private void updateServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // When the service's list is this playlist, only the playback state is carried
                // over. For another list that isSamePlaylist, the playing track is mapped onto the
                // new list. A different playlist is left in the service untouched.
                Playlist.reset();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // try to map current track to the updated playlist
                    int position = oldList.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameItem(oldList
                            .getItem(position), audioService.getCurrentItem())) {
                        // find the updated item
                        AudioItem selected = audioService.getCurrentItem();
                        if (selected != null) {
                            position = newList.indexOf(selected);
                            if (position == -1) {
                                // try to match URIs instead
                                position = newList.indexOfUri(selected.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        // make sure new list points to playing track
                        newList.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so rows keep showing the
                // playing or paused marker.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs off the main thread and reconciles cache records with the files on disk and with what
     * the service plays. It returns whether any record changed, and onPostExecute then redraws the
     * list. The activity field must be set before execute, which syncCache does. The loops check
     * isCancelled on each item so onStop can end them early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio565234 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist audioList = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (audioList != null && cache != null) {
                // Are cached files available?
                boolean cacheReady = NetworkState.isCacheAllowed();

                // Are we allowed to download?
                boolean canDownload = NetworkState.isAutoDownloadAllowed();

                AudioService service = activity.audioService;
                if (service != null) {
                    // What is the current track (might not be playing the
                    // playlist)?
                    boolean playingPlaylist = audioList.isSamePlaylist(service
                            .getPlaylist());
                    // While the service plays another playlist, curTrack is AudioItem.empty(), and
                    // the status update at the end also requires playingPlaylist.
                    AudioItem curTrack = playingPlaylist ? service.getCurrentItem()
                            : AudioItem.empty();
                    int count = audioList.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioList.getItem(i);
                        if (item != null) {
                            String internalUri = item.uri;
                            boolean isCurrent = item
                                    .matches(curTrack);
                            // Fix cache state...
                            if (cache.hasItem(internalUri)) {
                                CacheItem cacheItem = cache
                                        .getCacheItem(internalUri);
                                // A pinned entry whose file is gone, or whose cache is not
                                // allowed, loses its pin. A DOWNLOADED entry is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    // External file available?
                                    boolean foundExternal = cacheReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!foundExternal) {
                                        cache.setItemFlag(
                                                internalUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // External file available?
                                    boolean foundExternal = cacheReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (foundExternal) {
                                        cache.setItemFlag(
                                                internalUri, true);
                                    } else {
                                        cache.setItemStatus(
                                                internalUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued item allowed?
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item resumes downloading when auto-download is allowed
                                // and the item can be downloaded and is not live.
                                if (canDownload
                                        && status == CacheItem.CacheState.QUEUED) {
                                    // resume download
                                    if (item.isDownloadable()
                                            && !item.source
                                                    .isLive()) {
                                        cache.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on an item that is not
                                    // the service's current track of this playlist is corrected to
                                    // STOPPED.
                                    boolean curPlaying = isCurrent
                                            && playingPlaylist;
                                    if (!curPlaying) {
                                        // make sure current item
                                        // is
                                        // flagged correctly
                                        cache
                                                .setItemStatus(
                                                        internalUri,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update flag on currently playing item
                            if (playingPlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache
                                                .setItemStatus(
                                                        internalUri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache
                                                .setItemStatus(
                                                        internalUri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cache
                                            .setItemStatus(internalUri,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and playback statuses are
                    // left as they are.
                    int count = audioList.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audioList.getItem(i);
                        if (item != null) {
                            String internalUri = item.uri;
                            if (cache.hasItem(internalUri)) {
                                CacheItem cacheItem = cache
                                        .getCacheItem(internalUri);
                                if (cacheItem.pinned) {
                                    // External file available?
                                    boolean foundExternal = cacheReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!foundExternal) {
                                        cache.setItemFlag(
                                                internalUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // External file available?
                                    boolean foundExternal = cacheReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (foundExternal) {
                                        cache.setItemFlag(
                                                internalUri, true);
                                    } else {
                                        cache.setItemStatus(
                                                internalUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for a finished, uncancelled run that
         * changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

            } else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * After stopping, the label is forced visible so a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated along with the view so saved state and the placeholder checks see the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * while the service plays. It stops rescheduling once playback stops or the seek bar reference
     * is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int realPos = audioService.getPosition();
                    if (realPos != -1) {
                        seekBar.setProgress(realPos);
                        String timeStr = TimeFormatter
                                .format(realPos);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(realPos);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the controls from AudioService broadcasts, and ignores them whenever the service
     * does not play this playlist. After any state change the list is redrawn so row markers
     * follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                // Audio player state changed (Stopped/Preparing/Playing/Paused)
                String stateName = intent
                        .getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // position to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String loadingText = audioService.getTrackTitle();
                            setTrackTitle(loadingText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String startTimeStr = "0:00";
                        setCurrentTimeText(startTimeStr);
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a shown title to an empty string but keeps the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio player playback position changed
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    String timeStr = TimeFormatter.format(pos);
                    setCurrentTimeText(timeStr);
                }
            } else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track info available?
                String loadingText = intent
                        .getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A text arriving while stopped clears a
                // shown title instead, the same rule the Stopped state follows.
                if (loadingText == null || loadingText.length() == 0) {
                    loadingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        loadingText = "";
                    }
                }
                setTrackTitle(loadingText);
            } else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                String errMsg = intent
                        .getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the stored modes, pass it to the service, rebind the adapter and indicators, and give
     * it to the service when it was on this playlist. LOADED also saves the list and refreshes the
     * controls. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so the comparison uses the old
                // list. A service without a playlist also counts.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                 .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio565234_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The saved file is rewritten so it carries the modes just applied.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                 .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio565234_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                hideRefreshProgress();
            } else if ("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selratia.rauf_raik.Audio565234.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStatus = intent
                .getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if (errStatus != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

    }

    /**
     * With no menu item yet, refreshInProgress stays true and onCreateOptionsMenu starts the
     * animation later. With the item present, the action view expands now and the flag becomes
     * false.
     */
    private void showRefreshProgress() {
        boolean delayStartAnimation = refreshMenuItem == null;
        if (!delayStartAnimation) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = delayStartAnimation;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist is handed over through the static setLoadedPlaylist before startService, so the save
     * service finds it.
     */
    private void savePlaylist() {
        // save current playlist asynchronously
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565234.PlaylistManager.action.SAVE", null,
                this, Audio565234_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565234_playlist.json");
        // The static hand-over slot is overwritten with the current playlist, replacing any
        // playlist placed there earlier.
        Audio565234_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition in the activity's own
     * preferences file, or to row 0 when none is stored. refreshAdapter calls it after each
     * adapter change.
     */
    private void restoreListPosition() {
        // restore position in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 for RecyclerView.NO_POSITION, together with the
     * playlist's playback state and current track. Nothing is stored before the layout manager
     * exists.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (playlistLayoutManager != null) {
            listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the cache records of this playlist once both the playlist and the cache service are
     * there.
     */
    private void syncCache() {
        // At most one reconciliation runs at a time. A task that is pending or running is left
        // alone, and a new one starts only after the previous one has finished.
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and later only
     * swaps its playlist. It then restores the scroll position, reconciles the cache and runs a
     * deferred auto-play when the service is available.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565234));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // newList is true when the service holds this same playlist. Auto-play starts when
                // the service is stopped, or when it is paused on a different playlist. Paused on
                // this playlist, the request is dropped without playing, and the marker is cleared
                // in every case.
                boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playNow = audioService.isStopped();
                if (!playNow && audioService.isPaused() && !newList) {
                    playNow = true;
                }
                if (playNow) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playNow = audioService.isStopped();
                if (!playNow && audioService.isPaused() && !newList) {
                    playNow = true;
                }
                if (playNow) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

}
