package com.selratia.rauf_raik;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * What issue 8 names for Audio565246, Audio565247, Audio565248 and Audio565249_PlaylistManager
 * beyond the jobs ScreenJobsTest runs for every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Issue8ScreensTest {
    private static final int FILE = 1, EPISODE = 3;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private static AudioItem row(Activity activity, int row) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        return adapter == null || adapter.getItemCount() <= row ? null : adapter.getItem(row);
    }

    /** Opens the screen and waits until its episode row has the title. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, String episode) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.waitFor(() -> row(controller.get(), EPISODE) != null && episode.equals(row(controller.get(), EPISODE).title));
        return controller;
    }

    /** Closes the screen and waits for the playlist it saves on stop. */
    private void close(ActivityController<? extends Activity> controller, File saved) throws Exception {
        host.waitFor(saved::exists);
        assertTrue(saved.delete());
        controller.pause().stop().destroy();
        host.waitFor(saved::exists);
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio565246.class, Audio565247.class, Audio565248.class)) {
            File saved = host.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
            close(open(screen, "Episode one"), saved);
            String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
            Files.write(saved.toPath(), text.replace("Episode one", "Episode one, saved").getBytes("UTF-8"));
            close(open(screen, "Episode one, saved"), saved);

            text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
            long savedAt = new JSONObject(text).getLong("savedAt");
            Files.write(saved.toPath(), text.replace(Long.toString(savedAt),
                    Long.toString(savedAt - 2 * 86400000L)).getBytes("UTF-8"));
            close(open(screen, "Episode one"), saved);
        }
    }

    @Test
    public void audio565247ResetRewindsThePlayingTrackAndItsCachedSize() throws Exception {
        Activity activity = open(Audio565247.class, "Episode one").get();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = row(activity, FILE).uri;
        cache.setItemSize(uri, 4000);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(FILE).performClick();
        host.waitFor(player::isPlaying);
        player.seekTo(500);

        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu((ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)), FILE);
        MenuItem reset = null;
        for (int i = 0; i < menu.size(); i++) {
            reset = menu.getItem(i).getGroupId() == 18 ? menu.getItem(i) : reset;
        }
        assertTrue(activity.onContextItemSelected(reset));
        host.pump();
        assertTrue(player.getPosition() < 500);
        assertEquals(0, cache.getCacheItem(uri).size);
    }

    @Test
    public void playlistManager249HandsTheLoadedPlaylistToAWaitingPlayer() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app).withResources(host.app,
                R.array.Audio565246_track_files, R.array.Audio565246_track_titles,
                R.array.Audio565246_track_descriptions, R.array.Audio565246_track_types);
        expander.id = "Audio565249/playlist_13";
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio565249_playlist.json");

        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio565249/playlist_13");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                Audio565249_PlaylistManager.createLoadIntent(host.app, "Audio565249_playlist.json"), 0));
        host.app.startService(play);
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        assertEquals("Audio565249/playlist_13", player.getPlaylist().id);
    }
}
