/*
 * Handles each intent on IntentService's worker thread and answers with a local broadcast whose
 * action names the outcome.
 */
package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map under that name with
 * AudioCacheService.putCacheMap and reports LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.selratia.rauf_raik.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // putCacheMap is only reached when read returns, so on any caught failure no map is
        // registered.
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a successful load gives the action
        // com.selratia.rauf_raik.AudioCacheLoader.broadcast.LOADED.
        final Intent report = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, filename);
        // A missing MERGE_AND_DELETE echoes as false.
        report.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
