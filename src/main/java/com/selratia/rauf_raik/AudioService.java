/*
 * Every action intent passes through onStartCommand, which records the player type and routes it
 * to play, pause, stop or a playlist move. play picks the data source, in this order: an asset
 * under the playlist's folder, a finished download from the bound cache service, or the URI
 * itself. It then prepares asynchronously, and onPrepared starts playback. setState mirrors each
 * state into the playlist and broadcasts it. A load that a PLAY intent waits for returns through
 * the static instance and is posted to the main thread before it touches any fields.
 */
package com.selratia.rauf_raik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one player shared by every playlist screen: a bound and started service around a
 * MediaPlayer. Screens hand it their playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; it reports through local broadcasts. A PLAY intent may name a playlist the service does
 * not hold: it then fires the playlist manager's load intent and plays once the manager tells it,
 * through onPlaylistLoaded, that the playlist is there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.selratia.rauf_raik.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running instance, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;

    /** Track index a PLAY intent without TRACK_INDEX starts at. */
    public int startIndex;

    /**
     * Playlist managers may call the static hooks from any thread; posting to the main looper
     * keeps playlistArrived on the thread where onStartCommand and the player callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoPlay;
    private boolean streaming;
    private int playerType;
    /** A playlist a PLAY intent named, and the track to play once its manager has loaded it. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** The download cache, whose files play instead of their URLs. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this connects, cacheService is null and play streams every non-asset track
            // from its URI, even a downloaded one.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Set after the cache binding starts; onDestroy clears it before releasing anything, so a
        // hook that arrives during teardown finds no instance and does nothing.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Without the extra the previous type is kept; it travels in every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // Plays only when advance reports a track to move to; otherwise the current track
                // keeps playing.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                // An empty playlist is skipped; previous() moves the current index and play
                // restarts from that track.
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not restart a killed service to redeliver a null intent.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        // Without TRACK_INDEX the public startIndex is used.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only when both ID and load intent are given and the held playlist has
        // another ID. For example, holding "a" and asked for "b" waits for "b"; asked for "a", it
        // plays from the held list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown at once, while the load is still running.
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing the pending ID keeps a later load of that playlist from starting
                // playback by itself.
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
        } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** A playlist manager loaded a playlist: play it if a PLAY intent was waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    /** A playlist manager expanded a playlist; it hands over the expanded playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playlistArrived(Playlist arrived) {
        // Loads of other playlists are ignored. So is an index the arrived playlist lacks:
        // pendingIndex 5 with 3 tracks leaves the request pending.
        if (arrived.id != null && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            play(pendingIndex);
        }
    }

    /** Prepares and starts the track at index of the playlist. */
    private void play(int index) {
        // An invalid index leaves the current player and state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first means at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for every track, so isStreaming reflects only the source chosen below.
        streaming = false;
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder uses
                // the uri alone.
                final String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // MediaPlayer allows the caller to close the descriptor once setDataSource
                // returns, so the try block closes it.
                try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Listeners get the new title and track before the Preparing state; prepareAsync then
        // reports back through onPrepared.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        // Pause is ignored while preparing, stopped or already paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Without a player no Stopped state is broadcast again.
        if (player != null) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp == player) {
            // A track prepared after a pause or stop request is not started.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /** At a track's end the playlist's repeat mode decides what plays next, if anything. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When advance reports nothing more to play under the repeat mode, the player is
            // released and Stopped is broadcast.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track, what, extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries its own copy of the state, which its holders can read without
            // asking the service.
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must declare the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A null playlist only detaches the current one; the player keeps its track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
            // Autoplay starts only from Stopped, so handing over a playlist never interrupts a
            // playing or paused track.
            if (autoPlay && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a playlist handed over while nothing plays starts at its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        // Null when no track is loaded, even if a playlist is held.
        return player != null && playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Duration of the track in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        // Stopping releases the player, so a stopped service also returns -1.
        return player != null && state != PlaybackState.Preparing ? player.getDuration() : -1;
    }

    /** Position in the track in milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // The broadcast carries the requested position, not one read back from the player.
        if (player != null && state != PlaybackState.Preparing) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept in the service as well, so setPlaylist can give each newly handed-over playlist the
        // same mode.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist it reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network rather than from assets or the cache. */
    public boolean isStreaming() {
        // False once the player is released, even though the flag keeps its last value until the
        // next play.
        return player != null && streaming;
    }
}
