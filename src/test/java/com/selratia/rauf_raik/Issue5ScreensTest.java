package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * What issue 5 mended in Audio565234 and Audio565237, and what only these copies do, each through
 * the screen opened from Dashboard.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Issue5ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio565234.class},
                {Audio565237.class},
        });
    }

    static final int ASSET = 0, FILE = 1;

    private final Class<? extends Activity> screen;
    private final List<String> heard = new ArrayList<String>();
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public Issue5ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // what the screen's playlist manager broadcasts, with the status it gives
        String prefix = "com.selratia.rauf_raik." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS");
                heard.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        activity = open();
    }

    /** Opens the screen from Dashboard and waits for its playlist. */
    private Activity open() throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(Dashboard.SCREENS).indexOf(screen);
        titles.performItemClick(titles.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup();
        host.waitFor(() -> adapter(controller.get()) != null && adapter(controller.get()).getItemCount() == 5);
        // both screens save what they expanded or loaded
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        return controller.get();
    }

    /** Closes the screen and waits for the save it asks for on the way out. */
    private void close() throws Exception {
        heard.clear();
        controller.pause().stop().destroy();
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        heard.clear();
    }

    private static PlaylistAdapter adapter(Activity a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static MenuItem entry(RoboMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Opens a row's context menu and picks the entry of the group. */
    private void contextItem(int row, int group) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu((ContextMenu) java.lang.reflect.Proxy
                .newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                        (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)),
                row);
        MenuItem item = entry(menu, group);
        assertNotNull("entry " + group, item);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private Dialog trackInfo(int row) throws Exception {
        activity.removeDialog(2);
        contextItem(row, 6);
        String title = adapter(activity).getItem(row).title;
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static long savedAt(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getLong("savedAt");
    }

    /** Load, expand and save requests reach the manager, and its broadcasts reach the screen. */
    @Test
    public void loadsAFreshSavedPlaylistAndExpandsAStaleOneAgain() throws Exception {
        assertTrue(heard.containsAll(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        close();
        activity = open();
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED") && !heard.contains("PLAYLIST_EXPANDED"));

        close();
        long stale = savedAt(saved) - 2 * 86400000L;
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        Files.write(saved.toPath(), json.replace(Long.toString(savedAt(saved)), Long.toString(stale)).getBytes("UTF-8"));
        activity = open();
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(savedAt(saved) > stale + 86400000L);
    }

    /** The reset entry zeroes the track's cached size through AudioCacheService.setItemSize. */
    @Test
    public void resetZeroesTheCachedSize() throws Exception {
        String uri = adapter(activity).getItem(FILE).uri;
        cache.setItemSize(uri, 4096);
        contextItem(FILE, 18);
        assertEquals(0, cache.getCacheItem(uri).size);
    }

    /** On opening, the cache sync task pins a downloaded file that is there and drops one that is gone. */
    @Test
    public void cacheSyncPinsAFileThatIsThereAndDropsOneThatIsGone() throws Exception {
        String uri = adapter(activity).getItem(FILE).uri;
        contextItem(FILE, 12);
        host.waitFor(() -> cache.isDownloaded(uri));
        close();
        activity = open();
        host.waitFor(() -> cache.getCacheItem(uri).pinned);

        close();
        assertTrue(new File(cache.getItemPath(uri)).delete());
        activity = open();
        host.waitFor(() -> !cache.getCacheItem(uri).pinned);
    }

    /** Without a bound cache service, downloads and deletes go to AudioCacheService by intent. */
    @Test
    public void downloadsAndDeletesByIntentWhenTheCacheIsNotBound() throws Exception {
        assumeTrue(screen == Audio565234.class);
        String uri = adapter(activity).getItem(FILE).uri;
        controller.pause().stop();
        host.pump();
        RoboMenu menu = new RoboMenu(activity);
        activity.onContextItemSelected(menu.add(12, FILE, 0, "download"));
        host.waitFor(() -> cache.isDownloaded(uri));
        File file = new File(cache.getItemPath(uri));
        activity.onContextItemSelected(menu.add(19, FILE, 0, "delete"));
        host.waitFor(() -> !cache.isDownloaded(uri) && !file.exists());
    }

    /** Audio565234 has no tag callbacks: asset and file info show title and description only. */
    @Test
    public void trackInfoShowsTitleAndDescriptionWithoutTags() throws Exception {
        assumeTrue(screen == Audio565234.class);
        for (int row : new int[] {ASSET, FILE}) {
            Dialog info = trackInfo(row);
            assertEquals(adapter(activity).getItem(row).description, text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    /** Audio565237's playlist carries the playlist id, not the class name, and sends it as PLAYLIST_ID. */
    @Test
    public void playlistIdIsThePlaylistsOwn() throws Exception {
        assumeTrue(screen == Audio565237.class);
        assertEquals("Audio565237/playlist_2", host.service(AudioService.class).getPlaylist().id);
    }

    /** Audio565237's $18: an asset that cannot be opened still shows its title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        assumeTrue(screen == Audio565237.class);
        AudioItem asset = adapter(activity).getItem(ASSET);
        asset.uri = "missing.ogg";
        Dialog info = trackInfo(ASSET);
        assertEquals(asset.description, text(info, R.id.description_text));
    }
}
