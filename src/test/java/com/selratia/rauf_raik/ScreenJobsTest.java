/*
 * Runs every playlist job against each of the twelve screen classes, one parameterised run per
 * screen, using the activity, player, cache, event list and helpers the test inherits from
 * ScreenDriver. Each test starts from a screen opened in setUp and drives it through view clicks,
 * options-menu items and row picks, calling host.pump() or host.waitFor() before checking the
 * player, cache, saved playlist file, toasts or dialogs. Some tests close and reopen the screen to
 * check what survives, rewriting the saved JSON in between. Tests that touch the stub server's
 * files or throttle undo those changes in finally blocks.
 */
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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.selratia.rauf_raik.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a playlist screen, run for every screen: opened from Dashboard as the app does, with
 * the app's services run by the host (ScreenDriver).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenDriver {

    /**
     * The name pattern {0} labels each run with its screen class, so a failure names the screen it
     * came from.
     */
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

    /** The screen without tag callbacks: its info shows title and description only. */
    static final Class<?> TITLE_ONLY_INFO = Audio565234.class;

    /**
     * Only stores the class in the inherited field; setUp opens it, so the constructor must not
     * touch the activity.
     */
    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from an already opened screen, so the events in heard begin with those
        // of this first opening.
        open();
    }

    /**
     * Casts without a check, so the id must belong to a TextView in the activity's own layout, not
     * to a dialog's.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pumps the host after the click so the player state the assertions read already reflects it.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Returns whether the shadow reported the menu item as handled, letting a test assert the
     * option exists on the screen.
     */
    private boolean option(int id) throws Exception {
        boolean handled = shadowOf(activity).clickMenuItem(id);
        host.pump();
        return handled;
    }

    @Test
    public void opensFromDashboardAndShowsItsPlaylist() {
        assertEquals("Welcome", ((TextView) rows().getChildAt(ASSET).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Episode one", item(EPISODE).title);
        assertTrue(item(STREAM).source.isLive());
    }

    @Test
    public void controlsAndRowsPlayPauseAndMove() throws Exception {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Welcome", text(R.id.track_title));
        // The total time is formatted as minutes:seconds, so "0:01" means the first track lasts
        // about one second.
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(FILE, player.getPlaylist().getCurrentIndex());
        assertEquals("Download one", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(ASSET, player.getPlaylist().getCurrentIndex());

        rows().getChildAt(STREAM).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Stub Station", player.getTrackTitle());
        assertTrue(player.isStreaming());
    }

    @Test
    public void shuffleAndRepeatTogglesAreKept() throws Exception {
        // Shuffle is toggled once and repeat twice; after the second repeat click the mode must be
        // ALL_TRACKS with its toast shown.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The screen is closed and reopened, then a menu is built and prepared by hand, so the
        // checked items can only come from the modes that were kept.
        close();
        open();
        Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        AudioItem before = item(EPISODE);
        // The saved playlist is named after the screen class, for example
        // Audio565236_playlist.json.
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        // Clearing heard first means the wait below can only be met by a save caused by this
        // refresh.
        heard.clear();
        assertTrue(option(R.id.refresh));
        host.waitFor(() -> heard.contains("PLAYLIST_SAVED"));
        assertTrue(saved.exists());
        // A different object with the same title shows the playlist was rebuilt rather than the
        // old item kept.
        assertNotSame(before, item(EPISODE));
        assertEquals("Episode one", item(EPISODE).title);
    }

    /**
     * Reads the whole file as UTF-8, the same encoding used when the tests write it back.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Parses the saved JSON and returns its savedAt field as a long.
     */
    private static long savedAt(File file) throws Exception {
        return new JSONObject(read(file)).getLong("savedAt");
    }

    /**
     * A screen expands its playlist when none is saved; opened again it loads the saved one while
     * fresh and expands it again once stale, and pins the cached files that are there.
     */
    @Test
    public void openingAgainLoadsAFreshSavedPlaylistExpandsAStaleOneAndSyncsTheCache() throws Exception {
        // These three events come from the opening in setUp, where no saved playlist existed yet.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        String uri = item(FILE).uri;
        pick(FILE, DOWNLOAD);
        host.waitFor(() -> cache.isDownloaded(uri));
        close();
        // Changing the title on disk tells a loaded playlist apart from a freshly expanded one,
        // which would still say "Episode one".
        Files.write(saved.toPath(), read(saved).replace("Episode one", "Episode one, saved").getBytes("UTF-8"));
        open();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals("Episode one, saved", item(EPISODE).title);
        // The file downloaded before the reopen is expected to end up pinned in the cache.
        host.waitFor(() -> cache.getCacheItem(uri).pinned);

        close();
        // The cached file is deleted first so that, after the stale reload, the entry is expected
        // to lose its pin.
        assertTrue(new File(cache.getItemPath(uri)).delete());
        // 86400000 ms is one day, so the saved time is set back two days; the check below wants
        // the new savedAt more than a day past that, proving the file was rewritten.
        long stale = savedAt(saved) - 2 * 86400000L;
        Files.write(saved.toPath(), read(saved).replace(Long.toString(savedAt(saved)), Long.toString(stale)).getBytes("UTF-8"));
        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals("Episode one", item(EPISODE).title);
        assertTrue(savedAt(saved) > stale + 86400000L);
        host.waitFor(() -> !cache.getCacheItem(uri).pinned);
    }

    @Test
    public void trackInfoShowsStreamStatsAndTags() throws Exception {
        Dialog stream = trackInfo(STREAM);
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).contains("Evening Song"));
        assertTrue(text(stream, R.id.shoutcast_text), text(stream, R.id.shoutcast_text).contains("12"));
        // The title-only screen shows just the description for the asset and the file row, with
        // the artist view hidden, so the tag checks below are skipped for it.
        if (screen == TITLE_ONLY_INFO) {
            for (int row : new int[] {ASSET, FILE}) {
                Dialog info = trackInfo(row);
                assertEquals(item(row).description, text(info, R.id.description_text));
                assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            }
            return;
        }

        // The metadata is keyed by the asset's descriptor, offset and length, so the shadow
        // retriever returns it only when the asset is opened the same way.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/welcome.ogg")) {
            DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        Dialog tags = trackInfo(ASSET);
        assertEquals("Asset Artist", text(tags, R.id.artist_text));
        assertEquals("2001", text(tags, R.id.year_text));
        assertEquals(item(ASSET).description, text(tags, R.id.description_text));

        // Here the key is the file's uri with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(FILE).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        assertEquals("File Album", text(trackInfo(FILE), R.id.album_text));
    }

    /**
     * A stream whose stats page is gone and an asset that cannot be opened show their own text (the
     * title-only screen says the asset has no info); a lookup with no track is reported.
     */
    @Test
    public void aFailedLookupShowsTheTracksOwnTextAndNothingToLookUpIsReported() throws Exception {
        // a stats page that is not understood is not asked for again
        File page = new File(System.getProperty("stubs.www", "stubs/www"), "bad-" + screen.getSimpleName() + "/7.html");
        // The page lives in a directory named after the screen, so parallel screens do not share
        // it.
        page.getParentFile().mkdirs();
        try {
            Files.write(page.toPath(), "<html><body>offline</body></html>".getBytes("UTF-8"));
            item(STREAM).uri = StubServer.BASE + page.getParentFile().getName() + "/stream";
            assertEquals(View.GONE, trackInfo(STREAM).findViewById(R.id.shoutcast_text).getVisibility());
            // The valid 7.html from the parent directory replaces the bad page, yet the stats view
            // must stay hidden, showing the first failed result is kept rather than fetched again.
            Files.copy(new File(page.getParentFile().getParentFile(), "7.html").toPath(), page.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            assertEquals(View.GONE, trackInfo(STREAM).findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // The page and its directory are removed even when an assertion fails, so other runs
            // never see them.
            page.delete();
            page.getParentFile().delete();
        }
        // For this stream uri the stats view must be hidden and the description shown instead.
        item(STREAM).uri = "http://127.0.0.1:8765/gone/stream";
        Dialog stream = trackInfo(STREAM);
        assertEquals(item(STREAM).description, text(stream, R.id.description_text));
        assertEquals(View.GONE, stream.findViewById(R.id.shoutcast_text).getVisibility());
        // An asset name that cannot be opened makes the tag lookup fail.
        item(ASSET).uri = "missing.ogg";
        if (screen == TITLE_ONLY_INFO) {
            pick(ASSET, INFO);
            assertEquals(activity.getString(R.string.track_has_no_metadata, item(ASSET).title), ShadowToast.getTextOfLatestToast());
            return;
        }
        assertEquals(item(ASSET).description, text(trackInfo(ASSET), R.id.description_text));
        // Showing this dialog directly, with no track chosen, must end in the
        // unable_to_get_track_info toast rather than a dialog.
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A screen opened with an auto-play request while nothing plays starts that track. */
    @Test
    public void anAutoPlayRequestPlaysItsTrack() throws Exception {
        close();
        // The extra carries the row index to play; setup() runs the whole start-up, and nothing is
        // playing because the earlier screen was closed.
        controller = Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", FILE)).setup();
        // The inherited activity field is replaced so helpers such as item() read the new screen.
        activity = controller.get();
        host.waitFor(() -> player.isPlaying());
        assertEquals(item(FILE).title, player.getTrackTitle());
    }

    /** A screen left before its services connect still lets them go. */
    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThem() throws Exception {
        close();
        // The count is taken first because earlier closes have already added unbound connections.
        int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
        // The screen is stopped without pumping, so the stop happens before its connections can
        // report in, and the count must still grow by two.
        Robolectric.buildActivity(screen, new Intent(host.app, screen)).create().start().stop();
        assertEquals(unbound + 2, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void sharesTheTrackWithItsLink() throws Exception {
        pick(FILE, SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the send intent in EXTRA_INTENT; if none is there, the started intent
        // is taken as the send itself.
        Intent send = chooser.hasExtra(Intent.EXTRA_INTENT) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/audio/download1.ogg"));
    }

    /**
     * Sets the shadow app-op mode for writing settings for this app's uid and package, which
     * decides whether the settings step is needed.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // With write settings errored, picking RINGTONE must first show the dialog that asks the
        // user to allow it.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(ASSET, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, as when the user grants it on the
        // settings screen.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, which lets the ringtone be
        // written.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        pick(FILE, NOTIFICATION);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
        pick(ASSET, ALARM);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);

        // A live stream cannot become a sound, so the toast names the alarm sound it could not
        // set.
        pick(STREAM, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysCachedResetsCancelsAndDeletes() throws Exception {
        String uri = item(FILE).uri;
        pick(FILE, DOWNLOAD);
        host.waitFor(() -> cache.isDownloaded(uri));
        File file = new File(cache.getItemPath(uri));
        // Over 1000 bytes shows real audio was fetched, not an error body.
        assertTrue(file.length() > 1000);

        // the entry names this screen's playlist, so the player leaves the one it holds
        player.setPlaylist(new Playlist.PlaylistExpander("Other/playlist_9", "other").expand(new String[] {"chime.ogg"},
                new String[] {"Chime"}, new String[] {""}, new String[] {"asset"}).build());
        // Playing from the cache must swap the player back to this screen's playlist, whose id
        // starts with the screen's class name and a slash.
        pick(FILE, PLAY_CACHED);
        host.waitFor(() -> player.isPlaying() && player.getPlaylist().id.startsWith(screen.getSimpleName() + "/"));
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse("plays from the cache", player.isStreaming());

        // A nonzero size and a position of 500 are set so the reset's effect on both can be seen.
        cache.setItemSize(uri, 4000);
        player.seekTo(500);
        pick(FILE, RESET);
        assertTrue("rewinds the playing track", player.getPosition() < 500);
        assertEquals(0, cache.getCacheItem(uri).size);

        pick(FILE, DELETE);
        host.waitFor(() -> !file.exists() && !cache.isDownloaded(uri));

        // At 2000 bytes per second the stub server writes 200-byte chunks with a 100 ms pause
        // after each, so the download stays running long enough to be cancelled.
        StubServer.throttle(2000);
        try {
            pick(FILE, DOWNLOAD);
            host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            pick(FILE, CANCEL);
            host.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        } finally {
            // The throttle is a system property shared by every sandbox, so it is put back to
            // unlimited even when the test fails.
            StubServer.throttle(0);
        }
        assertFalse(cache.isDownloaded(uri));
    }
}
