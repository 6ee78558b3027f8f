/*
 * Drives a music screen that shows one playlist as a list with player controls, and passes
 * playback to a bound AudioService and downloads to a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or requested from the Audio565238_PlaylistManager
 * service as LOAD, EXPAND and SAVE intents. The manager's result comes back as local broadcasts to
 * PlaylistManagerReceiver, which reads it through the manager's static getCurrentPlaylist. The
 * playlist, audioService and cacheService fields are shared by the service connections, the
 * receivers, the click handlers and the background CacheSyncTask. onCreate builds the views and
 * starts loading, onStart binds both services and registers the receivers, and onStop saves the
 * list, cancels the cache sync, unbinds and unregisters, so these calls must stay paired.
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

/**
 * One object acts as the click listener for the control buttons and as the track-click and
 * context-menu listener for the rows of PlaylistAdapter, so every row and button event comes back
 * to the handlers below.
 */
public class Audio565238 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded, and
     * carried through recreation in the saved state.
     */
    private boolean needRefresh;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * replays the progress display once refreshMenuItem is known.
     */
    private boolean progressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * gates the load, save and restart paths.
     */
    private boolean playlistExpandable;
    /**
     * Both colors start from this fixed value until applyToolbarColors replaces them from the
     * toolbar theme or the swatch text color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * -1 means not loaded yet; onCreate fills it from AccentColors.getDefault, and the share
     * actions use its name as fallback text.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested marks a bindService call
     * already made; onStop unbinds when either is set, and onStart binds only when neither is.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    /**
     * Asks for track 0 to start once both the playlist and the service are present;
     * onServiceConnected and refreshPlaylistView read it and clear it after acting.
     */
    private boolean autoStartPending;
    private Playlist playlist;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * True while the track info dialog (id 2) should be up; its OK and cancel handlers clear it,
     * and it is saved so the dialog returns after recreation.
     */
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each blinker tick so the current time shows and hides in turn while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Vertical scroll of the info dialog, read from its scroll view when state is saved and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
	private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The trackInfo strings hold the text the info dialog shows; fillShoutcastInfo fills them and
     * onSaveInstanceState and onCreate carry them through recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live item's uri before an online metadata fetch; volatile, so a write from
     * another thread is seen by the next read. It is restored from and saved to the instance
     * state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private AudioCacheApi pendingDownload;
    /**
     * -1 means no request is pending; otherwise it holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index while a permission dialog or the settings screen
     * is open.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Item whose info is being looked up; set from the context menu, read by onPrepareDialog for
     * dialog 3 and parcelled into the saved state so a lookup can be restarted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, if any; cancelling the progress dialog and onDestroy both
     * cancel it.
     */
    TrackInfoTask infoTask;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with the activity, so runnables from showTrackInfo and onPrepareDialog run on the
	 * looper of the thread that built it, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 for none; it is played once both a playlist
	 * and the service are present, then reset to -1.
	 */
	private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * At most one sync runs at a time; syncCache starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Returns true only for a non-null string different from lastBadHtml; a null argument gives
     * false. For example, with lastBadHtml null and s "x", the result is true.
     */
    private boolean differsFromLastBadHtml(String s) {
        if(s != null && !s.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reads the service out of the binder's serviceRef; the result can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so they show at once whether the service already
            // plays this screen's list.
            refreshPlayerUi();

            if((audioService != null) && isPlayingCurrentPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if(playlist != null) {
                if(audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // Three cases: a service with no or an empty list receives this screen's list;
                    // a service already playing the same list is adopted, so the field and the
                    // adapter share the service's instance with its index and state; a service
                    // playing a different list is left alone.
                    if((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if(playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // An explicit autoPlayTrack wins over autoStartPending, and both are cleared
                    // so the start happens only once.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if(autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }

            // The shuffle and repeat icons are redrawn from getShuffleMode and getRepeatMode,
            // which fall back to the playlist or the service only when the preferences are
            // missing.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * AudioCacheService connection
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound stays true until onStop; onServiceDisconnected does not clear it.
            cacheBound = true;

            // The calls run in this order so syncCache starts only after both cache file names
            // have been passed to the service.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio565238_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the pending download is dropped; cacheService and cacheBound keep their values
            // until onStop resets them.
            pendingDownload = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; startBlinking runs it
     * on pause and stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second while the service plays; it posts itself
     * again only while isPlaying is true, so pausing or stopping ends the loop. A position of -1
     * is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) return;

            if(seekBar != null) {
                int position = audioService.getPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying()) {
                    // Posting through the seek bar ties the next run to the view's handler;
                    // refreshPlayerUi starts the loop.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sends a LOAD request for "Audio565238_playlist.json" to the playlist manager service with
     * the given maximum age; PlaylistManagerReceiver handles the broadcasts for a loaded or
     * not-loaded playlist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565238.PlaylistManager.action.LOAD", null, this, Audio565238_PlaylistManager.class);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565238_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With metadata, the title becomes the item title, a blank line and the song title, e.g. item
     * "Radio One" and song "Tune" give "Radio One", an empty line, then "Tune", and
     * trackInfoShoutcast gets five lines: status, current and unique listeners, peak, maximum and
     * bitrate. Without metadata, only the item title remains and the statistics text is empty.
     * Artist, album and year are cleared in every case and the description comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata trackInfo) {
        String shoutcastText;

        // The check against TrackMetadata.empty() compares references, so only that exact instance
        // counts as no metadata.
        if((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
            String eol = System.getProperty("line.separator");

            if(trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero online value is reported as online.
            shoutcastText = getString(trackInfo.online != 0 ? com.selratia.rauf_raik.R.string.metadata_status_online : com.selratia.rauf_raik.R.string.metadata_status_offline) + eol +
                    getString(com.selratia.rauf_raik.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                    getString(com.selratia.rauf_raik.R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                    getString(com.selratia.rauf_raik.R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                    getString(com.selratia.rauf_raik.R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the handler's looper drops the progress dialog,
     * fills the info fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        infoTask = null;
        pendingItem = null;

        if(handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog(3) discards the progress dialog, so the next showDialog(3) creates
                // it again and runs onPrepareDialog.
                removeDialog(3);
                fillShoutcastInfo(item, trackInfo);
                // The scroll resets to zero so new info opens at the top; onPrepareDialog scrolls
                // to trackInfoScrollY.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    /**
     * False without a bound cache service or for a null or empty file name; otherwise true when a
     * file exists at the path the service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        // The field is read once into a local, so the null check and the getItemPath call use the
        // same reference even if onStop clears the field meanwhile.
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Runs off the main thread to reconcile the cache service's records with this playlist, then
     * redraws the list when any record changed. syncCache sets activity before execute, and
     * doInBackground needs it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio565238 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and cache service are read once at the start; later changes to the
            // fields do not affect this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean anyChanges = false;

            if((playlist != null) && (cacheService != null)) {
                // wifi holds isCacheAllowed and online holds isAutoDownloadAllowed; the rules
                // below use them under these names.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean online = NetworkState.isAutoDownloadAllowed();

                // With the player bound, the loop also sets playing states and stops stale ones;
                // without it, the else branch only checks pinned and downloaded records.
                if(activity.audioService != null) {
                    // The current item counts only when the service plays this same playlist.
                    // Otherwise AudioItem.empty() stands in, so no track here is treated as the one
                    // playing.
                    boolean matchesCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();

                    for(int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);

                        if(listItem == null) {
                            continue;
                        }

                        String uri = listItem.uri;
                        boolean sameItem = listItem.matches(currentItem);

                        // A pinned record whose file is missing, or that may not be cached now, is
                        // unpinned. An unpinned DOWNLOADED record is pinned when its file exists
                        // and caching is allowed, and otherwise goes back to NONE.
                        if(cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if(cacheItem.pinned) {
                                if(!(wifi && activity.hasCachedFile(cacheItem.fileName))) {
                                    cacheService.setItemFlag(uri, false);
                                    anyChanges = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                anyChanges = true;
                            }

                            // cacheState is read from the record object fetched before the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A QUEUED record starts downloading only when online, downloadable
                            // and not live. A PLAYING or STREAMING record for a track that is not
                            // the one playing in this list becomes STOPPED.
                            if(online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if(listItem.isDownloadable() && !listItem.source.isLive()) {
                                    cacheService.download(listItem.uri);
                                }
                            } else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!matchesCurrent || !sameItem)) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }

                        // For the track the service plays in this list: STREAMING or PLAYING while
                        // it plays, PAUSED while paused, and when neither holds the loop continues
                        // without marking a change. For example, with track 2 streaming, its
                        // record becomes STREAMING, while a stale PLAYING record on track 0 became
                        // STOPPED above.
                        if(matchesCurrent && sameItem) {
                            CacheItem.CacheState newState;

                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if(!activity.audioService.isPaused()) {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            cacheService.setItemStatus(uri, newState);
                            anyChanges = true;
                        }
                    }
                } else {
                    int total = playlist.size();

                    for(int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);

                        if(listItem == null) {
                            continue;
                        }

                        String uri = listItem.uri;

                        if(cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // Same pinned and downloaded rules as above; records in any other
                            // state are skipped with continue so anyChanges is not set for them.
                            if(cacheItem.pinned) {
                                if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }

                                cacheService.setItemFlag(uri, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            anyChanges = true;
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return anyChanges;
        }

		@Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws only when the task was not cancelled and something changed, and only when
            // the list view exists.
            if(!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.selratia.rauf_raik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers; registered in onStart and removed in onStop, so
     * answers that arrive while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the list shown until now; it is true when the service is bound and either has no
                // list or plays that same list.
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and applied to the new list, so a reload
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static field, read here with
                // getCurrentPlaylist.
                Playlist currentPlaylist = Audio565238_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is set to the new list, so the service gets it with
                    // the index of the track it is already playing.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saves after a plain load; the expand path below skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // If the service was playing this list, it receives the new instance and
                    // starts from index 0.
                    if(playing) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if((audioService != null) && isPlayingCurrentPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the list is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio565238_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if(playing) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }
                }

                // Ends the refresh progress started by expandPlaylist whether or not a new list
                // was produced.
                hideRefreshAction();
            } else if("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name outside PlaylistStatus; only
                // ERROR_EXPANDING has an action here, which ends the refresh progress.
                String statusValue = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                    }
                }
            }
        }
    }

    /**
     * Receiver for playback updates
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list, so another
            // list's playback does not change these controls.
            if(!isPlayingCurrentPlaylist()) return;

            if("com.selratia.rauf_raik.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selratia.rauf_raik.extra.STATE");
                intent.getIntExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and zeroes the bar; Stopped resets progress;
                // Playing refreshes all controls; Paused swaps to the play button and starts the
                // time blink.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared only when it shows something other than the
                        // no_track text, so that label stays.
                        if((statusText != null) && !statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                }

                // Rows are redrawn after each state change, as their display depends on the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.selratia.rauf_raik.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.rauf_raik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.rauf_raik.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track label. Non-empty text is blanked when the
                // service is stopped and the title shows something other than no_track.
                if((text == null) || (text.length() == 0)) {
                    text = getString(com.selratia.rauf_raik.R.string.no_track);
                } else {
                    if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if((statusText != null) && !statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if("com.selratia.rauf_raik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.selratia.rauf_raik.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title when the broadcast carries one.
                String message = intent.getStringExtra("com.selratia.rauf_raik.extra.ERROR_MESSAGE");

                if(message != null) {
                    setTrackTitle(message);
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
     * Toggles the state of shuffle button and saves value
     *
     * @param mode PlaylistMode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The mode goes to this screen's list and to the service's list; the service's list is
        // reshuffled only when isIdentical does not report it as the list just shuffled here. The
        // mode is saved under "PLAYLIST_MODE", which getShuffleMode reads first, and a non-empty
        // toast text is shown.
        if(playlist != null) {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if((mode == Playlist.ShuffleMode.SHUFFLE)) {
                if((playlist == null) || (!currentPlaylist.isIdentical(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if(prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is stored before the method
                // returns.
                prefsEdit.commit();
            }
        }

        if(toast != null && !toast.isEmpty()) {
            showToast(toast);
        }
    }

    /**
     * One Toast is created lazily and reused; setText replaces its message, so repeated taps
     * update one toast instead of queueing several. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message == null || message.isEmpty()) return;

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventSuffix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and to this list, redraws the indicator, saves it under
     * "REPEAT_MODE" and shows a non-empty toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if(prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if(toast != null && !toast.isEmpty()) {
            showToast(toast);
        }
    }

    /**
     * Gives the manager a list built from an expander with the playlist id, modes and owner, then
     * sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING, and shows the refresh
     * progress. The EXPANDED or ERROR broadcast hides the progress again.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.selratia.rauf_raik.Audio565238.PlaylistManager.action.EXPAND", null, context, Audio565238_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio565238/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // The list is set through the static setter before startService, so the manager can find
        // it when it handles the intent.
        Audio565238_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILES_RES_ID", com.selratia.rauf_raik.R.array.Audio565238_track_files);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TITLES_RES_ID", com.selratia.rauf_raik.R.array.Audio565238_track_titles);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selratia.rauf_raik.R.array.Audio565238_track_descriptions);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selratia.rauf_raik.R.array.Audio565238_track_types);
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565238_playlist.json");
        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Checks the cache records of this list once both the list and the cache service are there.
     */
    private void syncCache() {
        // Starts only when both the list and the cache service exist and no sync is running; the
        // cache connection and refreshPlaylistView both call it, so whichever brings in the second
        // of the two starts the sync.
        if((playlist != null) && (cacheService != null)
                && ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED))) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Returns early when there is no list view. The first call creates the adapter and later calls
     * swap its playlist; then the saved scroll is restored, a cache sync is requested and any
     * pending auto-play is handled.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.selratia.rauf_raik.R.layout.audio_list_row_audio565238));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started only when the service is stopped, or paused on a different
                // list, so playback already running is not interrupted. For example, with
                // autoPlayTrack 3 and the service paused on this same list, nothing plays and
                // autoPlayTrack is still reset to -1.
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request pending there is nothing to clear, so the method ends
                // here.
                if(!autoStartPending) {
                    return;
                }

                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }

            autoStartPending = false;
        }
    }

    /**
     * Hands the given playlist to the service, keeping the track that is currently playing
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Returns early without a service or a list. In both receiver calls the playlist field
        // already equals newPlaylist when this runs.
        if((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist currentPlaylist = audioService.getPlaylist();

        if(currentPlaylist != null) {
            Playlist.reset();

            // When the service's list is the same list as the new one but does not match the
            // field, the current index is carried over. The service list's index is kept if its
            // item is the service's current item; otherwise the new list is searched by item, then
            // by uri. For example, a service playing "a.mp3" at index 4 of the old list sets index
            // 2 in a new list that holds it at position 2.
            if(!currentPlaylist.matches(playlist)) {
                if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = currentPlaylist.getCurrentIndex();

                if((index == -1) || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if(index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if(newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The list takes the service's state, which saveListPosition later stores as
            // "playerState".
            newPlaylist.playbackState = audioService.getState();
        }

        // Reached unless the service plays a different list, which returns early above; the
        // service then starts from index 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if(position < 0) {
            return;
        }

        playTrack(position);
        getEventSuffix();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.selratia.rauf_raik.R.string.Audio565238_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(com.selratia.rauf_raik.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared themeHelper decides this with the "material" key.
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Menu items use the context-menu group as the action and the item id as the track
        // position, which onContextItemSelected decodes. For example, a long press on row 5 adds
        // items with id 5 in groups 6, 1, 2 and so on.
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if(item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(com.selratia.rauf_raik.R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone; hasPhoneService also reports true when no
                // TelephonyManager is available.
                if(ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    contextMenu.add(2, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    contextMenu.add(3, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    contextMenu.add(4, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_share);
                }
                // The cache and playback entries, each offered where its handler acts.
                if((item != null) && item.isDownloadable() && !item.source.isLive()) {
                    contextMenu.add(11, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_play_cached);
                    contextMenu.add(12, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_download);
                }
                if(cacheService != null) {
                    contextMenu.add(13, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_cancel_download);
                }
                contextMenu.add(14, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_play);
                // Pause and stop are offered only for the row that is current in the list the
                // service plays.
                if((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    contextMenu.add(16, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_stop);
                }
                if(audioService != null) {
                    contextMenu.add(18, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_reset);
                }
                if(item != null) {
                    contextMenu.add(19, position, 0, com.selratia.rauf_raik.R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found. The view is looked up once and
        // cached; playTrack and onStop reset the cache to null so it is found again.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(com.selratia.rauf_raik.R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Marks the position current in the list, then takes the item from the adapter; with no
     * adapter or no item nothing starts. Otherwise the service gets the list with auto-play off
     * and a play intent carrying TRACK_INDEX, and the activity binds if not bound yet.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;

                // The intent is sent with startService before binding, so the service keeps
                // running as a started service after the activity unbinds.
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Reads "listIndex" (default 0) from the activity's own preferences file, which is separate
     * from the file getPrefs uses.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition gives -1), plus the list's playback state and
     * current index.
     */
    private void saveListPosition() {
        if(layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int selected = ((firstVisible == -1) ? 0 : firstVisible);
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if(prefsEdit != null) {
                prefsEdit.putInt("listIndex", selected);

                if(playlist != null) {
                    prefsEdit.putString("playerState", playlist.playbackState.name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEdit.commit();
            }
        }
    }

    /**
     * Looks up the seek bar if not cached, sets it to 0 and the time label to "0:00".
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(com.selratia.rauf_raik.R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True only with a bound service, a list, and isSamePlaylist reporting the service's list as
     * this one; most UI updates here depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is made visible after stopping, so it is not left hidden mid-blink;
        // without a cached view the blinker is not stopped here.
        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setCurrentTime(String position) {
        // Like the other setters here, the view is found on first use and cached in the field.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.selratia.rauf_raik.R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With a menu, the refresh item's action view is expanded to show progress; before the menu
     * exists, progressWhenReady defers it until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // the menu is not created yet, show the progress once it is
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action if there is one and clears any deferred request.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call. When the service does not play this list, all
     * controls are reset to zero and the no_track title and seeking is disabled. Otherwise the bar
     * is enabled, its maximum set to the duration, position and total shown (-1 shows as "0:00"),
     * the progress loop started while playing, and a seek listener attached.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(com.selratia.rauf_raik.R.id.seekbar);

        if(seekBar != null) {
            if((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.selratia.rauf_raik.R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is used only when no title is shown yet or the title is
                    // the no_track label, so a text set by a broadcast is kept.
                    if((titleView == null) || (statusText == null) || statusText.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop, which stops itself when
                    // playback stops.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromTouch false, so they don't send seeks back to the service.
                        if(fromTouch && (audioService != null)) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the list through the manager's static setter before sending SAVE for
     * "Audio565238_playlist.json".
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selratia.rauf_raik.Audio565238.PlaylistManager.action.SAVE", null, this, Audio565238_PlaylistManager.class);

        intent.putExtra("com.selratia.rauf_raik.PlaylistManager.extra.FILENAME", "Audio565238_playlist.json");
        Audio565238_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the write-settings grant checked by
        // Settings.System.canWrite; older versions return true.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request sent from requestWriteSettingsPermission. If the grant was given,
        // the stored ringtone request is retried; otherwise the pending values are cleared.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with result code 50, while cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(com.selratia.rauf_raik.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri moduleUri = Uri.parse("package:com.selratia.rauf_raik");

                                intent.setData(moduleUri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Without the storage permission, it either shows a rationale dialog first or requests it at
     * once, with the group id 1, 2 or 3 as request code for onRequestPermissionsResult. With the
     * permission, group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound, then the
     * pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, writePermission);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                showConfirmDialog(getString(com.selratia.rauf_raik.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch(whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which still holds
                                        // the value stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio565238.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writePermission}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // OK and Cancel share one listener, which tells them apart by whichButton; dismissing
        // without a button goes to cancelListener.
        builder.setMessage(message)
        		.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
        // NONE does.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks below are
        // reached only when getPrefs returns null.
        Playlist.ShuffleMode result = loadShuffleMode();

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(s);
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode defaults to OFF, so the fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode result = loadRepeatMode();

        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(s);
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        // Both the modes and the other screens' audio settings are kept in this named private
        // file.
        return getSharedPreferences("com.selratia.rauf_raik.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException.
        int resId;

        if(type == RingtoneManager.TYPE_RINGTONE) {
            resId = com.selratia.rauf_raik.R.string.ringtone;
        } else if(type == RingtoneManager.TYPE_NOTIFICATION) {
            resId = com.selratia.rauf_raik.R.string.notification_sound;
        } else if(type == RingtoneManager.TYPE_ALARM) {
            resId = com.selratia.rauf_raik.R.string.alarm_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and a phone for the ringtone type; each failure shows a long toast and returns.
        // Otherwise SetRingtoneService gets the item, the list folder and the type.
        if(!isExternalStorageMounted()) {
            String warning = getString(com.selratia.rauf_raik.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;

        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if(item != null) {
                if(item.source.isLive()) {
                    String warning = getString(com.selratia.rauf_raik.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Only the ringtone type needs a phone; notification and alarm sounds can
                    // still be set without one.
                    if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.selratia.rauf_raik.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.selratia.rauf_raik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            return;
        } else {
            Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; control buttons that need the service do nothing while it is
        // not bound.
        if(view == null) return;

        int viewId = view.getId();
        if(viewId == com.selratia.rauf_raik.R.id.play) {
            // The service gets this list and a play intent for the list's current index, or 0 when
            // there is no list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventSuffix();
                getActivityTitleForAnalytics();
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.prev) {
            // When the service plays this list it moves to the previous track; otherwise only the
            // list's current index moves and the rows are redrawn, so no playback starts.
            if(isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(prevIntent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextIntent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.selratia.rauf_raik.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.selratia.rauf_raik.R.string.audio_shuffle_is_off));
            }
        } else if(viewId == com.selratia.rauf_raik.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.selratia.rauf_raik.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.selratia.rauf_raik.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.selratia.rauf_raik.R.string.repeat_is_off));
                    break;

                default:
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 and unknown groups
        // go to the superclass.
        int index = item.getItemId();

        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;

        switch(item.getGroupId()) {
            case 6:
                if(playlist != null) {
                    audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        // showDialog(3) shows the progress dialog, whose onPrepareDialog starts
                        // the lookup for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if(ringtoneEnabled) {
                    // Groups 1 to 3 first need the write-settings grant, then the storage
                    // permission in setRingtoneWithPermission.
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if(shareEnabled) {
                    Intent intent = null;

                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // The share text is built from the item's title, album, artist, year
                            // and url.
                            String message = buildNowPlayingText(audioItem);

                            if(message.length() == 0) {
                                message = getString(com.selratia.rauf_raik.R.string.listening_to, AccentColors.getName(this, defaultColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, com.selratia.rauf_raik.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.selratia.rauf_raik.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

			// Downloads the track and plays it when done: a PLAY intent with the index, playlist
			// id, manager prefix, title and a PendingIntent that reloads the playlist file is
			// wrapped as a PendingIntent for the cache service. The two PendingIntents get
			// separate codes from RequestCodes.next, so they are not merged with each other.
			case 11: {
                // download the track, then play it
                if(playlist != null) {
                    audioItem = playlist.getItem(index);

                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.selratia.rauf_raik.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.selratia.rauf_raik.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_MANAGER_PREFIX", Audio565238_PlaylistManager.getPackagePrefix());
                        if((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.rauf_raik.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio565238_PlaylistManager.createLoadIntent(this, "Audio565238_playlist.json");
                        playIntent.putExtra("com.selratia.rauf_raik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent successIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if(successIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the success intent
                            // starts the service.
                            if(cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, successIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY_INTENT", successIntent);
                                startService(downloadIntent);
                            }

                            getEventSuffix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.selratia.rauf_raik.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
					}
                }
				break;
			}

			// Downloads without auto-play, through the bound service or by starting it with
			// AUTOPLAY false; live or non-downloadable items are skipped.
			case 12: {
                if(playlist != null) {
                    audioItem = playlist.getItem(index);

                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if(cacheService == null) {
                            Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selratia.rauf_raik.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
                if((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(index);

                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

			case 14:
			case 15: {
                playTrack(index);
                getEventSuffix();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row that is current in the list the service plays,
            // matching the menu rule.
            case 16: {
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
				break;
			}

			case 17: {
                if((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

			// For the row currently playing, it seeks to 0 and zeroes the cached size; for another
			// row only the size is zeroed, which needs the cache service. The rows are redrawn
			// only if something changed.
			case 18: {
                if((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        updated = true;
                    } else if(cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
			}

			// Deletes the cached file through the bound service, or by starting it with a DELETE
			// intent.
			case 19: {
                if(playlist != null) {
                    audioItem = playlist.getItem(index);

                    if(audioItem != null) {
                        if(cacheService == null) {
                            Intent intent = new Intent("com.selratia.rauf_raik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.selratia.rauf_raik.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
							cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

			default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true to consume the selection.
        return true;
    }

    /**
     * With a title, the extra parts go in parentheses, separated by commas, and the url is
     * appended after a space. For example, "Song", album "A", artist "B", year "1999" gives "Song
     * (A, B, 1999)", and title with artist only gives "Song (B)". Without a title only the uri is
     * used. The result is formatted into the listening_to string, also for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        String title;
        String album;
        String artist;
        String year;
        boolean hasTitle;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if(item != null) {
            title = item.title;
            album = item.album;
            artist = item.artist;
            year = item.year;
            hasTitle = (title != null) && (title.length() > 0);
            hasAlbum = (album != null) && (album.length() > 0);
            hasArtist = (artist != null) && (artist.length() > 0);
            hasYear = (year != null) && (year.length() > 0);

            if(hasTitle) {
                result = title;

                if(hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if(hasAlbum) {
                        result += album;

                        if(hasArtist) {
                            result += ", " + artist;
                        }
                        if(hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if(hasArtist) {
                            result += artist;

                            if(hasYear) {
                                result += ", " + year;
                            }
                        } else if(hasYear) {
                            result += year;
                        }
                    }

                    result += ")";
                }
                if(item.hasUrl()) {
                    if(result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String fileUri = item.uri;

                if((fileUri != null) && (fileUri.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(com.selratia.rauf_raik.R.string.listening_to, result);
    }

    private void applyToolbarColors(int toolbarAccent) {
        // -1 means the accent comes from the toolbar theme; if that theme attribute is 0, the
        // accent keeps its earlier value.
        if(toolbarAccent == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, com.selratia.rauf_raik.R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                toolbarAccent = ThemeAttrs.getAccentColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                accentColor = toolbarAccent;
            }
        } else {
            accentColor = toolbarAccent;
        }

        // The icon color starts as the accent and is tinted by the toolbar theme when one exists;
        // the shuffle and repeat icons use it, and the other controls use the accent.
        iconColor = accentColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, com.selratia.rauf_raik.R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            iconColor = ThemeAttrs.getTintedColor(ThemeAttrs.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.play);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.pause);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = ((TextView) findViewById(com.selratia.rauf_raik.R.id.track_title));
        if(text != null) {
            text.setTextColor(accentColor);
        }
        text = ((TextView) findViewById(com.selratia.rauf_raik.R.id.time_current));
        if(text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.prev);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.next);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = ((TextView) findViewById(com.selratia.rauf_raik.R.id.time_total));
        if(text != null) {
            text.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // list view exists before any playlist is shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.selratia.rauf_raik.R.string.Audio565238_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.selratia.rauf_raik.R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(com.selratia.rauf_raik.R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflatedView = stub.inflate();

            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Existing references are kept; otherwise the buttons are found after inflation and get
        // this activity as click listener.
        playButton = ((playButton == null) ? (ImageButton) findViewById(com.selratia.rauf_raik.R.id.play) : playButton);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = ((pauseButton == null) ? (ImageButton) findViewById(com.selratia.rauf_raik.R.id.pause) : pauseButton);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.selratia.rauf_raik.R.id.recycler);
		// setHasFixedSize runs without a null check, so the layout from setContentView must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AccentColors.getDefault(this);
        }

        // After recreation, the info dialog counts as pending when it was showing or when a lookup
        // was in progress for a saved item.
        if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingItem != null) {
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
            if(statusText != null) {
                setTrackTitle(statusText);
            }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

        Intent intent = getIntent();

		if(intent != null) {
			// An "AutoPlayTrack" extra asks for that track to play once the list and service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// When the manager is idle, an expandable list is loaded through the manager and a plain
		// list is built from the resource arrays and shown at once. When it is busy loading or
		// expanding, its broadcast will deliver the list, and only the refresh state is set.
		if(!Audio565238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.selratia.rauf_raik.R.array.Audio565238_track_types, com.selratia.rauf_raik.R.array.Audio565238_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// The age limit is 0 when an info dialog or lookup is pending, otherwise 86400000
				// ms, which is 24 hours.
				loadPlaylistIfStale((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio565238/playlist_3";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, com.selratia.rauf_raik.R.array.Audio565238_track_files, com.selratia.rauf_raik.R.array.Audio565238_track_titles, com.selratia.rauf_raik.R.array.Audio565238_track_descriptions, com.selratia.rauf_raik.R.array.Audio565238_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.owner = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.selratia.rauf_raik.R.array.Audio565238_track_types, com.selratia.rauf_raik.R.array.Audio565238_track_files);
				needRefresh = playlistExpandable;
			}

			if(Audio565238_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(com.selratia.rauf_raik.R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if(display != null) {
            lastRotation = display.getRotation();
        }

		// -1 lets the toolbar theme supply the accent until onToolbarSwatchReady gives a swatch
		// color.
		applyToolbarColors(-1);
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

		// Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup.
		switch(id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(com.selratia.rauf_raik.R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing clears the flag, so the dialog is not restored after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				result = progressDialog;
				progressDialog.setMessage(getString(com.selratia.rauf_raik.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
					    // Cancelling stops the running lookup and drops the dialog, so a later
					    // request builds it again.
					    if(infoTask != null) {
					        infoTask.cancel(true);
					        infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
					}
				});
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.selratia.rauf_raik.R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is always shown in the action bar with the share icon;
		// otherwise it is removed.
		if(shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(com.selratia.rauf_raik.R.id.share);

			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.selratia.rauf_raik.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.selratia.rauf_raik.R.id.share);
		}

		// The refresh item is kept only when needRefresh is set, and a deferred progress request
		// is replayed now that the item exists.
		if(needRefresh) {
			refreshMenuItem = menu.findItem(com.selratia.rauf_raik.R.id.refresh);

			if(progressWhenReady) {
				showRefreshAction();
			}
        } else {
			refreshMenuItem = null;
			menu.removeItem(com.selratia.rauf_raik.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(com.selratia.rauf_raik.R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped; the blinker is stopped so it
        // does not keep toggling a dead view.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        if(blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();

		// Handled items set result to true; the superclass sees the item only when result is
		// false.
		switch(id) {
			case com.selratia.rauf_raik.R.id.goto_current_track:
				Toast.makeText(this, com.selratia.rauf_raik.R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case com.selratia.rauf_raik.R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can
				// restore it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventSuffix();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case com.selratia.rauf_raik.R.id.repeat_mode_all:
				// The repeat items count as handled only when there is a playlist.
				result = playlist != null;
				if(result) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case com.selratia.rauf_raik.R.id.repeat_mode_off:
				result = playlist != null;
				if(result) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case com.selratia.rauf_raik.R.id.repeat_mode_single:
				result = playlist != null;
				if(result) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case com.selratia.rauf_raik.R.id.share: {
				String string = "";

				// Without a current service track the text comes from the list's current item;
				// otherwise from the service's title, unless it is the no_track label, plus the
				// item url.
				if((audioService == null) || !audioService.hasTrack()) {
					if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						string = buildNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					String trackTitle = audioService.getTrackTitle();
					if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(com.selratia.rauf_raik.R.string.no_track))) {
						string = getString(com.selratia.rauf_raik.R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if((currentItem != null) && currentItem.hasUrl()) {
						if(string.length() > 0) {
							string += " ";
						}
						string += currentItem.uri;
					}
				}

				// With nothing to say, the text falls back to listening_to with the name of the
				// default color.
				if(string.length() == 0) {
					string = getString(com.selratia.rauf_raik.R.string.listening_to, AccentColors.getName(this, defaultColor));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", string);
				startActivity(intent);
				result = true;
				break;
			}

			case com.selratia.rauf_raik.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items apply the mode but return false, so the superclass also
				// handles them.
				result = false;
				break;

			case com.selratia.rauf_raik.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case com.selratia.rauf_raik.R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				result = false;
				break;
		}

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are stored each time the screen is paused.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 2 fills the info dialog, hiding each heading, divider and text whose value is
        // empty; case 3 starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
		TextView textView;
		View childView;
		View view;

		switch(id) {
			case 2:
				if(showingTrackInfo && (trackInfoView != null)) {
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.title_text);
					if(textView != null) {
						String title;
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							title = trackInfoTitle;
						} else {
							title = getString(com.selratia.rauf_raik.R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					// The same hide-or-show pattern repeats for artist, album, year, the stream
					// statistics and the description.
					childView = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_heading);
					view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.artist_text);

					if((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
						if(childView != null) {
							childView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(childView != null) {
							childView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					childView = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_heading);
					view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.album_text);

					if((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
						if(childView != null) {
							childView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}

						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(childView != null) {
							childView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					childView = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_heading);
					view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.year_text);

					if((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
						if(childView != null) {
							childView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(childView != null) {
							childView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					childView = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_heading);
					view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.shoutcast_text);

					if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
						if(childView != null) {
							childView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(childView != null) {
							childView.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					childView = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_heading);
					view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.description_text);

					if((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
						if(childView != null) {
							childView.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
						// An empty description ends the method here, so the scroll restore below
						// runs only when a description is shown.
						return;
					}
					if(childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if(view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.selratia.rauf_raik.R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out and the
							// scroll view has its height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;

			case 3: {
				AudioItem item = pendingItem;

				if(item != null) {
					// A live stream is fetched online only when its uri differs from lastBadHtml;
					// otherwise the dialog opens at once with empty metadata.
					if(item.source.isLive()) {
						if(differsFromLastBadHtml(item.uri)) {
							pendingItem = item;
							OnlineMetadataTask metadataTask = new OnlineMetadataTask(new TrackLookupCallback(this, item));
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
						// Asset paths are prefixed with the playlist folder when one is set, e.g.
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						if(item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;

							try {
								String path = item.uri;
								String prefix = (playlist != null) ? playlist.folder : null;
								if((prefix != null) && !"".equals(prefix)) {
									path = prefix + "/" + path;
								}
								// openFd throws IOException when no asset exists at the path. That
								// is caught below, and the dialog opens with the item's own text.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if(handler != null) {
									handler.post(new ResetTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Items that are neither live nor assets are read by a
							// FileMetadataTask given the uri.
							FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
							infoTask = fileMetadataTask;
							fileMetadataTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item the error runnable is posted to the handler instead.
					if(handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}

			default:
		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the current shuffle and repeat modes each time the
		// menu is shown.
		MenuItem menuItem = menu.findItem(com.selratia.rauf_raik.R.id.shuffle_mode);

		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int i = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.selratia.rauf_raik.R.id.shuffle_mode_off : com.selratia.rauf_raik.R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(i);

				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(com.selratia.rauf_raik.R.id.repeat_mode);

		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if(subMenu != null) {
				int i = com.selratia.rauf_raik.R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode) {
					case ONE_TRACK:
						i = com.selratia.rauf_raik.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						i = com.selratia.rauf_raik.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(i);

				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the context-menu groups passed as request codes; the storage grant sets
        // the matching sound for the stored track. The pending values are cleared afterwards in
        // every case.
        switch(requestCode) {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart: an EXPANDED status expands again, while
        // SAVED reloads the file if it is older than 24 hours.
        if(playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio565238_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Set while the activity hands over its state for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the reads in onCreate; the scroll is saved only while the info
        // dialog is showing.
        super.onSaveInstanceState(outState);
		View view;

		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo) {
			if(trackInfoView != null) {
				view = trackInfoView.findViewById(com.selratia.rauf_raik.R.id.scrollview);
				if(view != null) {
					trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player is bound once, with a START intent, unless already bound or requested; the
        // cache service is bound when not yet bound.
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;

                Intent playerIntent = new Intent("com.selratia.rauf_raik.audio.action.START", null, this, AudioService.class);

                playerIntent.putExtra("com.selratia.rauf_raik.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if(!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so a repeated onStart does not
        // register twice; onStop unregisters them and resets them to null.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.broadcast.STATE_CHANGED");

            filter.addAction("com.selratia.rauf_raik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.rauf_raik.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.selratia.rauf_raik.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.rauf_raik.Audio565238.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are redrawn from whatever the service reports, even before the binding
        // completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if(playlistExpandable) {
            if(!Audio565238_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // unbindService is called only when an earlier bind was made or requested, and the flags
        // are reset so onStart binds again.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Cached views are dropped, so the next calls look them up again.
		titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list; otherwise the play button
        // shows, so one of the two is visible.
        playing = (playing && isPlayingCurrentPlaylist());

        if(playButton == null) {
            playButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.play);
        }

        if(playButton != null) {
            int visibility = playing ? View.GONE : View.VISIBLE;

            playButton.setVisibility(visibility);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.selratia.rauf_raik.R.id.pause);
        }

        if(pauseButton != null) {
            int visibility = playing ? View.VISIBLE : View.GONE;

            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Shuffle on draws the icon in the accent color; off or any other value resets the drawable
     * and uses the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_shuffle);

        if(shuffleIndicator != null) {
            int colorId = 0;

            switch(mode) {
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_shuffle_black_24dp));
                    colorId = iconColor;
                    break;
            }

            shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent color, the latter with the plain repeat icon; OFF
     * and other values use the icon color. The filter set at the end replaces any set earlier in
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.selratia.rauf_raik.R.id.indicator_repeat);

        if(repeatIndicator != null) {
            int colorId = 0;

            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    colorId = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, com.selratia.rauf_raik.R.attr.colorPrimary));
                    colorId = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.selratia.rauf_raik.R.drawable.ic_repeat_black_24dp));
                    colorId = iconColor;
                    break;
            }

            repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 leaves the controls' background unchanged; the text color is
        // passed on, where -1 makes applyToolbarColors use the theme accent.
        if(primaryColor != -1) {
			LinearLayout musicControls;

            toolbarColor = primaryColor;

			musicControls = (LinearLayout)findViewById(com.selratia.rauf_raik.R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
            }
        }

		applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the stub, buttons and list view that onCreate looks up.
        setContentView(com.selratia.rauf_raik.R.layout.audio_main);
    }
}
