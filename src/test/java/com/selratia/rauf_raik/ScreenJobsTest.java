package com.selratia.rauf_raik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selratia.rauf_raik.stubs.StubServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a playlist screen, opened from Dashboard as the app does, with the app's services
 * run by the host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio565236.class},
                {Audio565234.class},
                {Audio565237.class},
                {Audio565238.class},
                {Audio565239.class},
                {Audio565240.class},
                {Audio565242.class},
                {Audio565244.class},
                {Audio565245.class},
                {Audio565246.class},
                {Audio565247.class},
                {Audio565248.class},
        });
    }

    /** The screen without tag callbacks: its info shows title and description (Issue5ScreensTest). */
    static final Class<?> TITLE_ONLY_INFO = Audio565234.class;

    /** Rows of the shipped playlist once its feed is expanded. */
    static final int ASSET = 0, FILE = 1, STREAM = 2, EPISODE = 3;

    private final Class<? extends Activity> screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService player;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.service(AudioService.class);
        activity = open();
    }

    /** Opens the screen from Dashboard and waits for its playlist. */
    private Activity open() throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(Dashboard.SCREENS).indexOf(screen);
        titles.performItemClick(titles.getChildAt(position), position, position);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        host.waitFor(() -> recycler(controller.get()).getAdapter() != null
                && recycler(controller.get()).getAdapter().getItemCount() == 5);
        return controller.get();
    }

    private static RecyclerView recycler(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /** Opens a row's context menu and picks the entry of the group. */
    private boolean contextItem(int row, int group) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu(contextMenu(menu), row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.pump();
                return true;
            }
        }
        return false;
    }

    private static ContextMenu contextMenu(RoboMenu menu) {
        return (ContextMenu) java.lang.reflect.Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("setHeader")) {
                        return proxy;
                    }
                    return method.invoke(menu, args);
                });
    }

    private boolean option(int id) throws Exception {
        boolean handled = shadowOf(activity).clickMenuItem(id);
        host.pump();
        return handled;
    }

    @Test
    public void opensFromDashboardAndShowsItsPlaylist() {
        RecyclerView list = recycler(activity);
        assertEquals("Welcome", ((TextView) list.getChildAt(ASSET).findViewById(android.R.id.text1)).getText().toString());
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("Episode one", adapter.getItem(EPISODE).title);
        assertTrue(adapter.getItem(STREAM).source.isLive());
    }

    @Test
    public void controlsAndRowsPlayPauseAndMove() throws Exception {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(FILE, player.getPlaylist().getCurrentIndex());
        assertEquals("Download one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(ASSET, player.getPlaylist().getCurrentIndex());

        recycler(activity).getChildAt(STREAM).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Stub Station", player.getTrackTitle());
        assertTrue(player.isStreaming());
    }

    @Test
    public void shuffleAndRepeatTogglesAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        activity = open();
        Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Object before = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(EPISODE);
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        assertTrue(option(R.id.refresh));
        host.waitFor(saved::exists);
        Object after = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(EPISODE);
        assertNotSame(before, after);
        assertEquals("Episode one", ((AudioItem) after).title);
    }

    /** Asks for a row's track info and waits for the info dialog to show that track. */
    private Dialog trackInfo(int row) throws Exception {
        String title = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(row).title;
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes
        activity.removeDialog(2);
        assertTrue(contextItem(row, Menu.FIRST + 5));
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsStreamStatsAndTags() throws Exception {
        Dialog stream = trackInfo(STREAM);
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).contains("Evening Song"));
        assertTrue(text(stream, R.id.shoutcast_text), text(stream, R.id.shoutcast_text).contains("12"));
        if (screen == TITLE_ONLY_INFO) {
            return;
        }

        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/welcome.ogg")) {
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        Dialog tags = trackInfo(ASSET);
        assertEquals("Asset Artist", text(tags, R.id.artist_text));
        assertEquals("2001", text(tags, R.id.year_text));

        String uri = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(FILE).uri;
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        assertEquals("File Album", text(trackInfo(FILE), R.id.album_text));
    }

    @Test
    public void aLookupWithNothingToLookUpIsReported() throws Exception {
        if (screen == TITLE_ONLY_INFO) {
            return;
        }
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackWithItsLink() throws Exception {
        assertTrue(contextItem(FILE, Menu.FIRST + 3));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.hasExtra(Intent.EXTRA_INTENT) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/audio/download1.ogg"));
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(ASSET, Menu.FIRST));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        assertTrue(contextItem(FILE, Menu.FIRST + 1));
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(contextItem(ASSET, Menu.FIRST + 2));
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);

        assertTrue(contextItem(STREAM, Menu.FIRST + 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysCachedCancelsAndDeletes() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(FILE).uri;
        assertTrue(contextItem(FILE, Menu.FIRST + 11));
        host.waitFor(() -> cache.isDownloaded(uri));
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.length() > 1000);

        assertTrue(contextItem(FILE, Menu.FIRST + 10));
        host.waitFor(player::isPlaying);
        assertFalse("plays from the cache", player.isStreaming());

        assertTrue(contextItem(FILE, Menu.FIRST + 18));
        host.waitFor(() -> !file.exists() && !cache.isDownloaded(uri));

        StubServer.throttle(2000);
        try {
            assertTrue(contextItem(FILE, Menu.FIRST + 11));
            host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            assertTrue(contextItem(FILE, Menu.FIRST + 12));
            host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        } finally {
            StubServer.throttle(0);
        }
        assertFalse(cache.isDownloaded(uri));
    }
}
