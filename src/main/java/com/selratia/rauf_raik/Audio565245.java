/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, previous, next, seek, shuffle and repeat controls plus a long-press menu per track.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so the service and receiver fields are live only between
 * those two calls. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded and expanded by Audio565245_PlaylistManager, whose broadcasts swap in the new
 * list and hand it to the service while keeping the playing track. A background CacheSyncTask
 * matches each track's cache entry against the files on disk and the playback state. Track menus
 * can set a sound after the write-settings and storage permission steps, share text, fetch track
 * info into dialogs 2 and 3, and start, cancel or delete downloads.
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
import android.content.res.Resources;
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
 * Acts as its own button click, track click and track menu listener, so the PlaylistAdapter rows
 * and every control button report back to this one instance.
 */
public class Audio565245
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener
{
//////////////////////////////////////////////////////////////////////////

    private static boolean enabled = true;

    /**
     * Shared by every instance, since it is static; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a primary colour other than -1,
     * and then painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means no accent yet; onCreate swaps in AccentColors.getDefault. Both share paths pass
     * this colour to AccentColors.getName to build the fallback "listening to" text.
     */
    int accentColor = -1;

    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) while a write-settings or storage
     * permission round trip is open, and -1 when none is. Every path that finishes, cancels or
     * fails the round trip puts it back to -1 together with permissionTrackIndex.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist index of the track waiting on that permission round trip; it is set and cleared
     * together with permissionRequestCode, so both are either -1 or both valid.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * one on screen instead of queueing a second toast behind it.
     */
    private Toast toast = null;

//////////////////////////////////////////////////////////////////////////

    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until the connection drops or onStop unbinds; playTrack checks
     * it to decide whether it must bind again.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is requested and cleared only in onStop. With serviceBound it stops
     * onStart from binding twice, and lets onStop unbind a connection that has been requested but
     * not yet delivered.
     */
    private boolean serviceBinding = false;

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, not on disconnect, so code
     * reaching the service checks it for null or goes through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created in onCreate; all three receivers register and unregister through it, so the service
     * and manager broadcasts they hear stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

//////////////////////////////////////////////////////////////////////////

    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, these gate both the long-press menu entry and its handler in
     * onContextItemSelected for groups 2, 3 and 4; shareActionEnabled instead decides whether the
     * toolbar share item is kept or removed in onCreateOptionsMenu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

//////////////////////////////////////////////////////////////////////////

    private Playlist playlist;
    /**
     * Holds a PlaylistAdapter installed by refreshPlaylistView; several methods cast getAdapter()
     * to PlaylistAdapter, so any other adapter type would fail at those casts.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;

//////////////////////////////////////////////////////////////////////////

    int trackInfoScrollY;
    /**
     * These strings are the text dialog 2 shows; they are filled by showTrackInfo or
     * TrackInfoLoadedCallback and saved and restored by name, so a recreated activity can rebuild
     * the open dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and
     * when onCreate finds it in the saved state it counts as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task; onDestroy and the progress dialog's cancel listener cancel it
     * with interruption, and every completion path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the stream whose last online lookup failed with code -3 or -1; hasNewHtml uses it to
     * skip a repeat lookup of the same uri. It is volatile, so a write from another thread is seen
     * by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to pass a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;

//////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes: it takes the service, refreshes
        // the controls, reconciles the two playlists and then honours a pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // The steps below check audioService for null before using it, so a binder whose
            // reference yields nothing leaves the screen in its unbound state with serviceBound
            // still set.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the seek bar, times and title show
            // whatever the service is already doing.
            updateControls();

            // A paused service on this same playlist starts the blinking current-time text,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null)
            {
                // A service with no list, or an empty one, is given this screen's playlist without
                // auto-play, so it has tracks ready for the next play command.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so both share one current index and playback state; the
                    // adapter is pointed at it too so rows reflect it.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An index passed in the launch intent wins over startAtFirstTrack; both are
                // consumed here so a later reconnect does not play the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                }
                else if (startAtFirstTrack)
                {
                    playTrack(0);

                    startAtFirstTrack = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the service, which only now is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls still reach the old object.
            serviceBound = false;
        }
    };

//////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's broadcasts. Every action is ignored unless the
         * service holds this screen's playlist, so playback of another playlist leaves these
         * controls as they are.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the service must send one of the enum's names exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title, shows the pause button, stops any blink and
                    // rewinds the seek bar and time text to zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused hides the pause button and starts the blink timer, which toggles the
                    // current-time text on and off until stopBlinking runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    // The seek bar is looked up again here because onStop sets the field to null.
                    // The title is blanked unless it already shows the no_track text, so that text
                    // is not wiped out.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so the row markers follow the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as seekBar.setMax(getDuration()) in
                    // updateControls, so it moves the bar directly and TimeFormatter turns it into
                    // the time text.
                    final int seekPosition = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped a real text is blanked instead, unless the title already reads no_track,
                // in which case the text is shown.
                String text = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null)
                        if (!statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to update for a track change
            }
            else if ("com.selratia.rauf_raik.broadcast.ERROR".equals(action))
            {
                // An error message with no text is ignored; otherwise it replaces the track title
                // until the next title update.
                final String message = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, selects the current cache file and folds the
        // entries of the older per-screen cache file into it before syncCache reads them, so the
        // first sync already sees the merged entries.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder localBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.mergeAndDeleteCache(CACHE_FILENAME_V0);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing pendingCacheOp with the flag drops any queued cache call made against the
            // lost connection.
            cacheBound = false;
            pendingCacheOp = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

//////////////////////////////////////////////////////////////////////////

    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingCacheOp;

//////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time text between visible and invisible; timeVisible holds
        // the state for the next tick, and stopBlinking puts the text back to visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE
                                                          : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }

    });

//////////////////////////////////////////////////////////////////////////

    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays: each run sets the bar and time text
     * and reposts itself on the seek bar only if isPlaying is still true, so the chain ends on
     * pause, stop or when the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                final int currentPosition = audioService.getPosition();
                // A position of -1 is treated as unknown: the bar gets -1 and the time text reads
                // 0:00 rather than a formatted negative value.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // postDelayed on the view ties the next run to the seek bar's message queue; once
                // onStop drops the field the check above stops further reposts.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

//////////////////////////////////////////////////////////////////////////

    private String statusText;

    /**
     * Cached between lookups; onStop sets it to null and updateControls looks it up again on every
     * call.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by the set...Text helpers and setTrackTitle the first time they are needed;
     * onStop and playTrack set trackTitleView back to null to force a fresh lookup.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Visibility the blink timer applies on its next tick; it alternates on each run.
     */
    private boolean timeVisible = false;

