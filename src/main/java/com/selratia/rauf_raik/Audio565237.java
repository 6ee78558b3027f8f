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
 * Activity that plays the tracks of an audio playlist.
 */
public class Audio565237 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starting value for the five ringtone, notification, alarm, share-menu and share-action flags
     * below.
     */
    private static boolean defaultEnabled = true;

    /**
     * Lowercasing "Audio" gives "audio", so the result is always "audio_event"; callers invoke it
     * after play actions and discard the value.
     */
    private static String buildEventName() {

        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * True only when the storage state equals MEDIA_MOUNTED; any other state, including the
     * separate read-only mounted state, yields false, and setTrackAsSound then refuses with a
     * toast.
     */
    private static boolean isExternalStorageMounted() {

        String state = null;

        state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Dialogs

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the info dialog or the "getting info"
     * progress dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Protected Methods

    @Override
    protected String getActivityTitleForAnalytics() {

        // The same title string resource is used for the toolbar in onCreate.
        return (getString(R.string.Audio565237_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return ("Audio");
    }

    @Override
    protected boolean isDetailActivity() {

        return (false);
    }

    @Override
    protected boolean isParentReachable() {

        // The answer comes from the shared static checker, which is given this activity and the
        // "material" key.
        return (parentChecker.check(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {

        return (true);
    }

    // AndromoActivity Overrides

    @Override
    protected boolean getHandleCustomWindowColor() {

        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from a string array resource rather than being coded
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Fields

    private boolean                               serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once
     * onServiceConnected runs; onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also undone.
     */
    private boolean                               serviceBinding = false;

    /**
     * Tint for the play, pause, previous and next buttons, the title and both time texts, and for
     * an active shuffle or repeat indicator; applyThemeColors replaces this starting value.
     */
    private int                                   activeColor = -536870913;
    /**
     * Tint for an inactive shuffle or repeat indicator; applyThemeColors derives it from
     * activeColor through the toolbar theme's tinted colour.
     */
    private int                                   inactiveColor = -536870913;

    /**
     * Set in onCreate; playTrackAt, onClick, refreshPlaybackUi and the receivers call
     * recyclerView.getAdapter() directly, so they rely on onCreate having run first.
     */
    protected RecyclerView                        recyclerView;

    /**
     * Used to save and restore the first fully visible row under the "listIndex" key of the
     * activity's own preferences.
     */
    protected LinearLayoutManager                 layoutManager;

    /**
     * Replaced in each onStart with the value read from PodcastPreferences.
     */
    private PlayerType                            playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows; null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, which is why most methods test
     * it for null first.
     */
    private Playlist                              playlist;

    /**
     * The refresh menu item; set only when onCreateOptionsMenu keeps that item, so
     * startRefreshProgress falls back to setting startProgressWhenReady while it is null.
     */
    private MenuItem                              refreshItem;

    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * toast instead of building another one.
     */
    private Toast                                 toast = null;

    /**
     * Assigned in onServiceConnected from the binder and set to null in onDestroy;
     * onServiceDisconnected clears only serviceBound, so the last reference is kept until then.
     */
    private AudioService                          audioService;

    private ServiceConnection                     playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; the steps below test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Refreshed first so the seek bar, time texts and buttons match the service before the
            // playlist is reconciled.
            refreshPlaybackUi();

            // When the service is paused on this screen's playlist, the current time text starts
            // blinking right away rather than waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {

                    blinker.start();
                }
            }

            // Reconciles this screen's playlist with the service's; skipped until a playlist
            // exists, in which case the PlaylistManagerReceiver path does the handover later.
            if (playlist != null && audioService != null) {

                Playlist audioService_playlist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this screen's playlist,
                // positioned at start index 0 with auto play off, so binding alone never starts
                // playback.
                if (audioService_playlist == null || audioService_playlist.size() == 0) {

                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }
                else {
                    // The audio service already has a playlist.

                    if (playlist.isSamePlaylist(audioService_playlist)) {

                        // Adopting the service's own instance means this screen and the service
                        // share one Playlist object, so the current index and playback state the
                        // adapter shows are the ones the service advances.
                        playlist = audioService_playlist;

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared instance too, or the rows would
                        // keep reading the replaced playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(audioService_playlist);
                        }
                    }
                }

                // An explicit track from the "AutoPlayTrack" extra wins over pendingAutoPlay, and
                // each is consumed once: an intent with AutoPlayTrack 3 plays index 3, then
                // autoPlayTrack becomes -1 so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {

                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;

                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {

                    playTrackAt(0);

                    pendingAutoPlay = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the values stored in preferences, so the
            // indicators show the persisted modes even when the service's playlist holds others.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Audio565237.this.updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();

            Audio565237.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach it and must tolerate a service that has gone.
            serviceBound = false;
        }
    };

    /**
     * When true, index 0 is played once the service connects or the playlist view refreshes;
     * onCreate sets it to false.
     */
    private boolean                               pendingAutoPlay;

    /**
     * -1 means no track was requested; onCreate fills it from the launching intent's
     * "AutoPlayTrack" extra.
     */
    private int                                   autoPlayTrack = -1;

    private boolean                               retaining;

    private int                                   lastRotation = -1;

    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean                               startProgressWhenReady;

    /**
     * At most one reconciliation task runs: syncCache starts a new one only when this is null or
     * finished, and onStop cancels and clears it.
     */
    private CacheUpdateTask                       cacheTask;

    /**
     * Posts work to the main application thread.
     */
    private final Handler                         handler = new Handler();

    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
     * is loaded or expanded through the playlist manager and saved on stop, otherwise it is built
     * directly in onCreate.
     */
    private boolean                               playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists and saved across recreation.
     */
    private boolean                               needRefreshAction;

    /**
     * True while the track info dialog should be showing; OK and cancel clear it, onPrepareDialog
     * fills the dialog only while it is true, and it is saved in the instance state.
     */
    boolean                                       showingTrackInfo;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; a dialog
     * built again after removeDialog gets a fresh view.
     */
    private View                                  trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view, saved on recreation and restored after the
     * description is set; showTrackInfo resets it to 0 for a new track.
     */
    int                                           trackInfoScrollY;

    /**
     * These six texts feed onPrepareDialog: an empty or null title falls back to the no-title
     * string, while an empty or null artist, album, year, trackShoutcast or description hides that
     * section's heading, line and text; all six are saved and restored.
     */
    String                                        trackTitle;

    String                                        trackAlbum;

    String                                        trackArtist;

    String                                        trackYear;

    String                                        trackShoutcast;

    String                                        trackDescription;

    /**
     * The item whose info is being fetched; set when Track info is chosen, used by onPrepareDialog
     * to start the lookup, and cleared by showTrackInfo, a cancelled progress dialog, an asset
     * open failure or onDestroy; saved as a parcelable.
     */
    AudioItem                                     pendingItem;

    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask                                 pendingTask;

    /**
     * Compared with a live item's uri by isNewHtml; volatile so a value written on another thread
     * is seen by the main thread. Saved under the "LastBad7Html" key.
     */
    volatile String                               lastBadHtml;

    /**
     * Each of these flags gates one context menu entry or the share action, both when the menu is
     * built and again when its item is selected.
     */
    private boolean                               ringtoneMenuEnabled = defaultEnabled;

    private boolean                               notificationMenuEnabled = defaultEnabled;

    private boolean                               alarmMenuEnabled = defaultEnabled;

    private boolean                               shareMenuEnabled = defaultEnabled;

    private boolean                               shareActionEnabled = defaultEnabled;

    /**
     * Flipped on each blink tick so the current time text alternates between visible and
     * invisible.
     */
    private boolean                               timeBlinkVisible = false;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none; it
     * outlives the permission dialog and the system settings screen so the choice can be completed
     * afterwards.
     */
    private int                                   pendingPermissionCode = -1;

    /**
     * Playlist position that goes with pendingPermissionCode; -1 when nothing is pending.
     */
    private int                                   pendingTrackIndex = -1;

    /**
     * Set when the cache service connects and cleared in onStop; when it is null, download and
     * delete requests go out as startService intents instead of direct calls.
     */
    private AudioCacheService                     cacheService;

    /**
     * cacheBound is set in onServiceConnected and cacheBinding when bindService is called; onStop
     * unbinds when either is true.
     */
    private boolean                               cacheBound;

    private boolean                               cacheBinding;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver                  audioServiceReceiver;

    private SetRingtoneReceiver                   ringtoneReceiver;

    private PlaylistManagerReceiver               playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers and onStop unregisters receivers through it.
     */
    private LocalBroadcastManager                 localBroadcast;

    /**
     * Background colour given to the music controls bar when the toolbar swatch is ready.
     */
    private int                                   swatchColor;

    /**
     * -1 means unset; onCreate replaces it with the default accent, whose name fills the share
     * text when no track text can be built.
     */
    int                                           accentColor = -1;

    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing; other code
     * compares it with the no_track string to decide whether to overwrite it, and it is saved
     * across recreation.
     */
    private String                                statusText;

    /**
     * The title, time and seek bar views are looked up lazily; titleView and seekBar are cleared
     * in onStop, and playTrackAt clears titleView, so the next write looks the view up again.
     */
    private TextView                              titleView;

    private TextView                              currentTimeView;

    private TextView                              totalTimeView;

    private SeekBar                               seekBar;

    private ImageButton                           playButton;

    private ImageButton                           pauseButton;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi                         pendingLoader;

    /**
     * Timer used to make the current time text blink when paused.
     */
    private BlinkTimer                            blinker = new BlinkTimer(new Runnable() {

        /**
         * Tell the handler what to do when the timer ticks.
         */
        @Override
        public final void run() {

            // Each tick applies the opposite of the last state: starting from false, the first
            // tick hides the text, the second shows it, and so on until stopTimeBlink makes it
            // visible again.
            if (currentTimeView != null) {

                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Bound in onStart and unbound in onStop; connecting selects the shared cache file and starts
     * a cache reconciliation.
     */
    private ServiceConnection                     cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The shared "audio_cache.dat" is selected before mergeAndDeleteCache is given this
            // screen's own cache file name.
            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio565237_cache.dat");

            // Called here because the cache service is now available; if the playlist is still
            // null nothing starts, and refreshPlaylistView calls syncCache again once the playlist
            // arrives.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheBound = false;

            pendingLoader = null;
        }
    };

    /**
     * Runs on the seek bar's message queue and reposts itself every 1000 ms only while the service
     * is playing, so it stops by itself after a pause or stop and is started again by
     * refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null && seekBar != null) {

                int seekPosition = audioService.getPosition();

                // A position of -1 means the service has none; the time text then shows "0:00"
                // instead of a formatted -1.
                if (seekPosition != -1) {

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: a non-empty title gets a bracketed list of album, artist
     * and year, then the uri when the item has a URL; with no title only the uri is used. The
     * result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {

        // Stays empty for a null item or when both title and uri are empty, and is still passed
        // through listening_to.
        String title = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = item.title;

                // The bracket is added only when at least one of album, artist and year is
                // non-empty; title "Song", album "A", no artist and year "1999" give "Song (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {

                    title += " ";

                    title += "(";

                    // The nested branches join the present parts with ", " in the order album,
                    // artist, year, so no separator appears at either end.
                    if (hasAlbum) {

                        title += album;

                        if (hasArtist) {

                            title += ", ";
                            title += artist;

                            if (hasYear) {

                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear) {

                            title += ", ";
                            title += year;
                        }
                    }
                    else {

                        if (hasArtist) {

                            title += artist;

                            if (hasYear) {

                                title += ", ";
                                title += year;
                            }
                        }
                        else {

                            if (hasYear) {

                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Now append the track's URL if known.

                if (item.hasUrl()) {

                    // A space separates the uri from any text before it.
                    if (title.length() > 0) {

                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else {

                // Without a title the uri alone is the text; empty or null uri leaves the text
                // empty.
                if (item.uri != null && item.uri.length() > 0) {

                    title = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, title));
    }

    /**
     * Remembers the code and position first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermissionThenSet(int code, int position) {

        pendingPermissionCode = code;

        pendingTrackIndex = position;

        // Without the storage permission, the user is either shown the rationale dialog first or
        // asked directly; the code doubles as the request code, so onRequestPermissionsResult can
        // map 1, 2 or 3 back to a sound type.
        if (ContextCompat.checkSelfPermission(Audio565237.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio565237.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK starts the real request; Cancel, any other button or
                // backing out clears the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {

                        switch (whichButton) {

                        case DialogInterface.BUTTON_POSITIVE:

                            // pendingPermissionCode still equals the code passed in, since it was
                            // stored above before the dialog opened.
                            ActivityCompat.requestPermissions(Audio565237.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermissionCode);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            pendingPermissionCode = -1;

                            pendingTrackIndex = -1;

                            break;

                        default:

                            pendingPermissionCode = -1;

                            pendingTrackIndex = -1;

                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;

                        pendingTrackIndex = -1;
                    }
                });
            }
            else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio565237.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, code);
            }
        }
        else {
            // The Write External Storage permission has already been granted. We can now do what the user wants.

            switch (code) {

            // Permission already held: the sound is set at once and the pending values are cleared
            // below, as onRequestPermissionsResult would otherwise do.
            case 1:

                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:

                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:

                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);

                break;

            default:

                break;
            }

            pendingPermissionCode = -1;

            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.selratia.rauf_raik.Audio565237.PlaylistManager.action.LOAD", null, this, Audio565237_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565237_playlist.json");

        // onCreate passes 0 while track info is pending and 86400000 otherwise; onRestart also
        // passes 86400000, which is 24 hours in milliseconds.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Called with the result of a metadata lookup; clears the pending task and item right away,
     * then does all view and dialog work in a runnable posted to the main thread through handler.
     */
    void showTrackInfo(AudioItem item, TrackMetadata info) {

        pendingTask = null;

        pendingItem = null;

        // Post a runnable to the handler to be executed on the main application thread.

        if (handler != null) {

            final AudioItem item2 = item;
            final TrackMetadata info2 = info;

            // Posting moves the dialog work onto the thread that created handler, whichever thread
            // delivers the result.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is discarded, not merely dismissed, so the next
                    // showDialog for it builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as "no metadata" and takes the plain-title branch.
                    if (info2 != null && info2 != TrackMetadata.empty()) {

                        String crln = System.getProperty("line.separator");

                        trackTitle = item2.title;

                        // A non-empty song title is appended after a blank line: item title
                        // "Radio" with song "Tune" gives "Radio", two separators, then "Tune".
                        if (info2.getSongTitle().length() > 0) {

                            trackTitle += crln + crln;

                            String description = info2.getSongTitle();

                            trackTitle += description;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        trackShoutcast = getString(info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crln +
                                getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + crln +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners) + crln +
                                getString(R.string.metadata_max_listeners, info2.maxListeners) + crln +
                                getString(R.string.metadata_bitrate, info2.bitrate);
                    }
                    else {

                        trackTitle = item2.title;

                        trackShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so the info dialog hides
                    // those three sections for results from this method.
                    trackArtist = "";

                    trackAlbum = "";

                    trackYear = "";

                    trackDescription = item2.description;

                    // A new track's description starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog reuses the managed dialog, and onPrepareDialog fills its views
                    // from the fields just set because showingTrackInfo is now true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Looks the indicator up each call and does nothing if the layout lacks it; SEQUENTIAL resets
     * the icon and uses inactiveColor, SHUFFLE keeps the icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            int focusedColor = 0;

            switch (shuffleMode) {

            case SEQUENTIAL:

                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                focusedColor = inactiveColor;

                break;

            case SHUFFLE:

                focusedColor = activeColor;

                break;

            // Any other mode sets the icon and inactive tint itself and returns before the shared
            // tint step at the end.
            default:

                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                return;
            }

            shuffleIndicator.setColorFilter(focusedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL just sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {

            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {

            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                boolean alike = false;

                if (playlist != null) {

                    alike = audioPlaylist.isIdentical(playlist);
                }

                // When isIdentical reports the service's playlist as identical to this screen's,
                // the shuffle done above is not repeated on it.
                if (!alike) {

                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                // The enum name is stored, for example "SHUFFLE", so loadShuffleMode can read it
                // back with valueOf; commit writes synchronously.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());

                ed.commit();
            }
        }

        // The options menu passes null and gets no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    /**
     * Picks the icon per mode: OFF uses the plain repeat icon with inactiveColor, ONE_TRACK the
     * repeat-one icon with activeColor, ALL_TRACKS the plain icon with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            int focusedColor = 0;

            switch (repeatMode) {

            case OFF:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                focusedColor = inactiveColor;

                break;

            case ONE_TRACK:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                focusedColor = activeColor;

                break;

            case ALL_TRACKS:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));

                focusedColor = activeColor;

                break;

            // Any other mode sets the icon and inactive tint itself and returns before the shared
            // tint step.
            default:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                return;
            }

            // Each handled case ends here with the colour it chose, using SRC_IN so only the
            // icon's shape is coloured.
            repeatIndicator.setColorFilter(focusedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the playlist, then the indicator is updated and the name is
     * stored under "REPEAT_MODE", for example "ONE_TRACK", for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update the audio service:

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist:

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                ed.putString("REPEAT_MODE", repeatMode.name());

                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {

            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton; Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(Audio565237.this).setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this screen's playlist, so playing=true with another playlist loaded still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingCurrentPlaylist = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setVisibility(playingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setVisibility(!playingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String html) {

        boolean result = false;

        if (html != null && !html.equals(lastBadHtml)) {

            result = true;
        }

        return (result);
    }

    /**
     * Modifying system settings needs a grant made on a system screen, so after confirmation the
     * user is sent there and onActivityResult, keyed on request 50, resumes the flow.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {

        // Writing settings is a special permission that is granted on a system settings screen.

        pendingPermissionCode = code;

        // Stored before the dialog so onActivityResult can continue with the same sound type and
        // track.
        pendingTrackIndex = position;

        final String prompt = getString(R.string.write_settings_permission_request);

        showConfirmDialog(prompt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {

                switch (whichButton) {

                case DialogInterface.BUTTON_POSITIVE:

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package URI opens the settings page for this app directly.
                    intent.setData(Uri.parse("package:com.selratia.rauf_raik"));

                    startActivityForResult(intent, 50);

                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    // Cancelling here forgets the pending choice, so returning from elsewhere does
                    // not set a sound.
                    pendingPermissionCode = -1;

                    pendingTrackIndex = -1;

                    break;

                default:

                    pendingPermissionCode = -1;

                    pendingTrackIndex = -1;

                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionCode = -1;

                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Copies the service's current track into the given playlist and hands that playlist to the service.
     * @param newPlaylist The playlist that was just loaded or expanded.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {

        // Does nothing without a service or playlist; otherwise hands newPlaylist to the service,
        // first carrying over the service's current position and playback state when the service
        // already holds a related playlist.
        if (audioService != null && newPlaylist != null) {

            Playlist audioService_playlist = audioService.getPlaylist();

            if (audioService_playlist != null) {

                Playlist.reset();

                // The receivers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one; when they match, no index is copied, only the
                // playback state.
                if (!audioService_playlist.matches(playlist)) {

                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!audioService_playlist.isSamePlaylist(newPlaylist)) {

                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched for in newPlaylist, first as an
                    // item and then by uri, giving -1 if absent.
                    int index = audioService_playlist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameItem(audioService_playlist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {

                            index = newPlaylist.indexOf(current);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {

                            index = -1;
                        }
                    }

                    // Only an index valid for newPlaylist is applied, so -1 or a position beyond
                    // its end leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so rows show playing or paused correctly in the new
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            // startIndex is reset after each handover, as in the other places that set the
            // service's playlist.
            audioService.setPlaylist(newPlaylist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {

        // Lazy creation of toast:

        if (text != null && text.length() > 0) {

            if (toast == null) {

                // The toast is made with empty text once and its text replaced on each call.
                toast = Toast.makeText(Audio565237.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(text);

                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no colour was given: the accent is then taken from the toolbar theme,
     * and if the theme has no toolbar attribute activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {

            int toolbarThemeAttr = ThemeAttrs.resolveAttr(Audio565237.this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {

                int styleResId = ThemeAttrs.resolveTheme(Audio565237.this, toolbarThemeAttr);

                activeColor = ThemeAttrs.getAccentColor(styleResId);
            }
        }
        else {

            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's tinted variant
        // when a toolbar theme exists.
        inactiveColor = activeColor;

        // Force the shuffle and repeat buttons to use the color applicable to the toolbar theme.

        int toolbarThemeAttr = ThemeAttrs.resolveAttr(Audio565237.this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {

            int styleResId = ThemeAttrs.resolveTheme(Audio565237.this, toolbarThemeAttr);

            inactiveColor = ThemeAttrs.getTintedColor(styleResId, activeColor);
        }

        // Every lookup below is null-checked, so layouts without some of these controls are
        // tolerated.
        ImageView play_button = (ImageView)findViewById(R.id.play);

        if (play_button != null) {

            play_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button = (ImageView)findViewById(R.id.pause);

        if (pause_button != null) {

            pause_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {

            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setTextColor(activeColor);
        }

        ImageView prev_button = (ImageView)findViewById(R.id.prev);

        if (prev_button != null) {

            prev_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next_button = (ImageView)findViewById(R.id.next);

        if (next_button != null) {

            next_button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_button = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle_button != null) {

            shuffle_button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat_button = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat_button != null) {

            repeat_button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {

            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not a live stream and, for ringtones, that the device has a phone; only then does
     * SetRingtoneService get the item, folder and sound type. Each refusal shows a toast and
     * returns.
     */
    private void setTrackAsSound(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {

                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.source.isLive()) {
                        // Can't use a live Internet connection for a sound.

                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));

                        Toast.makeText(Audio565237.this, message, Toast.LENGTH_LONG).show();

                        return;
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Device has no phone, so a ringtone is of no use.

                        Toast.makeText(Audio565237.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }
                    else {

                        // The work is done by SetRingtoneService; this screen only listens for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(Audio565237.this, SetRingtoneService.class);

                        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);

                        // The playlist folder goes with the item, as the asset path in
                        // onPrepareDialog is also built from the folder and the item uri.
                        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {

                    Toast.makeText(Audio565237.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {

                Toast.makeText(Audio565237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            // getSoundTypeLabel names the requested type in the message, such as the alarm sound
            // label for TYPE_ALARM.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));

            Toast.makeText(Audio565237.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {

            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row: moves this screen's playlist to the position, hands the playlist to the service
     * and sends the service its play action with the track index, then binds or refreshes the UI.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not the playlist; with no adapter yet, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {

            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {

            // Without a bound service nothing happens, although the playlist's current index has
            // already moved.
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                // The play action string comes from the service, and the intent targets the
                // service's runtime class.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio565237.this, audioService.getClass());

                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);

                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // Binding first when unbound lets onServiceConnected refresh the UI; when already
                // bound the UI is refreshed at once.
                if (!serviceBound) {

                    serviceBinding = true;

                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {

                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {

            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the label of a sound associated with a given type identifier.
     * @param soundType A sound type identifier.
     * @return A sound type label.
     */
    private String getSoundTypeLabel(int soundType) {

        // Only the three RingtoneManager types have labels; setTrackAsSound passes only those.
        int labelId = 0;

        switch (soundType) {

        case RingtoneManager.TYPE_NOTIFICATION:

            labelId = R.string.notification_sound;

            break;

        case RingtoneManager.TYPE_RINGTONE:

            labelId = R.string.ringtone;

            break;

        case RingtoneManager.TYPE_ALARM:

            labelId = R.string.alarm_sound;

            break;

        default:

            // Any other type throws IllegalArgumentException naming the value, for example
            // "Invalid type: 7".
            throw (new IllegalArgumentException("Invalid type: " + String.valueOf(soundType)));
        }

        return (getString(labelId));
    }

    /**
     * Updates the track title text view.
     * @param name A track title or status text.
     */
    private void setTrackTitle(String name) {

        // Recorded before the view lookup so the text survives in statusText and the saved state
        // even when the view is absent.
        statusText = name;

        if (titleView == null) {

            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {

            titleView.setText(name);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {

        // Expansion runs in the playlist manager service; the result comes back as a
        // PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING, both of which stop the
        // refresh progress started below.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio565237_PlaylistManager.class);

        // Create a playlist.

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Same id as the playlist onCreate builds directly from resources.
        builder.id = "Audio565237/playlist_2";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // The shell carries the current shuffle and repeat modes, which come from preferences
        // first.
        builder.shuffleMode = getShuffleMode();

        builder.repeatMode = getRepeatMode();

        builder.owner = getClass().getName();

        Playlist newPlaylist = builder.build();

        // The shell is registered with the manager before the intent is sent.
        Audio565237_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Tell the playlist manager how to create a playlist.

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID",            R.array.Audio565237_track_files);

        // The manager receives resource ids, not contents: the files, titles, descriptions and
        // track types arrays.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID",           R.array.Audio565237_track_titles);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",     R.array.Audio565237_track_descriptions);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID",      R.array.Audio565237_track_types);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME",                "Audio565237_playlist.json");

        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner in the refresh item, or defers it until the options menu exists.
        startRefreshProgress();
    }

    /**
     * Checks the cache records of this playlist once both the playlist and the cache service are
     * there.
     */
    private void syncCache() {

        // Starts only when both the playlist and the cache service exist and no task is pending or
        // running; a task still running makes this call a no-op.
        if (playlist != null && cacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {

            cacheTask = new CacheUpdateTask();

            // The task reads these fields on its background thread, so all of them are set before
            // execute.
            cacheTask.activity = this;

            cacheTask.playlist = playlist;

            cacheTask.cacheService = cacheService;

            cacheTask.audioService = audioService;

            cacheTask.execute();
        }
    }

    /**
     * Refreshes the current view to reflect the contents of the current playlist.
     */
    private void refreshPlaylistView() {

        // Gives the list an adapter for the current playlist, restores the saved scroll position,
        // starts cache reconciliation and then handles any requested auto play.
        if (recyclerView != null) {

            RecyclerView.Adapter a = recyclerView.getAdapter();

            // The first call creates the adapter, with this activity as context and as both track
            // listeners; later calls only swap its playlist.
            if (a == null) {

                // Specify the adapter:

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565237));
            }
            else {

                PlaylistAdapter adapter = (PlaylistAdapter)a;

                if (adapter != null) {

                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            syncCache();

            if (playlist != null) {

                if (audioService != null) {

                    if (autoPlayTrack >= 0) {

                        // Playback starts only when the service is stopped, or paused on a
                        // different playlist; a service already playing or paused on this playlist
                        // is left as it is, but autoPlayTrack is consumed either way.
                        boolean alike = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Playback starts only when nothing is playing, or when the service is
                        // paused on a different playlist. autoPlayTrack is consumed either way.
                        if (audioService.isStopped() || (audioService.isPaused() && !alike)) {

                            playTrackAt(autoPlayTrack);
                        }

                        autoPlayTrack = -1;
                    }
                    else if (pendingAutoPlay) {

                        // Caller of this activity wants an automatic playback.

                        boolean alike = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Same rule for pendingAutoPlay, which starts from the first track and is
                        // cleared below whether or not playback started.
                        if (audioService.isStopped() || (audioService.isPaused() && !alike)) {

                            playTrackAt(0);
                        }
                    }
                    else {

                        // With nothing requested, the method returns; pendingAutoPlay is already
                        // false on this path.
                        return;
                    }

                    pendingAutoPlay = false;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // OFF is the result when no source below supplies a mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        // Is there a mode persisted from a previous run of this app?

        Playlist.RepeatMode persistedRepeatMode = loadRepeatMode();

        // loadRepeatMode returns a mode whenever a preferences object exists, defaulting to OFF,
        // so the playlist and service fallbacks are reached only when the preferences object is
        // null.
        if (persistedRepeatMode != null) {

            repeatMode = persistedRepeatMode;
        }
        else {
            // No repeat mode is persisted. Has a playlist been created in this session?

            if (playlist != null) {

                repeatMode = playlist.repeatMode;
            }
            else {
                // Otherwise, if an audio service already exists, just use its repeat mode.

                if (audioService != null) {

                    repeatMode = audioService.getRepeatMode();
                }
            }
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // SEQUENTIAL is the result when no source below supplies a mode.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Is there a mode persisted from a previous run of this app?

        Playlist.ShuffleMode persistedShuffleMode = loadShuffleMode();

        // As with repeat, loadShuffleMode returns SEQUENTIAL by default whenever preferences
        // exist, so the later fallbacks run only without a preferences object.
        if (persistedShuffleMode != null) {

            shuffleMode = persistedShuffleMode;
        }
        else {
            // No shuffle mode is persisted. Has a playlist been created in this session?

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;
            }
            else {
                // Otherwise, if an audio service already exists, just use its shuffle mode.

                if (audioService != null) {

                    shuffleMode = audioService.getShuffleMode();
                }
            }
        }

        return (shuffleMode);
    }

    private SharedPreferences getAudioPreferences() {

        // A fixed named file rather than getPreferences, so the name does not depend on this
        // activity class.
        SharedPreferences prefs = getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);

        return (prefs);
    }

    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // constant name; setRepeatMode stores name() values.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return (repeatMode);
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException for a stored string that is not a
            // ShuffleMode constant name; setShuffleMode stores name() values.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return (shuffleMode);
    }

    private void restoreListPosition() {

        // getPreferences uses the activity's own file, separate from the modes file, and the row
        // defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {

            // NO_POSITION, for example when no row is completely visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {

                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {

                    ed.putInt("listIndex", index);

                    if (playlist != null) {

                        // The playback state and current index are saved alongside the scroll row.
                        ed.putString("playerState", playlist.playbackState.name());

                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void resetProgress() {

        // Looks the seek bar up if onStop or a fresh start left it null.
        if (seekBar == null) {

            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist this screen's, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {

        boolean permitted = true;

        // Before Android M (API 23) no special grant exists, so writing settings counts as
        // permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            permitted = Settings.System.canWrite(Audio565237.this);
        }

        return (permitted);
    }

    /**
     * Checks whether this device has telephone capabilities.
     * @return True if telephone capabilities are available, false otherwise.
     */
    private boolean hasTelephony() {

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE turns the
        // result false.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {

            // Do not check the sim state, check only the phone type.

            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

                result = false;
            }
        }

        return (result);
    }

    private void startTimeBlink() {

        if (blinker != null) {

            blinker.start();
        }
    }

    /**
     * expandActionView shows the refresh item's action view; when the menu does not exist yet the
     * request is stored and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        startProgressWhenReady = false;

        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);
        }
        else {

            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not start the progress.
     */
    private void stopRefreshProgress() {

        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Fetches the seek bar fresh each time; the slider is enabled only when the service holds this
     * screen's playlist, and otherwise every playback control is reset to the idle look.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                // With a track the slider's maximum is the duration, and the position can only be
                // set after it.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown text only when there is none or it is
                    // the no_track placeholder, so an error message or now-playing text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set slider position (do this AFTER setting the trackbar's max value):

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {

                        // Set the seekbar position based on where the audio service is.

                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {

                        // Zero out both the slider and current time text.

                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // An unknown duration of -1 shows "0:00" rather than a formatted negative
                    // time.
                    int duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {

                        setTotalTimeText("0:00");
                    }

                    // Schedule a progress updater task to run again in 1 second.

                    if (audioService.isPlaying()) {

                        // Starts the one-second progress loop; progressUpdater keeps it going
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags act; progress set by code, such as the progress updates,
                        // does not seek.
                        if (fromUser) {

                            if (audioService != null) {
                                // Only reached when the user moved the slider.
                                if (isCurrentPlaylistPlaying()) {

                                    audioService.seekTo(progress);
                                }

                                // The time text follows the drag even when the service holds
                                // another playlist, though no seek is sent then.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // The idle look: slider disabled at 0, play button shown, both times "0:00",
                // no_track title and no blinking.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Make sure no items show as "playing":

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    // Redrawing every row clears any row still marked as playing.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {

        // The reply is a PLAYLIST_SAVED broadcast, which the receiver takes no action on.
        Intent mgrIntent = new Intent("com.selratia.rauf_raik.Audio565237.PlaylistManager.action.SAVE", null, Audio565237.this, Audio565237_PlaylistManager.class);

        mgrIntent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565237_playlist.json");

        // The playlist to save is registered with the manager before the save intent is sent.
        Audio565237_PlaylistManager.setCurrentPlaylist(playlist);

        startService(mgrIntent);
    }

    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());

        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs currentTimeView to have been looked up; the text is forced visible because the last
     * tick may have hidden it.
     */
    private void stopTimeBlink() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // AudioItem Event Handlers

    @Override
    public final void onTrackSelected(int position) {

        // Negative positions from the adapter are ignored.
        if (position < 0) {

            return;
        }

        playTrackAt(position);

        buildEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, so
     * onContextItemSelected reads both back; a long press on row 5 adds the ringtone entry as
     * group 1, item 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {

            // An invalid position builds no menu at all.
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);

                if (item != null) {

                    // Group 6 is the value onContextItemSelected checks for Track info.
                    final int MENU_TRACK_INFO = 6;

                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {

                    // Without an item the header falls back to the generic menu title.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                final int MENU_RINGTONE = 1;
                final int MENU_NOTIFICATION = 2;
                final int MENU_ALARM = 3;
                final int MENU_SHARE = 4;

                // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
                if (ringtoneMenuEnabled && hasTelephony()) {

                    menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {

                    menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {

                    menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {

                    menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }

                // The cache and playback entries, each offered where its handler acts.
                if (item != null && item.isDownloadable() && !item.source.isLive()) {

                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_play_cached);

                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }

                // Cancel download is offered for any item while the cache service is bound.
                if (item != null && cacheService != null) {

                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);

                // Pause and Stop appear only on the row that is the service's current track in
                // this screen's playlist.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);

                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }

                // Group 18 resets the track to its start and its cached size.
                if (audioService != null) {

                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                }

                if (item != null) {

                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    // Activity and Fragment Overrides

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes back from the write settings screen; its result code is ignored and
        // canWriteSettings is checked again instead.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // With the grant in place the flow continues to the storage permission step for
                // the same sound type and track.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {

                    requestStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {

                // No grant, so the pending choice is dropped.
                pendingPermissionCode = -1;

                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id; null views are ignored.
        if (view == null) {

            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index.
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio565237.this, audioService.getClass());

                // Without a playlist the service is asked for index 0.
                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                startService(intent);

                buildEventName();

                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                startService(new Intent(audioService.getPauseAction(), null, Audio565237.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, Audio565237.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {

            // While the service holds this playlist, previous and next go through the service;
            // otherwise only the local current index moves and the rows redraw.
            if (isCurrentPlaylistPlaying()) {

                startService(new Intent(audioService.getPreviousAction(), null, Audio565237.this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(Audio565237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {

                startService(new Intent(audioService.getNextAction(), null, Audio565237.this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(Audio565237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // The button toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateTrackContextMenu; -1 marks items not
        // built there, which go to super.
        int position = item.getItemId();

        if (position == -1) {

            return (super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();

        // Track info shows only the progress dialog here; its onPrepareDialog starts the lookup
        // for pendingItem.
        if (groupId == 6) {
            // Track info.

            if (playlist != null) {

                AudioItem selected = playlist.getItem(position);

                if (selected != null) {

                    pendingItem = selected;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return (true);
        }

        switch (groupId) {

        // Ringtone, notification and alarm share one flow: write settings permission first, then
        // storage permission, then the sound is set.
        case 1:

            if (ringtoneMenuEnabled) {

                if (canWriteSettings()) {

                    requestStoragePermissionThenSet(1, position);
                }
                else {

                    requestWriteSettingsPermission(1, position);
                }
            }

            break;

        case 2:

            if (notificationMenuEnabled) {

                if (canWriteSettings()) {

                    requestStoragePermissionThenSet(2, position);
                }
                else {

                    requestWriteSettingsPermission(2, position);
                }
            }

            break;

        case 3:

            if (alarmMenuEnabled) {

                if (canWriteSettings()) {

                    requestStoragePermissionThenSet(3, position);
                }
                else {

                    requestWriteSettingsPermission(3, position);
                }
            }

            break;

        // Shares the row's listening text as plain text through the system share chooser.
        case 4:

            if (shareMenuEnabled) {

                Intent shareIntent = null;

                if (playlist != null) {

                    AudioItem selected = playlist.getItem(position);

                    if (selected != null) {

                        String title = buildListeningText(selected);

                        // An empty text falls back to the accent colour name wrapped in
                        // listening_to.
                        if (title.length() == 0) {

                            title = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {

                        Toast.makeText(Audio565237.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    Toast.makeText(Audio565237.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {

                    startActivity(shareIntent);
                }
            }

            break;

        // Download then play, offered only for downloadable non-live items; the play request is
        // packed into a PendingIntent sent with the download request.
        case 11:
            // Download, then play.

            if (playlist != null) {

                AudioItem selected = playlist.getItem(position);

                if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {

                    // Each PendingIntent gets its own request code from RequestCodes.next(), since
                    // the system matches PendingIntents with equal intents and the same request
                    // code.
                    int requestCode = RequestCodes.next();

                    String title = selected.title;

                    // The play intent names the track index, playlist id and playlist manager
                    // prefix, and carries a load intent for the saved playlist file.
                    Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);

                    playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);

                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                    if (playlist != null) {

                        playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", playlist.id);
                    }

                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX", Audio565237_PlaylistManager.getServicePrefix());

                    if (title != null && !title.isEmpty()) {

                        playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio565237_PlaylistManager.createLoadIntent(this, "Audio565237_playlist.json");

                    // The load intent is also wrapped as a service PendingIntent and travels
                    // inside the play intent.
                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingPlay != null) {

                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the uri, auto play flag and
                        // pending play intent.
                        if (cacheService != null) {

                            cacheService.requestDownload(selected.uri, false, true, pendingPlay);
                        }
                        else {

                            Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);

                            downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);

                            downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", pendingPlay);

                            startService(downloadIntent);
                        }

                        buildEventName();

                        getActivityTitleForAnalytics();
                    }
                    else {

                        Toast.makeText(Audio565237.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        // Download only: the DOWNLOAD intent has AUTOPLAY false and no play intent; a bound cache
        // service is called directly.
        case 12:
            // Download.

            if (playlist != null) {

                AudioItem selected = playlist.getItem(position);

                if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {

                    if (cacheService == null) {

                        Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);

                        downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                    else {

                        cacheService.download(selected.uri);
                    }
                }
            }

            break;

        // Cancelling needs the bound cache service; without it nothing is sent.
        case 13:
            // Cancel download.

            if (playlist != null && cacheService != null) {

                AudioItem selected = playlist.getItem(position);

                if (selected != null) {

                    cacheService.cancelDownload(selected.uri);
                }
            }

            break;

        // Group 15 is handled the same as 14, playing the row.
        case 14:
        case 15:

            playTrackAt(position);

            buildEventName();

            getActivityTitleForAnalytics();

            break;

        // The guard repeats the menu's condition, so only the current row of this playlist can be
        // paused or stopped.
        case 16:
            // Pause.

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getPauseAction(), null, Audio565237.this, audioService.getClass()));
            }

            break;

        case 17:
            // Stop.

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getStopAction(), null, Audio565237.this, audioService.getClass()));
            }

            break;

        // For the current track the service seeks to 0 and the cached size is zeroed; for another
        // row only the cached size is zeroed, which needs the cache service.
        case 18:
            // Back to the start of the track.

            if (audioService != null && playlist != null) {

                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {

                        cacheService.setItemSize(playlist.getUri(position), 0);
                    }

                    changed = true;
                }
                else if (cacheService != null) {

                    cacheService.setItemSize(playlist.getUri(position), 0);

                    changed = true;
                }

                // Rows redraw only when something was changed.
                if (changed) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Deletes the cached file directly when the cache service is bound, otherwise through a
        // DELETE intent.
        case 19:
            // Delete cached file.

            if (playlist != null) {

                AudioItem selected = playlist.getItem(position);

                if (selected != null) {

                    if (cacheService == null) {

                        Intent deleteIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", selected.uri);

                        startService(deleteIntent);
                    }
                    else {

                        cacheService.deleteCachedFile(selected.uri);
                    }
                }
            }

            break;

        default:

            return (super.onContextItemSelected(item));
        }

        // Every handled group returns true so the menu event stops here.
        return (true);
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog runs before each showing,
     * and removeDialog discards one so the next showDialog rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {

        case DIALOG_TRACK_INFO:

            // The info view is inflated without a parent and kept so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(Audio565237.this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    /**
                     * Called when user presses the OK button.
                     * @param dialogInterface A dialog interface.
                     * @param whichButton A button identifier.
                     */
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {

                        // Clearing the flag keeps a recreated activity from reopening the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    /**
                     * Called when user presses the Back key or touches outside of the dialog.
                     * @param dialog A dialog interface.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                });

            result = builder.create();

            break;

        case DIALOG_GETTING_TRACK_INFO:

            ProgressDialog dialog = new ProgressDialog(Audio565237.this);

            result = dialog;

            dialog.setMessage(getString(R.string.getting_track_info));

            // An indeterminate spinner, since the lookup reports no progress.
            dialog.setIndeterminate(true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    // Cancel also cancels the lookup task with interruption and forgets the
                    // pending item, so no result dialog follows.
                    if (pendingTask != null) {

                        pendingTask.cancel(true);

                        pendingTask = null;

                        pendingItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            break;

        default:

            result = super.onCreateDialog(id);

            break;
        }

        return (result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // Items are removed after inflation rather than hidden, so later findItem calls for them
        // return null.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                // When enabled, share is always shown as a toolbar action with the share icon.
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

        // The refresh item is kept only for expandable playlists; its spinner starts now if a
        // request was deferred before the menu existed.
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startRefreshProgress();
            }
        }
        else {

            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    // AndromoActivity Overrides

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadAd(Audio565237.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancels an unfinished lookup so its result is not posted to a destroyed screen.
        if (pendingTask != null) {

            pendingTask.cancel(true);

            pendingTask = null;
        }

        pendingItem = null;

        // Dropping the reference keeps callbacks arriving after destruction from reaching the
        // service.
        audioService = null;

        if (blinker != null) {

            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Items set handled to false go on to super after this method's own handling.
        boolean handled = true;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (id) {

        case R.id.stop:

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, Audio565237.this, audioService.getClass()));
            }

            break;

        // Shuffle items apply the mode without a toast and still pass the item to super.
        case R.id.shuffle_mode_off:

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);

            handled = false;

            break;

        case R.id.shuffle_mode_on:

            shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);

            handled = false;

            break;

        case R.id.repeat_mode_off:

            repeatMode = Playlist.RepeatMode.OFF;

            // Repeat items take effect only when a playlist exists; without one they go to super.
            if (playlist != null) {

                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        case R.id.repeat_mode_single:

            repeatMode = Playlist.RepeatMode.ONE_TRACK;

            if (playlist != null) {

                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        case R.id.repeat_mode_all:

            repeatMode = Playlist.RepeatMode.ALL_TRACKS;

            if (playlist != null) {

                setRepeatMode(repeatMode, null);
            }
            else {

                handled = false;
            }

            break;

        case R.id.share:

            // Built from the service's track when it has one, otherwise from the playlist's
            // current item, otherwise from the accent colour name.
            String title = "";

            if (audioService != null && audioService.hasTrack()) {

                String trackName = audioService.getTrackTitle();

                // The no_track placeholder is not shared as a track name.
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {

                    title = getString(R.string.listening_to, trackName);
                }

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null) {

                    if (item2.hasUrl()) {

                        if (title.length() > 0) {

                            title += " ";
                        }

                        title += item2.uri;
                    }
                }
            }
            else {

                // Without a service track, an index of -1 in the playlist means no current item,
                // leaving the text empty.
                if (playlist != null && playlist.getCurrentIndex() != -1) {

                    title = buildListeningText(playlist.getCurrentItem());
                }
            }

            if (title.length() == 0) {

                title = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
            }

            // Create a sharing intent.

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, title);

            startActivity(shareIntent);

            break;

        case R.id.goto_current_track:

            Toast.makeText(Audio565237.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;

        // Saves the scroll row first, then asks the manager to expand the playlist again.
        case R.id.refresh:

            saveListPosition();

            expandPlaylist();

            buildEventName();

            getActivityTitleForAnalytics();

            break;

        default:

            handled = false;

            break;
        }

        if (!handled) {

            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll row and playback state are saved on every pause, so restoreListPosition can
        // return to them.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {

        // Fills the managed dialogs before each showing: the info dialog from the saved track
        // texts, the progress dialog by starting the lookup for pendingItem.
        super.onPrepareDialog(id, d);

        switch (id) {

        case DIALOG_TRACK_INFO:

            // Filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo) {

                if (trackInfoView != null) {

                    View view = null;

                    View title_heading_view = null;
                    View title_line_view = null;
                    View title_text_view = null;

                    view = trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {

                        TextView tv = (TextView)view;

                        if (tv != null) {

                            // The no-title string covers a null or empty trackTitle.
                            String title = getString(R.string.track_has_no_title);

                            if (trackTitle != null && trackTitle.length() > 0) {

                                title = trackTitle;
                            }

                            tv.setText(title);
                        }
                    }

                    // Track Artist

                    title_heading_view = trackInfoView.findViewById(R.id.artist_heading);

                    // Each of the artist, album, year, trackShoutcast and description sections
                    // works the same way: non-empty text shows the heading, line and text; empty
                    // or null text sets all three to GONE.
                    title_line_view = trackInfoView.findViewById(R.id.artist_line);

                    title_text_view = trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.VISIBLE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.VISIBLE);
                        }

                        if (title_text_view != null) {

                            TextView tv = (TextView)title_text_view;

                            if (tv != null) {

                                tv.setText(trackArtist);

                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.GONE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.GONE);
                        }

                        if (title_text_view != null) {

                            title_text_view.setVisibility(View.GONE);
                        }
                    }

                    // Track Album

                    title_heading_view = trackInfoView.findViewById(R.id.album_heading);

                    title_line_view = trackInfoView.findViewById(R.id.album_line);

                    title_text_view = trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.VISIBLE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.VISIBLE);
                        }

                        if (title_text_view != null) {

                            TextView tv = (TextView)title_text_view;

                            if (tv != null) {

                                tv.setText(trackAlbum);

                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.GONE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.GONE);
                        }

                        if (title_text_view != null) {

                            title_text_view.setVisibility(View.GONE);
                        }
                    }

                    // Track Year

                    title_heading_view = trackInfoView.findViewById(R.id.year_heading);

                    title_line_view = trackInfoView.findViewById(R.id.year_line);

                    title_text_view = trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.VISIBLE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.VISIBLE);
                        }

                        if (title_text_view != null) {

                            TextView tv = (TextView)title_text_view;

                            if (tv != null) {

                                tv.setText(trackYear);

                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.GONE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.GONE);
                        }

                        if (title_text_view != null) {

                            title_text_view.setVisibility(View.GONE);
                        }
                    }

                    // Track Shoutcast Info

                    title_heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);

                    title_line_view = trackInfoView.findViewById(R.id.shoutcast_line);

                    title_text_view = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.VISIBLE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.VISIBLE);
                        }

                        if (title_text_view != null) {

                            TextView tv = (TextView)title_text_view;

                            if (tv != null) {

                                tv.setText(trackShoutcast);

                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.GONE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.GONE);
                        }

                        if (title_text_view != null) {

                            title_text_view.setVisibility(View.GONE);
                        }
                    }

                    // Track Description

                    title_heading_view = trackInfoView.findViewById(R.id.description_heading);

                    title_line_view = trackInfoView.findViewById(R.id.description_line);

                    title_text_view = trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.VISIBLE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.VISIBLE);
                        }

                        if (title_text_view != null) {

                            TextView tv = (TextView)title_text_view;

                            if (tv != null) {

                                tv.setText(trackDescription);

                                tv.setVisibility(View.VISIBLE);

                                // After the description is set, the scroll position is restored.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {

                                    // Posting defers the scroll until after the dialog's layout
                                    // pass, when the scroll view knows its content height.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else {

                        if (title_heading_view != null) {

                            title_heading_view.setVisibility(View.GONE);
                        }

                        if (title_line_view != null) {

                            title_line_view.setVisibility(View.GONE);
                        }

                        if (title_text_view != null) {

                            title_text_view.setVisibility(View.GONE);
                        }
                    }
                }
            }

            break;

        case DIALOG_GETTING_TRACK_INFO:

            AudioItem item = null;

            // The lookup kind depends on the item: live items query online metadata, assets read
            // the packaged file and other items are looked up by uri.
            if (pendingItem != null) {

                TrackInfoCallback fileCallback = null;
                OnlineMetadataTask.LookupCallback onlineCallback = null;

                item = pendingItem;

                if (item.source.isLive()) {

                    // A live uri equal to lastBadHtml skips the online lookup and shows the dialog
                    // with empty metadata.
                    if (isNewHtml(item.uri)) {

                        pendingItem = item;

                        // The callback is given this activity and the item; its lookup result is
                        // handled outside this method.
                        onlineCallback = new Audio565237$OnlineLookupCallback(Audio565237.this, item);

                        OnlineMetadataTask task = new OnlineMetadataTask(onlineCallback);

                        pendingTask = task;

                        String[] params = new String[] {
                            item.uri
                        };

                        // The task receives the uri as its only parameter.
                        task.execute(params);
                    }
                    else {

                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {

                    pendingItem = item;

                    // One file callback serves both the asset and the uri lookups.
                    fileCallback = new Audio565237$AssetLookupCallback(Audio565237.this, item);

                    // Asset items are read from the app's assets; all other items go to
                    // FileMetadataTask by URI.
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(fileCallback);

                        pendingTask = task;

                        try {

                            AssetManager assets = getAssets();

                            String assetPath = item.uri;

                            // A non-empty playlist folder is prefixed: folder "music" and uri
                            // "a.mp3" give the asset path "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {

                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing asset, and compressed assets
                            // cannot be opened as a file descriptor either.
                            AssetFileDescriptor afd = assets.openFd(assetPath);

                            AssetFileDescriptor[] params = new AssetFileDescriptor[] {
                                afd
                            };

                            task.execute(params);
                        }
                        catch (IOException e1) {

                            e1.printStackTrace();

                            // On failure the pending task and item are cleared and an error
                            // runnable is posted, so the progress dialog is handled after this
                            // method returns.
                            pendingTask = null;

                            pendingItem = null;

                            if (handler != null) {

                                Runnable runnable = new Audio565237$AssetErrorRunnable(Audio565237.this, item);

                                handler.post(runnable);
                            }
                        }
                    }
                    else {

                        FileMetadataTask task = new FileMetadataTask(fileCallback);

                        pendingTask = task;

                        String[] params = new String[] {
                            item.uri
                        };

                        // The task receives the uri as its only parameter.
                        task.execute(params);
                    }
                }
            }
            else {

                if (handler != null) {

                    // With no pending item, a posted runnable removes the progress dialog after
                    // onPrepareDialog returns and says that no track info is available.
                    handler.post(new Audio565237$ClearRunnable(Audio565237.this));
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int id = 0;

        MenuItem menuItem = null;
        MenuItem subMenuItem = null;

        SubMenu subMenu = null;

        Playlist.RepeatMode repeatMode = null;

        // Shuffle Mode Sub-Menu

        id = R.id.shuffle_mode;

        // Checks the sub-menu entry that matches the current mode each time the menu opens.
        menuItem = menu.findItem(id);

        if (menuItem != null) {

            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {

                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat Mode Sub-Menu

        id = R.id.repeat_mode;

        menuItem = menu.findItem(id);

        if (menuItem != null) {

            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {

                repeatMode = getRepeatMode();

                // OFF is the default choice; any mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                id = R.id.repeat_mode_off;

                switch (repeatMode) {

                case ONE_TRACK:

                    id = R.id.repeat_mode_single;

                    break;

                case ALL_TRACKS:

                    id = R.id.repeat_mode_all;

                    break;

                default:

                    break;
                }

                subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {

                    subMenuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // If the request is cancelled, the result arrays are empty.

        switch (requestCode) {

        // Request codes 1, 2 and 3 match the sound codes used by requestStoragePermissionThenSet;
        // a cancelled request delivers an empty grantResults array, so nothing is set.
        case 1: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case 2: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case 3: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default: {
            // Other request codes go to super.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        // Cleared after every result, granted or not.
        pendingPermissionCode = -1;

        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are reloaded on restart, driven by the manager's last status.
        if (playlistExpandable) {

            AdHelper.refresh();

            // Now load or expand the play list.

            PlaylistStatus playlistStatus = Audio565237_PlaylistManager.getStatus(this);

            // EXPANDED expands again; SAVED loads the file with a maximum age of 86400000 ms; any
            // other status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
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

        // Set when a configuration change retains state and cleared in onPause.
        retaining = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved so a recreated activity can resume the info lookup; onCreate
        // reads it back.
        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {

                    // The live scroll offset is captured only while the dialog is showing;
                    // otherwise the last stored offset is not saved.
                    trackInfoScrollY = view.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);

        outState.putString("TrackInfoAlbum", trackAlbum);

        outState.putString("TrackInfoArtist", trackArtist);

        outState.putString("TrackInfoYear", trackYear);

        outState.putString("TrackInfoShoutcast", trackShoutcast);

        outState.putString("TrackInfoDescription", trackDescription);

        // These keys are read back in onCreate; StatusText restores the title line.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(Audio565237.this);

        // Start up the audio service, but don't play anything yet.

        if (!serviceBound && !serviceBinding) {

            // The START action starts the audio service without playing anything.
            serviceBinding = true;

            Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START", null, Audio565237.this, AudioService.class);

            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start while unbound; cacheConnection selects the
        // shared cache file once it connects.
        if (!cacheBound) {

            cacheBinding = true;

            bindService(new Intent(Audio565237.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // in the default category.
            IntentFilter field = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");

            field.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");

            field.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");

            field.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");

            field.addAction("com.selratia.rauf_raik.broadcast.ERROR");

            field.addCategory(Intent.CATEGORY_DEFAULT);

            Audio565237.AudioServiceReceiver audioServiceReceiver = new Audio565237.AudioServiceReceiver();

            this.audioServiceReceiver = audioServiceReceiver;

            if (audioServiceReceiver != null) {

                // Registered through LocalBroadcastManager, so only broadcasts sent inside this
                // app reach the receiver.
                localBroadcast.registerReceiver(audioServiceReceiver, field);
            }
        }

        if (ringtoneReceiver == null) {

            // The ringtone service reports success with RINGTONE_SET and failure with ERROR.
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio565237.SetRingtoneReceiver ringtoneReceiver = new Audio565237.SetRingtoneReceiver();

            this.ringtoneReceiver = ringtoneReceiver;

            if (ringtoneReceiver != null) {

                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            // The playlist manager reports loaded, not loaded, saved, expanded and error results
            // under this screen's action prefix.
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Audio565237.PlaylistManagerReceiver playlistReceiver = new Audio565237.PlaylistManagerReceiver();

            this.playlistReceiver = playlistReceiver;

            if (playlistReceiver != null) {

                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed now in case the service is already bound; onServiceConnected
        // refreshes it again when the bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio565237_PlaylistManager.isSavingOrExpanding(Audio565237.this)) {

            savePlaylist();
        }

        if (cacheTask != null) {

            // Cancelling with interruption stops the reconciliation loop at its next isCancelled
            // check.
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, so a connection that never completed is
        // released.
        if (serviceBound || serviceBinding) {

            unbindService(playbackConnection);

            serviceBound = false;

            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {

            unbindService(cacheConnection);

            cacheBound = false;

            cacheBinding = false;

            // The cache service reference is dropped so later menu actions fall back to intents.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {

            localBroadcast.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {

            localBroadcast.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            localBroadcast.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again.
        titleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        // -1 means no swatch colour; the bar keeps its background and only the accent colours are
        // applied.
        if (color != -1) {

            swatchColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {

                layout.setBackgroundColor(swatchColor);
            }
        }

        // A -1 accent makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565237_activity_title);

        // This local copy of showingTrackInfo also becomes true when a pending item is restored,
        // without changing the field.
        boolean showingTrackInfo = false;

        // Inflating the stub here makes the play, pause, previous, next and indicator views exist
        // before the listeners are attached below.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            // Force inflation so indicators are present.
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            // If nothing was inflated, the stub is hidden.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(Audio565237.this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(Audio565237.this);
        }

        // Every control sends clicks to this activity's onClick, which dispatches on the view id.
        ImageButton v = null;

        v = (ImageButton)findViewById(R.id.prev);

        if (v != null) {

            v.setOnClickListener(Audio565237.this);
        }

        v = (ImageButton)findViewById(R.id.next);

        if (v != null) {

            v.setOnClickListener(Audio565237.this);
        }

        v = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (v != null) {

            v.setOnClickListener(Audio565237.this);
        }

        v = (ImageButton)findViewById(R.id.indicator_repeat);

        if (v != null) {

            v.setOnClickListener(Audio565237.this);
        }

        // Create the recycler view.

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The contents of the view do not change the layout size, allowing for extra performance.

        recyclerView.setHasFixedSize(true);

        // A vertical list layout, also used to save and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // An accent still at -1 is replaced with the default accent.
        if (accentColor == -1) {

            accentColor = AccentColors.getDefault(Audio565237.this);
        }

        if (savedInstanceState != null) {

            // Restores the track info dialog state, the status text and the refresh flags saved in
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means a lookup was under way, so the saved playlist is later
            // loaded with maximum age 0.
            if (pendingItem != null) {

                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");

            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackArtist = savedInstanceState.getString("TrackInfoArtist");

            trackYear = savedInstanceState.getString("TrackInfoYear");

            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved status text is shown before the service reports anything.
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {

            // A non-negative "AutoPlayTrack" extra names the track to play once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Player Stuff

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other is built here from the four resource arrays.
        if (!Audio565237_PlaylistManager.isLoadingOrExpanding(Audio565237.this)) {

            playlistExpandable = Playlist.isExpandable(Audio565237.this, R.array.Audio565237_track_types, R.array.Audio565237_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Is a saved play list still fresh?

                long maxAgeMillisecs = 86400000L;

                // Track info being shown or fetched makes the maximum age 0 instead of 86400000
                // ms.
                if (this.showingTrackInfo || showingTrackInfo) {
                    // Track info is being shown or fetched, so always load the saved playlist.

                    maxAgeMillisecs = 0L;
                }

                loadPlaylist(maxAgeMillisecs);
            }
            else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio565237/playlist_2";

                // withResources supplies the files, titles, descriptions and types arrays for the
                // direct build.
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(Audio565237.this,
                    R.array.Audio565237_track_files,
                    R.array.Audio565237_track_titles,
                    R.array.Audio565237_track_descriptions,
                    R.array.Audio565237_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                tracksBuilder.shuffleMode = getShuffleMode();

                tracksBuilder.repeatMode = getRepeatMode();

                tracksBuilder.owner = getClass().getName();

                playlist = tracksBuilder.build();

                // The directly built playlist is shown at once.
                refreshPlaylistView();
            }
        }
        else {

            // While the manager is busy, only a fresh start recomputes the flags; a recreated
            // activity keeps its restored ones.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(Audio565237.this, R.array.Audio565237_track_types, R.array.Audio565237_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress gets its spinner back.
            if (Audio565237_PlaylistManager.isExpanding(Audio565237.this)) {

                startRefreshProgress();
            }
        }

        // Finish setup.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad layout.
        AdHelper.loadAd(Audio565237.this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    // Receivers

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
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, keeps the current modes and is handed to the service; not-loaded triggers
     * expansion; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should the playlist be applied to the audio service?

                boolean apply_playlist_to_service = false;

                // The decision is taken before the playlist field is replaced, so the service's
                // list is compared with what this screen showed until now.
                if (audioService != null) {

                    Playlist audioService_playlist = audioService.getPlaylist();

                    // True when the service has no playlist or holds this screen's previous one; a
                    // service playing another playlist keeps it.
                    apply_playlist_to_service = audioService_playlist == null || audioService_playlist.isSamePlaylist(playlist);
                }

                // Preserve shuffle and repeat modes.

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Modes are read before the replacement so the loaded playlist carries the current
                // settings, not those stored in its file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio565237_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // The play list is now in memory.

                    applyPlaylistToService(playlist);

                    // Redrawing also restores the scroll row, starts cache reconciliation and
                    // handles any pending auto play.
                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded playlist, now with the current modes, is written back to the same
                    // file.
                    savePlaylist();

                    // The flag is set only when audioService was non-null above, which this call
                    // depends on.
                    if (apply_playlist_to_service) {
                        // Force the service to use the new list.

                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // The current time text blinks right away when the service is paused on this
                    // playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        startTimeBlink();
                    }
                }
            }
            else if ("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved playlist could be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Should the playlist be applied to the audio service?

                boolean apply_playlist_to_service = false;

                if (audioService != null) {

                    Playlist audioService_playlist = audioService.getPlaylist();

                    // Same decision as the loaded case, taken before the playlist field changes.
                    apply_playlist_to_service = audioService_playlist == null || audioService_playlist.isSamePlaylist(playlist);
                }

                // Preserve shuffle and repeat modes.

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio565237_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {

                    playlist = expanded;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // The play list is now in memory.

                    applyPlaylistToService(playlist);

                    // Unlike the loaded case, the expanded playlist is not saved here and the
                    // playback UI is not refreshed.
                    refreshPlaylistView();

                    updateModeIndicators();

                    if (apply_playlist_to_service) {
                        // Force the service to use the new list.

                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no expanded playlist was returned.
                stopRefreshProgress();
            }
            else if ("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.selratia.rauf_raik.Audio565237.PlaylistManager.broadcast.ERROR".equals(action)) {

                String text = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");

                if (text != null) {

                    // The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {

                    case ERROR_EXPANDING:

                        // Only an expansion error stops the refresh spinner; other error statuses
                        // change nothing.
                        stopRefreshProgress();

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
     * Turns playback broadcasts into UI updates, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen does not show
            // another screen's playback.
            if (!isCurrentPlaylistPlaying())
                // Another playlist is playing, so these broadcasts are not for this screen.
                return;

            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");

                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                case Stopped:

                    // On stop the progress resets, play shows, the time stops blinking and a real
                    // title is cleared to "" while the no_track placeholder stays.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    stopTimeBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle("");
                    }

                    break;

                // On pause, play shows and the current time text starts blinking.
                case Paused:

                    updatePlayPauseButtons(false);

                    startTimeBlink();

                    break;

                // On preparing, the service's title is shown and pause appears before audio
                // starts, with the progress reset to 0.
                case Preparing:

                    if (audioService != null) {

                        setTrackTitle(audioService.getTrackTitle());
                    }

                    updatePlayPauseButtons(true);

                    // Make the current time text stop blinking.

                    stopTimeBlink();

                    if (seekBar != null) {

                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    break;

                case Playing:

                    // On playing, a full refresh sets the slider maximum and starts the one-second
                    // progress loop.
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    // Make the current time text stop blinking.

                    stopTimeBlink();

                    break;

                default:

                    break;
                }

                // Update the list:

                RecyclerView.Adapter a = recyclerView.getAdapter();

                // Every state change redraws the rows so each one's play state is current.
                if (a != null) {

                    a.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped, new text replaces a
                // real title with "" instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {

                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {

                // The error message replaces the title line; a null message leaves it unchanged.
                String text = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");

                if (text != null) {

                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's playback on a
     * background thread, returning whether any record changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Object> {

        /**
         * The activity whose list is redrawn when the task finishes.
         */
        Audio565237 activity;

        /**
         * Taken from the activity on the main thread before execute.
         */
        Playlist playlist;

        AudioCacheService cacheService;

        AudioService audioService;

        /**
         * Returns a Boolean in an Object; false means nothing was changed.
         */
        @Override
        protected final Object doInBackground(Object[] p) {

            boolean active = false;

            // The task reads the values set by syncCache from a background thread, so they and
            // activity must be set before execute. Without a playlist or a cache service, nothing
            // is changed and false is returned.
            if (playlist != null && cacheService != null) {

                // When isCacheAllowed is false, file checks are skipped and fileExists stays
                // false, so a pinned record is unflagged and a downloaded one is reset to NONE,
                // with the file unchecked.
                boolean hasWifi = NetworkState.isCacheAllowed();
                // Queued downloads are started only when isAutoDownloadAllowed is true.
                boolean connected = NetworkState.isAutoDownloadAllowed();

                // Get a snapshot of the audio service's state:

                if (audioService != null) {

                    Playlist audioService_playlist = audioService.getPlaylist();

                    // Live playback states are written only when the service holds this task's
                    // playlist.
                    boolean tracking = playlist.isSamePlaylist(audioService_playlist);

                    // When not tracking, each item is compared with the empty item, so no row
                    // counts as current.
                    AudioItem audioItem = tracking ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i ++) {

                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean current = item.matches(audioItem);

                        if (cacheService.hasItem(uri)) {

                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // A pinned record whose file is missing or unchecked gets its flag
                            // cleared.
                            if (cacheItem.pinned) {

                                boolean fileExists = false;

                                if (hasWifi) {

                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                        String itemPath = cacheService.getItemPath(cacheItem.fileName);

                                        File file = new File(itemPath);

                                        fileExists = file.exists();
                                    }
                                }

                                if (!fileExists) {

                                    cacheService.setItemFlag(uri, false);

                                    active = true;
                                }
                            }
                            else {

                                // An unpinned downloaded record gets its flag set when the file
                                // exists, or goes back to NONE so it will be downloaded again.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = false;

                                    if (hasWifi) {

                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String itemPath = cacheService.getItemPath(cacheItem.fileName);

                                            File file = new File(itemPath);

                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {

                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // Have to download it again.

                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    active = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A QUEUED downloadable, non-live item is handed to the cache service
                            // for download.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.source.isLive())
                                    cacheService.download(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                // Don't let a track that is not the current one continue to say "Playing".

                                if (!tracking || !current) {

                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    active = true;
                                }
                            }
                        }

                        if (tracking) {

                            // The current row's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (current) {

                                CacheItem.CacheState cacheState = null;

                                if (audioService.isPlaying()) {

                                    cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {

                                    // A stopped service leaves the current row's record as it is.
                                    continue;
                                }

                                cacheService.setItemStatus(uri, cacheState);

                                active = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service, so only the cached files are checked.

                    int count = playlist.size();

                    // Without the audio service the same file checks run, but no playback states
                    // and no queued downloads are touched.
                    for (int i = 0; i < count; i ++) {

                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (cacheService.hasItem(uri)) {

                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {

                                boolean fileExists = false;

                                if (hasWifi) {

                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                        String itemPath = cacheService.getItemPath(cacheItem.fileName);

                                        File file = new File(itemPath);

                                        if (file.exists()) {

                                            fileExists = true;
                                        }
                                    }
                                }

                                if (!fileExists) {

                                    cacheService.setItemFlag(uri, false);

                                    active = true;
                                }
                            }
                            else {

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean fileExists = false;

                                    if (hasWifi) {

                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                            String itemPath = cacheService.getItemPath(cacheItem.fileName);

                                            File file = new File(itemPath);

                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {

                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    active = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {

                AudioCacheService service = cacheService;
            }

            return (active);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; AsyncTask calls onCancelled instead of this method for a
         * cancelled task.
         */
        @Override
        protected final void onPostExecute(Object result) {

            final boolean active = (Boolean)result;

            // Rows redraw only when the task was not cancelled and changed at least one record.
            if (!isCancelled() && active) {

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
