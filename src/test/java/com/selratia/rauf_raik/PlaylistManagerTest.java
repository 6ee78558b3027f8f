/*
 * Tests the playlist manager service by running intents through it and recording every local
 * broadcast it sends. run builds and starts the service, then idles the IntentService worker
 * looper and then the main looper, so the work and its broadcasts finish before the test asserts.
 * expandIntent seeds the manager's current playlist with an empty skeleton of a known id and asks
 * for expansion from the screen's resource arrays. AudioServiceTest reuses both run and
 * expandIntent. StubServer is started before each test for the expansion's feed.
 */
package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.rauf_raik.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio565236_PlaylistManager loads, expands and saves the screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names.
     */
    static final String P = "com.selratia.rauf_raik.Audio565236.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys.
     */
    static final String X = "com.selratia.rauf_raik.PlaylistManager.extra.";
    static final String FILE = "Audio565236_playlist.json";

    private Application app;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each name becomes P + "broadcast." + name, so the filter admits every broadcast the
        // tests check.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in arrival order; last() reads the newest.
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through the manager as the system would, and waits for its worker. */
    static void run(Intent intent) throws Exception {
        Audio565236_PlaylistManager service = Robolectric.buildService(Audio565236_PlaylistManager.class, intent)
                .create().startCommand(0, 1).get();
        // IntentService handles intents on its own looper, which idling the main looper does not
        // run, so that looper is reached by reflection and idled first. The main looper is idled
        // next to deliver the local broadcasts.
        Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent expandIntent(Context context, boolean save) {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.id = "Audio565236/playlist_1";
        // The skeleton has only an id; it becomes the manager's current playlist, which expansion
        // fills from the resource arrays.
        Audio565236_PlaylistManager.setCurrentPlaylist(skeleton.build());
        Intent intent = new Intent(P + "action.EXPAND", null, context, Audio565236_PlaylistManager.class);
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio565236_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio565236_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio565236_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio565236_track_types);
        intent.putExtra(X + "FILENAME", FILE);
        // When true, the manager saves to FILE after expanding and broadcasts PLAYLIST_SAVED last.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Intent last() {
        // Throws when nothing has been received.
        return received.get(received.size() - 1);
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItBack() throws Exception {
        run(expandIntent(app, true));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audio565236/playlist_1", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio565236_PlaylistManager.getStatus(app));

        Playlist expanded = Audio565236_PlaylistManager.getCurrentPlaylist();
        // the feed's two items take its place; the other three tracks pass through
        assertEquals(5, expanded.size());
        assertEquals("Episode one", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).uri.endsWith("/audio/episode1.ogg"));
        assertEquals("The second episode.", expanded.getItem(4).description);
        // Track 2 passes through the expansion as a live stream.
        assertTrue(expanded.getItem(2).source.isLive());

        // Clearing the in-memory playlist forces the load to read the saved file.
        Audio565236_PlaylistManager.setCurrentPlaylist(null);
        run(Audio565236_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio565236_PlaylistManager.getStatus(app));
        Playlist loaded = Audio565236_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.getItem(4).uri, loaded.getItem(4).uri);
    }

    @Test
    public void aCancelBeforeTheExpansionStartsIsReportedOnce() throws Exception {
        // The service is only created, and onStartCommand is called twice directly, so the cancel
        // and the expand both reach the service before its worker is idled.
        Audio565236_PlaylistManager manager = Robolectric.buildService(Audio565236_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audio565236_PlaylistManager.class), 0, 1);
        manager.onStartCommand(expandIntent(app, false), 0, 2);
        Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper) f.get(manager)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // A single broadcast shows that the cancel stopped the expansion and was reported once.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio565236_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        run(Audio565236_PlaylistManager.createLoadIntent(app, "nothing.json"));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        run(expandIntent(app, true));
        File saved = app.getFileStreamPath(FILE);
        String text = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        long savedAt = new org.json.JSONObject(text).getLong("savedAt");
        // The savedAt value is rewritten by text replacement to 2 × 86,400,000 ms = 48 hours
        // earlier.
        java.nio.file.Files.write(saved.toPath(), text.replace(Long.toString(savedAt),
                Long.toString(savedAt - 2 * 86400000L)).getBytes("UTF-8"));

        Intent load = Audio565236_PlaylistManager.createLoadIntent(app, FILE);
        // With a one-day limit, the 48-hour-old file loads as STALE.
        load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        run(load);
        assertEquals("STALE", last().getStringExtra(X + "STATUS"));
        // with no age limit the same file is fresh
        run(Audio565236_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void expandingWithoutAPlaylistOrLoadingACorruptFileIsAnError() throws Exception {
        Intent intent = expandIntent(app, true);
        // expandIntent sets a current playlist, so it is cleared afterwards to leave the expansion
        // nothing to expand.
        Audio565236_PlaylistManager.setCurrentPlaylist(null);
        run(intent);
        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(X + "STATUS"));

        // A truncated JSON body: the file exists but cannot be parsed, so the load reports
        // ERROR_LOADING rather than NOT_FOUND.
        java.nio.file.Files.write(app.getFileStreamPath(FILE).toPath(), "{\"items\": [".getBytes("UTF-8"));
        run(Audio565236_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
    }
}
