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
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives a playlist screen as its user does, with the app's services run by the host: opened from
 * Dashboard, closed, a row's context-menu entry picked, its track-info dialog awaited.
 */
abstract class ScreenDriver {
    /** Rows of the shipped playlist once its feed is expanded. */
    static final int ASSET = 0, FILE = 1, STREAM = 2, EPISODE = 3;
    /** Context-menu groups of a row. */
    static final int RINGTONE = Menu.FIRST, NOTIFICATION = Menu.FIRST + 1, ALARM = Menu.FIRST + 2,
            SHARE = Menu.FIRST + 3, INFO = Menu.FIRST + 5, PLAY_CACHED = Menu.FIRST + 10,
            DOWNLOAD = Menu.FIRST + 11, CANCEL = Menu.FIRST + 12, RESET = Menu.FIRST + 17, DELETE = Menu.FIRST + 18;

    AppHost host;
    AudioService player;
    AudioCacheService cache;
    Class<? extends Activity> screen;
    ActivityController<? extends Activity> controller;
    Activity activity;
    /** The screen's playlist manager broadcasts since the last open or close, with their status. */
    final List<String> heard = new ArrayList<>();
    private boolean listening;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    /** Opens the screen from Dashboard and waits for its playlist and the manager's save of it. */
    Activity open() throws Exception {
        if (!listening) {
            listening = true;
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
        }
        heard.clear();
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(Dashboard.SCREENS).indexOf(screen);
        titles.performItemClick(titles.getChildAt(position), position, position);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        host.waitFor(() -> adapter() != null && adapter().getItemCount() == 5 && heard.contains("PLAYLIST_SAVED"));
        return activity;
    }

    /** Closes the screen and waits for the save it asks for on the way out. */
    void close() throws Exception {
        heard.clear();
        controller.pause().stop().destroy();
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        heard.clear();
    }

    RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) rows().getAdapter();
    }

    AudioItem item(int row) {
        return adapter().getItem(row);
    }

    /** Opens a row's context menu as the list does and picks the entry of the group. */
    void pick(int row, int group) throws Exception {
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

    /** Asks for a row's track info and waits for the info dialog to show that track. */
    Dialog trackInfo(int row) throws Exception {
        String title = item(row).title;
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes
        activity.removeDialog(2);
        pick(row, INFO);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
