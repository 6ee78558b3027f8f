/*
 * Tests the audio playback service by sending it start intents and checking its state. Before each
 * test, a local-broadcast receiver is registered that collects state and error messages into two
 * lists, and the service gets a playlist built from resource arrays. Each command goes through
 * send, which starts the service and pumps the host so the command is handled before any
 * assertion. A track's end is reached by moving the main looper's clock forward. The states list
 * lets a test compare the full ordered run of transitions at once.
 */
package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService plays a screen's playlist and follows its repeat mode at a track's end. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AppHost host;
    private AudioService service;
    /**
     * Every EXTRA_STATE value the service broadcasts, in arrival order, compared as a whole at the
     * end of the first test.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * The EXTRA_ERROR_MESSAGE of each error broadcast, in arrival order.
     */
    private final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is obtained and commanded, so the
        // broadcasts from the first command are not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts carry a message; every other action the filter admits is a
                // state change carrying the new state.
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        service = host.service(AudioService.class);
        // The playlist is handed straight to the service, so these tests need no playlist manager;
        // track indexes below refer to this four-track list.
        service.setPlaylist(new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio565236_track_files,
                R.array.Audio565236_track_titles, R.array.Audio565236_track_descriptions,
                R.array.Audio565236_track_types).build());
    }

    /**
     * An index below zero leaves the track extra out, so the service acts on its current track, as
     * pause, stop, next and previous do here.
     */
    private void send(String action, int index) throws Exception {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        app.startService(intent);
        // Pumping lets the service handle the command and send its broadcasts before the caller
        // asserts.
        host.pump();
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() throws Exception {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Welcome", service.getTrackTitle());
        assertFalse("an asset is not streamed", service.isStreaming());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The same track index while paused resumes it, so the states list gets only Playing here
        // and no Preparing.
        send(service.getPlayAction(), 0);
        assertTrue("PLAY on the paused track resumes it", service.isPlaying());

        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("Welcome", service.getCurrentItem().title);
        // From index 0, previous wraps to index 3, the last of the four tracks.
        send(service.getPreviousAction(), -1);
        assertEquals("previous wraps to the last track", 3, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
        // Trace: play gives Preparing, Playing; pause gives Paused; resume gives Playing; next,
        // previous and previous each give Preparing, Playing; stop gives Stopped, for eleven
        // entries.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() throws Exception {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        // Moving the main looper clock forward by 1100 ms lets the shadow player reach the track's
        // end and the service handle the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The mode changes while the track plays and takes effect at the next completion; track 3
        // is last, so ALL_TRACKS wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("ALL_TRACKS wraps to the first", 0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 3 is played again so that the completion under OFF happens on the last track.
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("OFF stops after the last track", service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffledPlayOrderVisitsEveryTrackOnce() {
        // Works on the Playlist directly, with no service commands.
        Playlist list = service.getPlaylist();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 2 is made current before shuffling; the check after the loop shows the shuffled
        // order starts there.
        list.setCurrentIndex(2);
        list.shuffle();
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int i = 0; i < list.size(); i++) {
            seen.add(list.getCurrentIndex());
            // advance returns true while the order has a next track; only the final step, at the
            // end of the order, may return false.
            assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED) || i == list.size() - 1);
        }
        // Four distinct indexes seen in four steps means each track was visited exactly once.
        assertEquals(4, seen.size());
        // A manual advance past the end returns to the start of the shuffled order.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("the shuffled order starts at the track that was current", 2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(1);
        list.shuffle();
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("back in list order, the next track follows the current one", 2, list.getCurrentIndex());
    }

    @Test
    public void anUnplayableTrackIsReportedAndStops() throws Exception {
        // A media-info provider returning null makes every source unplayable in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The error text is used as the assertion message, so a failure prints what was reported.
        assertTrue(errors.get(0), errors.get(0).contains("Download one"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManager() throws Exception {
        // A one-track playlist whose id differs from the service's current one.
        Playlist other = new Playlist.PlaylistExpander("Audio565236/playlist_9", "other").expand(
                new String[] {"chime.ogg"}, new String[] {"Chime"}, new String[] {""}, new String[] {"asset"}).build();
        // No file named x.json has been saved, so firing this load leaves the manager at
        // NOT_FOUND.
        Intent load = Audio565236_PlaylistManager.createLoadIntent(app, "x.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, other.id);
        play.putExtra(AudioService.EXTRA_TITLE, "Chime");
        // The service holds the play until the playlist with the given id arrives, and fires this
        // pending load intent to ask for it.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                android.app.PendingIntent.getService(app, RequestCodes.next(), load, 0));
        app.startService(play);
        host.pump();
        // While waiting for the other playlist, the service stays stopped.
        assertTrue(service.isStopped());
        // the manager's load intent was fired
        host.waitFor(() -> Audio565236_PlaylistManager.getStatus(app) == PlaylistStatus.NOT_FOUND);

        // Handing over the loaded playlist and idling the main looper lets the service switch to
        // it and play the pending track 0.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getTrackTitle());

        // a playlist that the manager has to expand first: the track is found in the expansion
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 3);
        // This is the id that expandIntent gives its skeleton. Index 3 exists only after the feed
        // is expanded, so the play waits until expansion runs without saving.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio565236/playlist_1");
        app.startService(play);
        host.pump();
        PlaylistManagerTest.run(PlaylistManagerTest.expandIntent(app, false));
        // The expanded playlist has five tracks, and track 3 is the feed's first episode.
        assertEquals(5, service.getPlaylist().size());
        assertEquals("Episode one", service.getTrackTitle());
    }
}
