/*
 * Counts each download request per source URI on the main thread, then carries out the queued
 * requests one at a time on the IntentService worker thread. The requested counts and the
 * cancelled set are shared by both threads, and are read or changed only while holding the
 * requested map's lock. onStartCommand records a request before onHandleIntent handles it, and
 * onHandleIntent's finally block lowers the count again. A cancel therefore marks every queued or
 * running request for that URI until the last one ends.
 */
package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. The file is written to TO_PATH +
 * ".part" and renamed to TO_PATH once complete. Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES, longs), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every report
 * carries the request's extras. The CANCEL action is taken in onStartCommand, so it reaches a
 * download that is running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.selratia.rauf_raik.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /** How often PROGRESS is reported at most. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    private static final int TIMEOUT_MILLIS = 30000;

    /** Number of requests queued or running for each key, and the keys among them to be cancelled. */
    private final Map<String, Integer> requested = new HashMap<>();
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The source URI is the key, so a CANCEL names its download by the same FROM_URI extra.
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (requested) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                // Two requests for the same URI give a count of 2, and both must end before the
                // key is dropped.
                final Integer count = requested.get(key);
                requested.put(key, count == null ? 1 : count + 1);
            } else if (requested.containsKey(key)) {
                // The mark stays until the key's count runs out, so every pending request for this
                // URI ends as CANCELLED.
                cancelled.add(key);
            } else {
                // Nothing to stop: report at once.
                report("CANCELLED", intent, null);
            }
        }
        // A CANCEL is queued too, as a no-op, so that the service stops after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key) {
        synchronized (requested) {
            return cancelled.contains(key);
        }
    }

    /**
     * The request's extras go in first, so extras given for this report overwrite any of the same
     * name.
     */
    private void report(String result, Intent request, Intent extras) {
        final Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        final File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while still queued ends here without opening a connection.
            if (isCancelled(key)) {
                report("CANCELLED", intent, null);
                return;
            }
            report("DOWNLOADING", intent, null);
            connection = (HttpURLConnection) new URL(key).openConnection();
            // A stalled server ends in an ERROR instead of holding up the requests behind it.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable
                    = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so a header like "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; list entries match only if written in lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            final long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk send PROGRESS, since the clock is far past 250
            // ms; after that, reports come at most once per 250 ms.
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                final byte[] buffer = new byte[8192];
                // The cancel mark is checked before each read of up to 8192 bytes, so a cancel
                // stops the copy at the next chunk.
                for (int n; !isCancelled(key) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = System.currentTimeMillis();
                        report("PROGRESS", intent, new Intent()
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel that broke the loop leaves an incomplete .part file, which is deleted so it
            // is never renamed to the target.
            if (isCancelled(key)) {
                partial.delete();
                report("CANCELLED", intent, null);
            } else if (partial.renameTo(target)) {
                report("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure removes the partial file and reports ERROR with the
            // exception's text.
            partial.delete();
            report("ERROR", intent, new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs after every outcome, including the early CANCELLED return: the count drops by
            // one, and the last request for the key clears both its count and its cancel mark.
            synchronized (requested) {
                final Integer count = requested.get(key);
                if (count != null && count > 1) {
                    requested.put(key, count - 1);
                } else {
                    requested.remove(key);
                    cancelled.remove(key);
                }
            }
        }
    }
}