//////////////////////////////////////////////////////////////////////////

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever acts first.
     */
    private int autoPlayTrack = -1;

    /**
     * Consumed together with autoPlayTrack when the service connects or the list view is
     * refreshed; when set it asks for track 0.
     */
    private boolean startAtFirstTrack;

    /**
     * The toolbar refresh item, or null before the menu is built or when the menu removed it;
     * showRefreshAction falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Records a refresh progress request made before the menu existed; onCreateOptionsMenu replays
     * it by calling showRefreshAction once refreshItem is found.
     */
    private boolean progressPending;

    /**
     * True when the track arrays describe a playlist the manager must expand; it decides between
     * the load or expand path and the direct build in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    private boolean retainingConfig;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's results: LOADED and EXPANDED swap in the manager's
         * current playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh progress
         * when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list against the old playlist: true when the service has no list or is on the
                // same one.
                boolean playbackChanged = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap, because getShuffleMode and
                // getRepeatMode may fall back to the old playlist, and they are copied onto the
                // new list so loading does not reset them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result through a static holder rather than the broadcast,
                // so the list is read from there; null leaves the screen unchanged.
                Playlist newPlaylist = Audio565245_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the service, keeping its current track where it matches
                    syncService:
                    if (audioService != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null)
                        {
                            Playlist.reset();

                            // A service list that already matches needs no index work. A list that
                            // is not the same playlist ends the block through break syncService,
                            // so the service keeps playing its other list.
                            if (!serviceList.matches(playlist))
                            {
                                if (!serviceList.isSamePlaylist(newPlaylist))
                                    break syncService;

                                // The service's index is kept when its item equals the service's
                                // current item. Otherwise the current item is looked up in the new
                                // list, first as an item and then by uri; if neither finds it the
                                // index stays -1.
                                int playlistIndex = serviceList.getCurrentIndex();
                                if (playlistIndex == -1 ||
                                    !AudioItem.isSameItem(serviceList.getItem(playlistIndex),
                                                          audioService.getCurrentItem()))
                                {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    int index = -1;

                                    if (currentItem != null)
                                    {
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1)
                                            index = newPlaylist.indexOfUri(currentItem.uri);
                                    }

                                    playlistIndex = index;
                                }

                                // An index of -1 or beyond the new list fails isValidIndex, so the
                                // new list keeps its own current index instead.
                                if (newPlaylist.isValidIndex(playlistIndex))
                                    newPlaylist.setCurrentIndex(playlistIndex);
                            }

                            // Copying the service's state onto the new list lets rows and saved
                            // state show playing or paused for the kept track.
                            newPlaylist.playbackState = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Besides swapping the adapter's data this restores the scroll position,
                    // starts a cache sync and honours any pending auto-play.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager with the carried-over
                    // modes and current index.
                    savePlaylist();

                    // When the service had no list or was on the old one, it is handed the new
                    // list again; playbackChanged implies audioService was non-null, so the call
                    // cannot reach a null service.
                    if (playbackChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Restarts the blink when the service is paused on the newly installed list,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built by expanding the resource
                // arrays; the EXPANDED broadcast then follows.
                expandPlaylist();
            }
            else if ("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap and handover as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playbackChanged = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio565245_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the service, keeping its current track where it matches
                    syncService:
                    if (audioService != null)
                    {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null)
                        {
                            Playlist.reset();

                            if (!serviceList.matches(playlist))
                            {
                                if (!serviceList.isSamePlaylist(newPlaylist))
                                    break syncService;

                                int playlistIndex = serviceList.getCurrentIndex();
                                if (playlistIndex == -1 ||
                                    !AudioItem.isSameItem(serviceList.getItem(playlistIndex),
                                                          audioService.getCurrentItem()))
                                {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    int index = -1;

                                    if (currentItem != null)
                                    {
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1)
                                            index = newPlaylist.indexOfUri(currentItem.uri);
                                    }

                                    playlistIndex = index;
                                }

                                if (newPlaylist.isValidIndex(playlistIndex))
                                    newPlaylist.setCurrentIndex(playlistIndex);
                            }

                            newPlaylist.playbackState = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playbackChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the refresh progress always ends once
                // expansion reports back.
                hideRefreshAction();
            }
            else if ("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for a status string that names no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        // Only a failed expansion needs handling here: it stops the refresh
                        // progress, and the current list stays on screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

//////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the background thread reads the playlist and both
         * services through this reference.
         */
        Audio565245 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            // Fields are copied once at the start, so a playlist swapped in while the task runs
            // does not affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean result = false;

            if (playlist != null && cacheService != null)
            {
                // isCacheAllowed gates whether a stored file still counts as cached, and
                // isAutoDownloadAllowed gates starting queued downloads.
                final boolean mobile = NetworkState.isCacheAllowed();
                final boolean wifi = NetworkState.isAutoDownloadAllowed();

                // With a bound service the loop also syncs the playing, streaming and paused
                // states; without one, the second loop only checks stored files.
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, currentItem is a placeholder,
                    // and every use of it below is guarded by isCurrentPlaylist.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                                                              : AudioItem.empty();

                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            // Only meaningful while isCurrentPlaylist is true. The placeholder
                            // from AudioItem.empty() is never used on its own, because every branch
                            // that acts on isCurrentItem also requires isCurrentPlaylist.
                            boolean isCurrentItem = playlistItem.matches(currentItem);

                            if (cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file name is non-empty and exists on disk; for example, if
                                // the file was deleted, the pin is cleared and the change is
                                // reported.
                                if (cacheItem.pinned)
                                {
                                    boolean cached = mobile && cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cached)
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned entry marked DOWNLOADED is pinned when its file
                                    // is present and caching is allowed, and otherwise reset to
                                    // NONE; either way the row needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cached = mobile && cacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (cached)
                                            cacheService.setItemFlag(uri, true);
                                        else
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }

                                // The state comes from the CacheItem fetched above, before the
                                // updates in this pass.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued entry starts downloading only when auto download is
                                // allowed and the track is downloadable and not live.
                                if (wifi && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive())
                                        cacheService.download(playlistItem.uri);
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                         itemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's entry is marked STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; a stopped service
                            // changes nothing here.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    cacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                                : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service no track can be playing, so only the pinned and downloaded
                    // checks are repeated.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean cached = mobile && cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cached)
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cached = mobile && cacheService != null &&
                                                         cacheItem.fileName != null &&
                                                         cacheItem.fileName.length() > 0 &&
                                                         new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                        if (cached)
                                            cacheService.setItemFlag(uri, true);
                                        else
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object arg0)
        {
            Boolean result = (Boolean) arg0;

            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * At most one sync runs at a time: syncCache starts a new task only when this is null or
     * FINISHED, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

//////////////////////////////////////////////////////////////////////////

    private static String getEventName()
    {
        // Builds "audio_event" by lowercasing the name and adding the suffix.
        String name = "Audio";
        String eventName = name.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The screen title resource is also what analytics records for this screen.
        return getString(R.string.Audio565245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

//////////////////////////////////////////////////////////////////////////

    private String getRingtoneTypeName(int type)
    {
        // Maps the sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm
        // sound; any other value throws IllegalArgumentException, and the callers here pass only
        // those three.
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent screens come from the activity_000_classes string array.
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // Installs the audio_main layout, which holds the music_controls stub and the RecyclerView
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and list first, then restores saved state, then chooses how the playlist
        // is obtained: waiting on a busy manager, loading a saved copy, or building it at once
        // from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio565245_activity_title);

        // The stub becomes the music_controls layout; -1 is View.NO_ID, so the inflated root keeps
        // the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons, while the
        // other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip a full relayout on data
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so the default accent is looked up once.
        if (accentColor == -1)
            accentColor = AccentColors.getDefault(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // The flag and the pending item decide below whether a stale playlist reload is
            // skipped; a pending lookup alone also counts as restoring.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed back into the title view and statusText at once, before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Both refresh flags come back so onCreateOptionsMenu keeps the refresh item and
            // replays a pending progress display.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startAtFirstTrack = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list; expandability is worked out only on a fresh start,
        // since a restore brought it back.
        if (Audio565245_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio565245_track_types,
                                          R.array.Audio565245_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio565245_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            // With the manager idle, an expandable list is requested as a load of the saved file,
            // with a max age passed along as an extra.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio565245_track_types,
                                      R.array.Audio565245_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Reload only a day-old playlist, unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // A list that needs no expansion is built here from the four resource arrays, with
                // the fixed id the manager also uses, the saved modes and this class as owner, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio565245/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio565245_track_files,
                                                                                         R.array.Audio565245_track_titles,
                                                                                         R.array.Audio565245_track_descriptions,
                                                                                         R.array.Audio565245_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.owner = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this for a later load.
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotation is read once here; without a display it stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout after the base class signals a delayed
        // load.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy()
    {
        // A running info lookup is cancelled with interruption, so its callback does not reach a
        // destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Dropping the service here makes later callbacks skip every service call.
        audioService = null;
        if (blinkTask != null)
            blinkTask.stop();

        super.onDestroy();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on each pause keeps the scroll row, playback state and current track even if the
        // process is later killed.
        saveListPosition();

        retainingConfig = false;
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume()
    {
        super.onResume();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // request codes 1..3 stand for ringtone, notification and alarm sound
        switch (requestCode)
        {
            case 1:
                // On a grant, the track remembered in permissionTrackIndex is set as the sound
                // type for this code (1 to 1, 2 to 2, 3 to 4); a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtoneType(permissionTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtoneType(permissionTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtoneType(permissionTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, default case included, so a stale request is never replayed.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if the right was granted and a request is
        // remembered, the flow continues with the storage permission step; otherwise the request
        // is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestSoundPermissionAndSet(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries the playlist index as its item id and the action as its group id,
        // which onContextItemSelected switches on.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        // menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
        if (item != null)
        {
            // A real item gets its own title as header and a track info entry; a missing item gets
            // a generic header and no info entry.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when the device reports a phone type other than none.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // The cache and playback entries, each offered where its handler acts.
        if (item != null && item.isDownloadable() && !item.source.isLive())
        {
            // Play-when-cached and download are offered only for downloadable tracks that are not
            // live streams, the same check their handlers repeat.
            menu.add(11, position, 0, R.string.audio_context_menu_play_cached);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }

        // Cancel is offered whenever the cache service is bound, whether or not this track is
        // downloading.
        if (cacheService != null)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

        menu.add(14, position, 0, R.string.audio_context_menu_play);

        // Pause and stop appear only on the row the service's playlist holds as current.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position))
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }

        // Resetting the saved position needs the service, even for rows that are not current.
        if (audioService != null)
            menu.add(18, position, 0, R.string.audio_context_menu_reset);

        if (item != null)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // An item id of -1 carries no track index and goes to the base class, as does an unknown
        // group; every handled group returns true.
        if (item.getItemId() != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Setting a sound needs write-settings first; when it is already held the
                    // storage permission step runs, otherwise the system settings screen is
                    // requested and the flow resumes in onActivityResult.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(1, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(2, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(3, item.getItemId());
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;

                case 4:
                {
                    // Shares the selected track's now-playing text through the system chooser as
                    // plain text; a missing playlist or item gives a toast instead.
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null)
                            {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                }   break;

                // Only records the item and shows dialog 3; onPrepareDialog for that dialog starts
                // the actual lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // play once the track is downloaded
                case 11:
                {
                    // Plays a track once its download completes: the PLAY intent for the service
                    // is wrapped in a PendingIntent and handed to the cache side, which fires it
                    // when ready.
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive())
                    {
                        break;
                    }

                    // With flags 0 an existing PendingIntent that matches is returned unchanged,
                    // so each one gets a fresh request code from RequestCodes.next() to keep them
                    // apart.
                    int requestIndex = RequestCodes.next();
                    Playlist itemList = playlist;
                    String trackTitle = audioItem.title;

                    Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", item.getItemId());
                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                    if (itemList != null)
                        playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", itemList.id);

                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio565245_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty())
                        playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", trackTitle);

                    // A second PendingIntent that starts the manager's load of PLAYLIST_FILENAME
                    // is attached as an extra of the play intent.
                    Intent playlistIntent = Audio565245_PlaylistManager.createLoadIntent(this,
                                                                                         PLAYLIST_FILENAME);
                    PendingIntent playlistPending = PendingIntent.getService(this,
                                                                             RequestCodes.next(),
                                                                             playlistIntent,
                                                                             0);
                    playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT",
                                        playlistPending);

                    PendingIntent pending = PendingIntent.getService(this,
                                                                     requestIndex,
                                                                     playIntent,
                                                                     0);
                    if (pending != null)
                    {
                        // A bound cache service takes the request directly; otherwise the DOWNLOAD
                        // action with AUTOPLAY set and the pending intent is sent to a newly
                        // started service.
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(audioItem.uri, false, true, pending);
                        }
                        else
                        {
                            Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                            intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        // Without a PendingIntent nothing can start playback later, so the user is
                        // told instead.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }   break;

                // download
                case 12:
                    // Plain download without playback: direct through the bound service, or via
                    // the DOWNLOAD action with AUTOPLAY false.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // play
                case 14:
                case 15:
                    // Both group ids play the row's index through playTrack.
                    playTrack(item.getItemId());

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause
                case 16:
                    // Pause and stop act only on the service's current playlist, and only for rows
                    // whose index isCurrentIndex accepts.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId()))
                    {
                        // The service is told not to auto-play and to start at 0 before the pause
                        // action is sent as a service start command.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent control = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(control);
                    }
                    break;

                // stop
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId()))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent control = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(control);
                    }
                    break;

                // reset the saved position
                case 18:
                    // The current row is rewound in the service and its cache size set to 0; any
                    // other row only has its cache size cleared, which needs the cache service.
                    // Rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null)
                    {
                        boolean forgot = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(item.getItemId()))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUri(item.getItemId()), 0);
                            forgot = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(item.getItemId()), 0);
                            forgot = true;
                        }

                        if (forgot)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // delete the downloaded file
                case 19:
                    // The stored file is deleted through the bound cache service, or through the
                    // DELETE action when it is not bound.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the toolbar menu, keeping or removing share and refresh by their flags, and lets
        // refreshItem pick up a progress request that came in earlier.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed is shown now that refreshItem is
            // available.
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave handled false, the two shuffle entries among them, are also passed on
        // to the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before expanding, since the new list restores it in
                // refreshPlaylistView.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; without one nothing
                // changes and the base class sees the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent only to a connected service but is reported handled either way.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";

                // The share text prefers the service's track name, skipping the no-track text. The
                // item's uri is appended when hasUrl allows it. Without a track the playlist's
                // current item is used instead.
                if (audioService != null && audioService.hasTrack())
                {
                    // The service's title counts unless it is empty or the no_track text; with a
                    // web uri, that uri is appended after a space.
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0)
                    {
                        if (!name.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, name);
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track in the service, the playlist's current item is shared through
                    // getNowPlayingText.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
            }   break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entry matching the current shuffle mode and the one matching the repeat
        // mode each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                 : R.id.shuffle_mode_on;

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Any unexpected mode falls through to OFF so exactly one repeat entry is checked.
                switch (mode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the collected track info and dialog 3 is the progress dialog while it is
        // fetched; other ids go to the base class.
        Dialog dialog;

        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(DialogInterface dialogInterface, int which)
                           {
                               // Closing the dialog by OK or by cancelling clears the flag, so a
                               // later restore does not reopen it.
                               showingTrackInfo = false;
                           }
                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(DialogInterface dialogInterface)
                           {
                               showingTrackInfo = false;
                           }
                       }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }   break;
        }

        return dialog;
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
        // lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            default:
                break;

            case 2:
                // Filled only while the flag is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, separator and text together when
                    // the value is non-empty, and hides all three otherwise; album, year,
                    // shoutcast and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Non-live tracks read embedded metadata from the asset or the file; live streams
                // are looked up online unless their uri failed last time, in which case only the
                // basic fields are shown.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (!item.source.isLive())
                    {
                        pendingItem = item;

                        // shared by the asset and the file metadata readers
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

                        // Assets are opened relative to the playlist folder; for example folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            pendingTask = new AssetInfoTask(callback);
                            try
                            {
                                String filename = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    filename = playlist.folder + "/" + filename;

                                ((AssetInfoTask) pendingTask).execute(
                                        new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is dropped and
                                // a fallback runnable is posted to the handler.
                                e.printStackTrace();

                                pendingTask = null;

                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Any other local track has its metadata read from the path in its
                            // uri.
                            pendingTask = new FileMetadataTask(callback);
                            ((FileMetadataTask) pendingTask).execute(new String[] {item.uri});
                        }
                    }
                    else if (hasNewHtml(item.uri))
                    {
                        // The online callback will call showTrackInfo with the result; on failure
                        // it may record the uri in lastBadHtml.
                        pendingItem = item;

                        OnlineMetadataTask.LookupCallback callback = new TrackLookupCallback(this, item);

                        pendingTask = new OnlineMetadataTask(callback);

                        ((OnlineMetadataTask) pendingTask).execute(new String[] {item.uri});
                    }
                    else
                    {
                        // A stream whose last lookup failed skips the network and shows title and
                        // description with the empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Nothing is pending, for example after a restore, so the progress dialog is
                    // removed and a toast says no track info could be fetched.
                    if (handler != null)
                        handler.post(new TrackInfoErrorRunnable(this));
                }
        }
    }

    /**
     * Clears the pending lookup at once, then builds the dialog text on the handler. The metadata
     * block is used only for a real result, not TrackMetadata.empty().
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Pending state is cleared at once, so a cancel arriving before the posted runnable finds
        // nothing to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Runs on the handler: the progress dialog goes first, then dialog 2 is shown
                    // with the new text.
                    removeDialog(3);

                    // The empty metadata is compared by identity, so only a real lookup result
                    // adds the stream block.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String newline = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after a blank line;
                        // for example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle()
                                                                         : item.title;
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                                                                            : R.string.metadata_status_offline)
                                             + newline + getString(R.string.metadata_current_listeners,
                                                                   metadata.currentListeners,
                                                                   metadata.uniqueListeners)
                                             + newline + getString(R.string.metadata_peak_listeners,
                                                                   metadata.peakListeners)
                                             + newline + getString(R.string.metadata_max_listeners,
                                                                   metadata.maxListeners)
                                             + newline + getString(R.string.metadata_bitrate,
                                                                   metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // An online lookup supplies no artist, album or year, so those sections are
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop()
    {
        // Saves an expandable list unless the manager is still saving or expanding, cancels the
        // cache sync, unbinds both services, unregisters the receivers and drops cached views,
        // reversing onStart.
        super.onStop();

        if (playlistExpandable &&
            !Audio565245_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that was requested but not yet connected.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // The cache service reference is dropped here, so CacheSyncTask and the menu handlers
            // see it as unbound.
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups, and trackTitleView being null makes updateControls
        // set the title again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress so it does not stay shown across the stop.
        hideRefreshAction();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read anew on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if it is not
        // running; the result comes in audioConnection.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.selratia.rauf_raik.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Binding the cache service leads to cacheConnection selecting the cache and starting
            // a sync.
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Receivers are registered only when their field is null, matching the nulling in
            // onStop, so each is registered once per start.
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls are refreshed at once from whatever state is known, before the service
        // connection arrives.
        updateControls();
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list a restart re-expands after a completed expansion, or reloads a
        // saved copy older than a day; other manager statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio565245_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000;

                loadPlaylistIfStale(maxAge);
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the state that onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

//////////////////////////////////////////////////////////////////////////

    private void loadPlaylistIfStale(long maxAge)
    {
        // Asks the manager to load PLAYLIST_FILENAME with the given max age; the answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565245.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio565245_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

//////////////////////////////////////////////////////////////////////////

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist built from the id, modes and owner but no resource
        // arrays, then asks it to expand the four arrays and save the result; the answer arrives
        // as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565245.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio565245_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio565245/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio565245_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565245_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565245_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565245_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565245_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress until the manager reports back and hideRefreshAction runs.
        showRefreshAction();
    }

//////////////////////////////////////////////////////////////////////////

    // Checks the cache entries of this list once both the list and the cache service are there.
    private void syncCache()
    {
        // Starts a sync only when both the list and the cache service exist and no earlier task is
        // still pending or running.
        if (playlist != null && cacheService != null &&
            (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistView()
    {
        // Creates the adapter once with this activity as its three listeners and afterwards only
        // swaps its playlist, then restores the scroll row and syncs the cache.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio565245));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        syncCache();

        // A pending auto-play is honoured here only when the service is stopped, or is
        // paused on a different playlist. In every case autoPlayTrack is consumed.
        if (playlist != null && audioService != null)
        {
            // For example, a service paused on this same playlist is left alone, while one stopped
            // or paused on another list starts the requested track.
            if (autoPlayTrack >= 0)
            {
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !areSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            if (startAtFirstTrack)
            {
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !areSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither request pending nothing is consumed, so the shared reset below is
                // skipped.
                return;
            }

            startAtFirstTrack = false;
        }
    }

//////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds this playlist, whatever its playback state.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

//////////////////////////////////////////////////////////////////////////

    private void playTrack(int index)
    {
        // Marks the index current, then plays it only if the adapter yields an item there and the
        // service is connected; otherwise only the index changes.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
                                         : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The service gets this playlist and then a play command with the track index as a
            // started-service intent.
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes the next updateControls set the title from the service.
            trackTitleView = null;

            // An unbound service is bound with the same intent so the connection callback
            // refreshes the controls; a bound one is refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private String getNowPlayingText(AudioItem item)
    {
        // Formats "Title (artist, album, year)" from the non-empty parts, e.g. "Song", artist "A",
        // year "1999" gives "Song (A, 1999)". The uri is appended when hasUrl allows it. Without
        // a title only the uri is used. The result is always wrapped in the listening_to string.
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String year, artist, album;

                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

//////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", MODE_PRIVATE);
    }

//////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved preference wins, and a missing key reads as SEQUENTIAL; the playlist, then the
        // service, then SEQUENTIAL are used only when no preferences object is available.
        Playlist.ShuffleMode mode = loadShuffleModePref();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

//////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode, with OFF as the default when nothing else gives a mode.
        Playlist.RepeatMode mode = loadRepeatModePref();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

//////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string names no ShuffleMode constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                                   prefs.getString(PLAYLIST_MODE_PREF,
                                                   Playlist.ShuffleMode.SEQUENTIAL.name()))
                             : null;
    }

//////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string names no RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(
                                   prefs.getString(REPEAT_MODE_PREF,
                                                   Playlist.RepeatMode.OFF.name()))
                             : null;
    }

//////////////////////////////////////////////////////////////////////////

    private void savePlaylist()
    {
        // The playlist is placed in the manager's static holder before the SAVE command is
        // started, so the manager saves this list.
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565245.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio565245_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio565245_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

//////////////////////////////////////////////////////////////////////////

    private void restoreListPosition()
    {
        // Reads the row from this activity's own preferences, falling back to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // With no fully visible row, RecyclerView reports NO_POSITION, which is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        // Playback state and current index are saved with the row; commit writes
                        // synchronously before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings()
    {
        // Before API 23 the right is granted at install, so only newer versions ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
                                                             : Settings.System.canWrite(this);
    }

//////////////////////////////////////////////////////////////////////////

    private boolean hasPhoneService()
    {
        // Only a reported phone type of none counts as no phone; a missing TelephonyManager is
        // treated as having one.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyService != null)
        {
            switch (telephonyService.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }

        return true;
    }

//////////////////////////////////////////////////////////////////////////

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes, so read-only or absent storage counts as not mounted.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

//////////////////////////////////////////////////////////////////////////

    private void showRefreshAction()
    {
        // Expands the refresh item's action view as a busy sign; with no item yet, progressPending
        // records the request for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void hideRefreshAction()
    {
        // Clears the pending request even when there is no item to collapse.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

//////////////////////////////////////////////////////////////////////////

    private void updateControls()
    {
        // Re-reads the seek bar each call. On this playlist with a track it sets the bar's range
        // to the duration, shows position and total time and starts polling while playing;
        // otherwise it disables and zeroes everything and shows no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final int currentPosition;

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view was dropped or only the
                    // no_track text is shown, so a real title set elsewhere is kept.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getTrackTitle());

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int totalDuration;

                    // A duration of -1 is shown as 0:00, the same as an unknown position.
                    totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing; progressUpdater stops itself once
                    // playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only drags by the user seek, and only when
                // the service holds this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so no row keeps a playing marker after the service leaves this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and a missing view makes this a no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

//////////////////////////////////////////////////////////////////////////

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

//////////////////////////////////////////////////////////////////////////

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service on another playlist counts as not playing here; exactly one of play
        // and pause is visible once both buttons are found.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

//////////////////////////////////////////////////////////////////////////

    private void stopBlinking()
    {
        // Only runs when the time view exists and then leaves it visible, since a blink may have
        // stopped while it was hidden.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String text)
    {
        // statusText is stored even if the view is missing, so saved state and the no_track
        // comparisons stay current.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint()
    {
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // A primary colour of -1 leaves the controls bar as it is; the accent is always passed on
        // to applyThemeColors.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }

//////////////////////////////////////////////////////////////////////////

    private void applyThemeColors(int color)
    {
        // -1 means take the accent from the toolbar theme; if that theme attribute is missing,
        // activeColor keeps its previous value, initially 0xDFFFFFFF.
        if (color == -1)
        {
            int attr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                color = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, attr));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive colour is a tint of the active one from the same theme, used for the
        // shuffle and repeat indicators when they are off.
        inactiveColor = activeColor;
        int inactiveTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0)
            inactiveColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, inactiveTheme), activeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

//////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
    {
        // Buttons act through service commands when possible; prev and next instead move the local
        // playlist when the service is not on it.
        if (view == null)
            return;

        int id_ = view.getId();

        if (id_ == R.id.play)
        {
            if (audioService != null)
            {
                // The play command carries the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id_ == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id_ == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
        }
        else if (id_ == R.id.prev)
        {
            // With the service on this playlist the previous command goes to it; otherwise only
            // the playlist's current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id_ == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id_ == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (id_ == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
            // mode.
            String message;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    message = getString(R.string.repeating_current_song);

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);

                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Sets the mode on both lists and shuffles each when turning shuffle on; the service's
        // list is skipped when it is the identical list, so one list is not shuffled twice. The
        // mode is then saved and the toast shown.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist()
                                                    : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !serviceList.isIdentical(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

//////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Sets the mode on the service and the playlist, refreshes the indicator, saves the
        // preference and shows the toast if a message is given.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

//////////////////////////////////////////////////////////////////////////

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL shows the plain icon in the inactive colour, SHUFFLE keeps the current icon
        // in the active colour, and any other value gets the plain icon in the inactive colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color = activeColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the plain icon in the inactive colour, ONE_TRACK the single-track icon and
        // ALL_TRACKS the plain icon, both in the active colour applied at the end.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color = activeColor;

            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void showToast(String message)
    {
        // Empty or null messages are ignored; others replace the text of the reused toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

//////////////////////////////////////////////////////////////////////////

    private boolean hasNewHtml(String html)
    {
        // True for any non-null uri other than the last failed one, so a null uri never triggers
        // an online lookup.
        return html != null && !html.equals(lastBadHtml);
    }

//////////////////////////////////////////////////////////////////////////

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both OK and Cancel and tells them apart by the button id;
        // dismissing the dialog goes to cancelListener.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        dialog.create().show();
    }

//////////////////////////////////////////////////////////////////////////

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Remembers the request, then asks the user whether to open the system write-settings
        // screen for this package; the answer returns to onActivityResult under
        // WRITE_SETTINGS_REQUEST.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int multiButtonId)
                              {
                                  switch (multiButtonId)
                                  {
                                      case REQUEST_PERMISSION_BUTTON:
                                      {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.selratia.rauf_raik"));
                                          startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                      }   break;

                                      case CANCEL_BUTTON:
                                      default:
                                          permissionRequestCode = -1;
                                          permissionTrackIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

//////////////////////////////////////////////////////////////////////////

    private void requestSoundPermissionAndSet(final int requestCode, final int trackIndex)
    {
        // Remembers the request, then either asks for storage permission, first with a rationale
        // dialog if the system suggests one, or, when already granted, sets the sound at once and
        // clears the request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int multiButtonId)
                                      {
                                          switch (multiButtonId)
                                          {
                                              case REQUEST_PERMISSION_BUTTON:
                                                  ActivityCompat.requestPermissions(Audio565245.this,
                                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    permissionRequestCode);
                                                  break;

                                              case CANCEL_BUTTON:
                                              default:
                                                  permissionRequestCode = -1;
                                                  permissionTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The sound kind is used as the permission request code, which
                // onRequestPermissionsResult maps back.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // request codes 1..3 map to the ringtone types 1, 2 and 4
            switch (requestCode)
            {
                case 1:
                    setTrackAsRingtoneType(trackIndex, 1);
                    break;

                case 2:
                    setTrackAsRingtoneType(trackIndex, 2);
                    break;

                case 3:
                    setTrackAsRingtoneType(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // Cleared only in this branch; on the request paths onRequestPermissionsResult clears
            // it.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

//////////////////////////////////////////////////////////////////////////

    private void setTrackAsRingtoneType(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a phone for ringtones; each failure shows a toast and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        else
            item = null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Only type 1, the ringtone, needs telephony; notification and alarm sounds go ahead
        // without it.
        if (!hasPhoneService() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the type; it reports back
        // through the RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

//////////////////////////////////////////////////////////////////////////

    private final static String PLAYLIST_FILENAME = "Audio565245_playlist.json";

    /**
     * The cache file selected on connect; entries of the older file below are merged into it and
     * that file deleted.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";

    private final static String CACHE_FILENAME_V0 = "Audio565245_cache.dat";

    /**
     * Preference keys in the getPrefs file holding the repeat and shuffle mode names.
     */
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";

    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Request code that onActivityResult matches for the return from the write-settings screen.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Button ids the confirm dialog listeners switch on: positive starts the request, negative
     * cancels it.
     */
    private final static int REQUEST_PERMISSION_BUTTON = DialogInterface.BUTTON_POSITIVE;
    private final static int CANCEL_BUTTON = DialogInterface.BUTTON_NEGATIVE;

