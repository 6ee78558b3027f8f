/*
 * Copies a track into the media store and makes it the default sound for one type; as an
 * IntentService it handles each request in turn on a worker thread. It reads the track, an
 * optional asset folder and the ringtone type from the intent, inserts a media-store row flagged
 * for that type, streams the audio bytes into that row, and sets the row as the default. From
 * Android Q the row names a relative directory; before that, the public directory is created and
 * the row gets an absolute file path. The outcome is sent as a local broadcast with the default
 * category.
 */
package com.selratia.rauf_raik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (from the app's assets or from its URL) to shared storage through the media store
 * and makes it the phone's ringtone, notification or alarm sound. It broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action below is this prefix plus a suffix, e.g. PREFIX + "ERROR" for a
     * failure.
     */
    private static final String PREFIX = "com.selratia.rauf_raik.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, which also selects the Ringtones directory
        // and the IS_RINGTONE flag below.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Alarm and notification types get their own public directory; any other value,
            // including the default, goes to Ringtones.
            final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment becomes both the display name and the file name, e.g. a uri of
            // "audio/x.ogg" gives "x.ogg".
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // One of the three flags is true for each of the three known types; an unknown type
            // sets none of them but is still saved under Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is reached through the media store alone
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // mkdirs is tried only when the directory is missing, and its failure ends in the
                // ERROR broadcast through the catch below.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                final String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                collection = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            final Uri uri = getContentResolver().insert(collection, values);
            // Assets are opened under the folder when one is given (folder "audio" and uri "a.ogg"
            // open "audio/a.ogg"); other items are fetched from their URL. Both streams are closed
            // when the block ends, before the default is set.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Playlist.readAll reads the whole track into memory, which is written in one
                // call.
                out.write(Playlist.readAll(in));
            }
            // The default is set only after the bytes are written, so it points at a complete
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
