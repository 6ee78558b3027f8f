package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
 * What issue 6 names for Audio565238, Audio565239 and Audio565240 beyond ScreenJobsTest: a failed
 * stream lookup and an asset that cannot be opened go through the joined callbacks, and the saved
 * playlist is loaded while fresh and expanded again once stale.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Issue6ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio565238.class}, {Audio565239.class}, {Audio565240.class}});
    }

    static final int ASSET = 0, FILE = 1, STREAM = 2;

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public Issue6ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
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
        return controller.get();
    }

    private static PlaylistAdapter adapter(Activity a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /** Opens the row's context menu as the list does and picks the entry of the group. */
    private void contextItem(int row, int group) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu((ContextMenu) Proxy.newProxyInstance(
                ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)), row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.pump();
                return;
            }
        }
        fail("no entry " + group);
    }

    /** Picks the row's track info entry and waits for the info dialog with the row's title. */
    private Dialog trackInfo(int row) throws Exception {
        String title = adapter(activity).getItem(row).title;
        contextItem(row, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).equals(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Audio565239 left its progress dialog up when the stream's stats page could not be read. */
    @Test
    public void aFailedStreamLookupShowsTheStreamsOwnText() throws Exception {
        AudioItem stream = adapter(activity).getItem(STREAM);
        stream.uri = "http://127.0.0.1:8765/gone/stream";
        Dialog info = trackInfo(STREAM);
        assertEquals(stream.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Audio565239 sent its class name as the playlist id, so the service kept playing another list. */
    @Test
    public void downloadThenPlayFetchesThisListWhileAnotherIsCurrent() throws Exception {
        AudioService player = host.service(AudioService.class);
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audio565236_track_files, R.array.Audio565236_track_titles,
                R.array.Audio565236_track_descriptions, R.array.Audio565236_track_types);
        other.id = "Audio565236/playlist_1";
        player.setPlaylist(other.build());
        AudioItem file = adapter(activity).getItem(FILE);
        contextItem(FILE, 11);
        host.waitFor(player::isPlaying);
        assertTrue(player.getPlaylist().id, player.getPlaylist().id.startsWith(screen.getSimpleName() + "/"));
        assertEquals(file.uri, player.getCurrentItem().uri);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsOwnText() throws Exception {
        AudioItem asset = adapter(activity).getItem(ASSET);
        asset.uri = "missing.ogg";
        Dialog info = trackInfo(ASSET);
        assertEquals(asset.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        host.waitFor(saved::exists);
        final List<String> results = new ArrayList<>();
        String prefix = "com.selratia.rauf_raik." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        close();
        activity = open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), results);

        close();
        results.clear();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        activity = open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), results);
    }

    /** Closes the screen and lets its manager finish the saves the screen asks for on stop. */
    private void close() throws Exception {
        controller.pause().stop().destroy();
        host.pump();
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Service manager = host.service(Class.forName(screen.getName() + "_PlaylistManager").asSubclass(Service.class));
        shadowOf((Looper) looper.get(manager)).idle();
        host.pump();
    }
}
