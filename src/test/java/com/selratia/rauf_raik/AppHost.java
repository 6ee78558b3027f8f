package com.selratia.rauf_raik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.rauf_raik.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run under Robolectric: it starts the services the app starts and binds,
 * delivers their intents, serves the stand-in servers and gives MediaPlayer media info and
 * MediaMetadataRetriever the shipped assets' tags.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    AppHost() throws Exception {
        // a new process: the support library's broadcast manager is a static singleton
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        StubServer.start();
        // every source plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // asset descriptors are told apart by their offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // the shipped assets' tags: spoken by espeak-ng for this app
        for (String name : app.getAssets().list("audio")) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("audio/" + name)) {
                DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "espeak-ng");
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "rauf_raik");
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            }
        }
        service(AudioCacheService.class);
        service(AudioService.class);
    }

    /** The running instance of a bound service, created and registered for binding on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // the screens bind with a plain intent, or with the player's start or play intent
            for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                        new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
            }
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started service's intent and runs the main looper until neither has work.
     * Intent services keep one instance per class, as on a device, and work on their own threads.
     */
    void pump() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists the plain intents that bind services as started ones too
            if (intent.getAction() != null || IntentService.class.isAssignableFrom(type)) {
                service(type.asSubclass(Service.class));
                services.get(type).withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Pumps until the condition holds, for work on other threads such as lookups and downloads. */
    void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            pump();
        }
    }
}
