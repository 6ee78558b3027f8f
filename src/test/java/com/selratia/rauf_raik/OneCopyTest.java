/*
 * Tests behaviour that only one screen and one playlist manager have, on top of ScreenDriver's
 * host and helpers. The first test opens a screen and pauses and stops it. It then feeds download
 * and delete menu items straight to the activity and waits for the cache to show each result. The
 * second saves a playlist file under a known id, then starts the player with a play intent that
 * names that id and carries a pending load intent. It waits until the player plays the loaded
 * list.
 */
package com.selratia.rauf_raik;

import static org.junit.Assert.*;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** What only one copy does, beyond the jobs ScreenJobsTest runs for every screen. */
@RunWith(RobolectricTestRunner.class)
public class OneCopyTest extends ScreenDriver {

    /** Without a bound cache service, Audio565234 downloads and deletes through AudioCacheService's intents. */
    @Test
    public void audio565234DownloadsAndDeletesByIntentWhenTheCacheIsNotBound() throws Exception {
        screen = Audio565234.class;
        open();
        String uri = item(FILE).uri;
        // Pausing and stopping the activity before the menu picks is the condition the test name
        // describes, in which the cache is not bound.
        controller.pause().stop();
        host.pump();
        RoboMenu menu = new RoboMenu(activity);
        // The menu item's group selects the action and its item id is the row, matching how the
        // screen reads context-menu picks.
        activity.onContextItemSelected(menu.add(DOWNLOAD, FILE, 0, "download"));
        host.waitFor(() -> cache.isDownloaded(uri));
        // The path is captured while the item is downloaded, so after the delete the test can
        // check that the file itself is gone.
        File file = new File(cache.getItemPath(uri));
        activity.onContextItemSelected(menu.add(DELETE, FILE, 0, "delete"));
        host.waitFor(() -> !cache.isDownloaded(uri) && !file.exists());
    }

    /** Audio565249_PlaylistManager, whose screen is not in the sources, hands its loaded playlist to a waiting player. */
    @Test
    public void playlistManager249HandsTheLoadedPlaylistToAWaitingPlayer() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app).withResources(host.app,
                R.array.Audio565246_track_files, R.array.Audio565246_track_titles,
                R.array.Audio565246_track_descriptions, R.array.Audio565246_track_types);
        // The list is built from another screen's resource arrays and given this manager's id
        // before it is saved to the file that the load intent reads.
        expander.id = "Audio565249/playlist_13";
        new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio565249_playlist.json");

        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio565249/playlist_13");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1,
                Audio565249_PlaylistManager.createLoadIntent(host.app, "Audio565249_playlist.json"), 0));
        host.app.startService(play);
        // Playing begins only after the manager loads the file and the player takes over the list.
        host.waitFor(player::isPlaying);
        assertEquals("Audio565249/playlist_13", player.getPlaylist().id);
    }
}
