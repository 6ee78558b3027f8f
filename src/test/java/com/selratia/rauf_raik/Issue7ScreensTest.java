package com.selratia.rauf_raik;

import static org.junit.Assert.*;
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
 * What issue 7's screens were mended for: the saved playlist they load fresh or expand again when
 * stale, their joined local track-info callbacks, and the playlist their play-cached entry names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Issue7ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio565242.class}, {Audio565244.class}, {Audio565245.class}});
    }

    static final int ASSET = 0, FILE = 1;

    private final Class<? extends Activity> screen;
    private final List<String> broadcasts = new ArrayList<String>();
    private AppHost host;
    private AudioService player;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public Issue7ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction("com.selratia.rauf_raik." + screen.getSimpleName() + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1)
                        + " " + intent.getStringExtra("com.selratia.rauf_raik.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    /** Opens a screen from Dashboard and waits for its five rows. */
    private void open(Class<? extends Activity> type) throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(Dashboard.SCREENS).indexOf(type);
        titles.performItemClick(titles.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
        activity = controller.get();
        host.waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 5);
    }

    private void close() throws Exception {
        controller.pause().stop().destroy();
        host.pump();
    }

    private void closeAndWaitForTheSave() throws Exception {
        broadcasts.clear();
        close();
        host.waitFor(() -> broadcasts.contains("PLAYLIST_SAVED null"));
        broadcasts.clear();
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(row);
    }

    /** Picks the entry of the group from a row's context menu. */
    private void contextItem(int row, int group) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu((ContextMenu) java.lang.reflect.Proxy
                .newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                        (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)),
                row);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("offers group " + group, picked);
        activity.onContextItemSelected(picked);
        host.pump();
    }

    private Dialog trackInfo(int row) throws Exception {
        activity.removeDialog(2);
        contextItem(row, 6);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).equals(item(row).title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsAFreshSavedPlaylistAndExpandsAStaleOneAgain() throws Exception {
        open(screen);
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        host.waitFor(saved::exists);
        closeAndWaitForTheSave();
        open(screen);
        // the screen writes back the list it loaded
        host.waitFor(() -> broadcasts.contains("PLAYLIST_SAVED null"));
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", broadcasts.toString());

        closeAndWaitForTheSave();
        String text = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        long savedAt = new JSONObject(text).getLong("savedAt");
        Files.write(saved.toPath(), text.replace(Long.toString(savedAt), Long.toString(savedAt - 2 * 86400000L)).getBytes("UTF-8"));
        open(screen);
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED null"));
        assertEquals("Episode one", item(3).title);
    }

    @Test
    public void localTrackInfoShowsTitleAndDescriptionAlsoWhenTheAssetCannotBeOpened() throws Exception {
        open(screen);
        String description = item(ASSET).description;
        assertEquals(description, text(trackInfo(ASSET), R.id.description_text));

        item(ASSET).uri = "missing.ogg";
        Dialog fallback = trackInfo(ASSET);
        assertEquals(description, text(fallback, R.id.description_text));
        assertEquals("", text(fallback, R.id.artist_text));
    }

    @Test
    public void playCachedPlaysThisScreensTrackWhileTheServiceHoldsAnotherPlaylist() throws Exception {
        open(Audio565236.class);
        host.waitFor(() -> player.getPlaylist() != null && player.getPlaylist().size() == 5);
        close();
        open(screen);
        assertTrue(player.getPlaylist().id.startsWith("Audio565236/"));

        contextItem(FILE, 11);
        host.waitFor(() -> player.isPlaying() && player.getPlaylist().id.startsWith(screen.getSimpleName() + "/"));
        assertEquals(FILE, player.getPlaylist().getCurrentIndex());
        assertFalse("plays from the cache", player.isStreaming());
    }
}
