/*
 * Tests AudioCacheService by starting it with an action intent under Robolectric and then calling
 * the instance its ServiceBinder holds. Robolectric does not run the services that the code
 * starts, so each test takes the next started intent and checks its target class. It then builds
 * that IntentService from the intent, and finish() drains the service's worker looper and then the
 * main looper so that its broadcasts arrive. Outcomes are read from cache items, files on disk,
 * the foreground state and the list of AudioCache broadcast suffixes received.
 */
package com.selratia.rauf_raik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.rauf_raik.CacheItem.CacheState;
import com.selratia.rauf_raik.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

/**
 * AudioCacheService as the screens use it: started by intent, then called through its binder. The
 * helper services it starts are run from the intents it started them with; downloads come from
 * the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here, e.g. P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.selratia.rauf_raik.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** The AudioCache.broadcast actions ACS sent. */
    private final List<String> reports = new ArrayList<>();
    /**
     * Keeps only the suffix after the broadcast prefix, so a download followed by a repeat request
     * records [DOWNLOADED, ALREADY_IN_CACHE].
     */
    private final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reports.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    /**
     * Set in each setUp after the server starts; it points at the file that the server serves from
     * stubs/www/audio.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        // a new process: the support library's broadcast manager is a static singleton, which
        // still holds the receivers of services that earlier tests left running
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        StubServer.start();
        url = StubServer.BASE + "audio/download1.ogg";
        final IntentFilter filter = new IntentFilter();
        // Only these four reports are recorded, and a broadcast matches only if it also carries
        // the default category added below.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(reportReceiver, filter);
    }

    @After
    public void tearDown() {
        // The throttle is static server state, so it is reset here to keep a slowed server from
        // carrying into the next test.
        StubServer.throttle(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(reportReceiver);
        // Destroys every service controller the test built, whether it is the cache service or a
        // helper, in the order they were started.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /**
     * The key goes in the FROM_URI extra; for START the tests pass null.
     */
    private static Intent intent(String action, String key) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", key);
    }

    /** Starts a new AudioCacheService with intent and binds to it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start(Intent intent) {
        // create followed by startCommand delivers the intent once, as startService would.
        final ServiceController<AudioCacheService> controller
                = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        // The weak reference still resolves because the controller kept in services holds the
        // service.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).serviceRef.get();
    }

    /** Starts the service the app asked for next, which must be of type cls. */
    private <T extends IntentService> ServiceController<T> startNext(Class<T> cls) {
        // Takes the next started intent; checking its class makes a test fail if the service
        // started something else first.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        final ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** Waits until the service's worker is idle, then delivers what it reported. */
    private static void finish(ServiceController<? extends IntentService> controller) throws Exception {
        // IntentService keeps its worker looper in a private field, read here by reflection.
        // Idling that looper runs the pending onHandleIntent work to its end, and idling the main
        // looper afterwards delivers what was posted back.
        final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends IntentService> void runNext(Class<T> cls) throws Exception {
        finish(startNext(cls));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to five seconds, idling the main looper each time so results
        // from other threads are delivered.
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PendingIntent autoplayIntent() {
        // An immutable broadcast with a fixed action; autoplays() counts how many times it was
        // sent.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private int autoplays() {
        int count = 0;
        // Counts every sent broadcast with that action, so a double fire shows up as 2.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            count += "test.AUTOPLAY".equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadLandsInCacheAsDownloaded() throws Exception {
        // The DOWNLOAD intent queues the item at once; it becomes DOWNLOADED only after the
        // FileDownloader has run.
        final AudioCacheService acs = start(intent("DOWNLOAD", url));
        assertEquals(CacheState.QUEUED, acs.getCacheItem(url).state);
        runNext(FileDownloader.class);

        assertEquals(CacheState.DOWNLOADED, acs.getCacheItem(url).state);
        assertTrue(acs.isDownloaded(url));
        // The finished file sits directly in the cache directory and matches the served file byte
        // for byte, and the partial file is gone.
        final File file = new File(acs.getItemPath(url));
        assertEquals(acs.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/download1.ogg").toPath()),
                Files.readAllBytes(file.toPath()));
        assertFalse(new File(acs.getPartialPath(url)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals("[DOWNLOADED]", reports.toString());

        // Asked again: nothing is fetched and the service does not go back to the foreground.
        assertTrue(acs.download(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", reports.toString());
    }

    @Test
    public void autoplayIntentFiresWhenDownloaded() throws Exception {
        // AUTOPLAY and its PendingIntent travel on the DOWNLOAD intent. The count shows the intent
        // is sent when the downloader finishes, not when it starts.
        start(intent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent()));
        final ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        assertEquals(0, autoplays());
        finish(downloader);
        assertEquals(1, autoplays());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        StubServer.throttle(1000); // about five seconds for the whole file
        final AudioCacheService acs = start(intent("DOWNLOAD", url));
        final ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        final File partial = new File(acs.getPartialPath(url));
        // Waits for the first bytes in the partial file, so the cancel hits a transfer that is
        // running.
        waitFor(() -> partial.length() > 0);

        final long cancelled = System.currentTimeMillis();
        // cancelDownload starts a CANCEL intent at FileDownloader, and that intent is delivered to
        // the same downloader while its download is in progress.
        acs.cancelDownload(url);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        finish(downloader);

        // Under two seconds shows that the transfer stopped well before a full download. Both the
        // partial file and the final file are removed, and the item is CANCELLED.
        assertTrue(System.currentTimeMillis() - cancelled < 2000);
        assertEquals(CacheState.CANCELLED, acs.getCacheItem(url).state);
        assertFalse(acs.isDownloaded(url));
        assertFalse(partial.exists());
        assertFalse(new File(acs.getItemPath(url)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndRecord() throws Exception {
        final AudioCacheService acs = start(intent("DOWNLOAD", url));
        runNext(FileDownloader.class);
        final File file = new File(acs.getItemPath(url));
        assertTrue(file.exists());

        // DELETE is delivered straight to the running instance. Deletion finishes asynchronously,
        // so the test waits for the DELETED report. The record is kept, back in the READY state.
        acs.onStartCommand(intent("DELETE", url), 0, 2);
        waitFor(() -> reports.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(acs.isDownloaded(url));
        assertEquals(CacheState.READY, acs.getCacheItem(url).state);
    }

    @Test
    public void cacheMapIsSavedAndLoadedByNewInstance() throws Exception {
        // Each selectCache starts an AudioCacheLoader for the named file, which runNext then runs.
        AudioCacheService acs = start(intent("START", null));
        acs.selectCache("saved.dat");
        runNext(AudioCacheLoader.class); // no such file yet
        acs.download(url);
        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class); // the cache is saved once the last download is done
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        final String path = acs.getItemPath(url);

        // The first instance is destroyed, leftover started intents are cleared and the static map
        // entry is dropped. This makes the second instance read saved.dat from disk instead of
        // reusing the map in memory.
        services.remove(0).destroy();
        shadowOf(app).clearStartedServices();
        AudioCacheService.putCacheMap("saved.dat", null); // a new process has no maps yet
        acs = start(intent("START", null));
        acs.selectCache("saved.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(acs.isDownloaded(url));
        assertEquals(CacheState.DOWNLOADED, acs.getCacheItem(url).state);
        assertEquals(path, acs.getItemPath(url));
    }

    @Test
    public void selectAndMergeKeepEveryRecord() throws Exception {
        // Two cache files are written before the service starts: one to select and one to merge.
        final AudioCacheMap selected = new AudioCacheMap(10, null);
        selected.setStatus("http://a/selected.ogg", CacheState.DOWNLOADED);
        selected.write(app, "selected.dat");
        final AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.setStatus("http://a/merged.ogg", CacheState.QUEUED);
        merged.write(app, "merged.dat");

        final AudioCacheService acs = start(intent("START", null));
        // A record made before any selection must survive both the select and the merge.
        acs.setItemStatus("http://a/unnamed.ogg", CacheState.QUEUED); // before any cache is selected
        acs.selectCache("selected.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(acs.hasItem("http://a/unnamed.ogg"));
        assertEquals(CacheState.DOWNLOADED, acs.getCacheItem("http://a/selected.ogg").state);

        // The merge loads merged.dat through another loader and then deletes the file
        // asynchronously, hence the wait. Afterwards all three records are present and the static
        // map entry is gone.
        acs.mergeAndDeleteCache("merged.dat");
        runNext(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("merged.dat").exists());
        assertTrue(acs.hasItem("http://a/unnamed.ogg"));
        assertTrue(acs.hasItem("http://a/selected.ogg"));
        assertEquals(CacheState.QUEUED, acs.getCacheItem("http://a/merged.ogg").state);
        assertNull(AudioCacheService.getCacheMap("merged.dat"));
    }

    @Test
    public void downloadWhileNetworkDownIsNotStarted() {
        // With no active network, download refuses at once: it returns false and leaves no
        // downloader, no record and no foreground notification.
        final ConnectivityManager connectivity
                = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final AudioCacheService acs = start(intent("DOWNLOAD", url));
        assertFalse(acs.download(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(acs.hasItem(url));
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void htmlInsteadOfAudioIsAnError() throws Exception {
        // The server's 7.html page is HTML, not audio, so the download is marked ERROR and leaves
        // neither a partial nor a final file.
        final String page = StubServer.BASE + "7.html";
        final AudioCacheService acs = start(intent("DOWNLOAD", page));
        runNext(FileDownloader.class);
        assertEquals(CacheState.ERROR, acs.getCacheItem(page).state);
        assertFalse(new File(acs.getItemPath(page)).exists());
        assertFalse(new File(acs.getPartialPath(page)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals("[ERROR]", reports.toString());
    }

    @Test
    public void downloadForCacheNoLongerSelectedIsRecordedThere() throws Exception {
        final AudioCacheService acs = start(intent("START", null));
        acs.selectCache("first.dat");
        runNext(AudioCacheLoader.class);
        acs.requestDownload(url, false, true, autoplayIntent());
        final ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // The selection changes while the download is still running.
        acs.selectCache("second.dat");
        finish(downloader);

        // The helpers run in this order: saver, loader, updater. The finished download is then
        // recorded in first.dat on disk but not in the selected cache, and autoplay still fires
        // once.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.read(app, "first.dat").isDownloaded(url));
        assertFalse(acs.hasItem(url));
        assertEquals(1, autoplays());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }
}
