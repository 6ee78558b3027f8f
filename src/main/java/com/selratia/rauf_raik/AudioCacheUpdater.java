package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME, which is
 * not the selected one (its registered map, else its file, else a new map), and writes that cache
 * back. Reports SAVED or ERROR with the request's extras, KEY, PATH and the autoplay ones among
 * them. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.selratia.rauf_raik.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService asks for this call.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent report = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