//////////////////////////////////////////////////////////////////////////

static final class TrackLookupCallback implements OnlineMetadataTask.LookupCallback {
    /**
     * The activity and the item the online lookup was started for; the result is shown for this
     * item even if another lookup began since.
     */
    final Audio565245 audio;

    final AudioItem item;

    TrackLookupCallback(Audio565245 container, AudioItem newItem) {
        this.audio = container;
        this.item = newItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Hands the result to showTrackInfo, which clears the pending state and shows dialog 2 on
        // the handler.
        audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int failureCode) {
        // The stream URL is kept in lastBadHtml only for failure codes -3 and -1. Other
        // failures are ignored.
        if ((failureCode == -3) || (failureCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}

/**
 * Receives embedded metadata from the asset or file reader and fills the dialog 2 fields for the
 * item it was created with.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio565245 audio;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio565245 container, AudioItem newItem) {
        this.audio = container;
        this.item = newItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and pending state cleared first, so a later request
        // starts a fresh lookup.
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year so those
        // sections are hidden.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        // The flag is set before showDialog so onPrepareDialog fills the view.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}

/**
 * Posted to the handler when dialog 3 is prepared with nothing pending; it removes the progress
 * dialog and shows the unable_to_get_track_info toast.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    final Audio565245 audio;

    TrackInfoErrorRunnable(Audio565245 container) {
        this.audio = container;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
}
