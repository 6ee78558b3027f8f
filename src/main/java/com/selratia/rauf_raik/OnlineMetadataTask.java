package com.selratia.rauf_raik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's stats from the SHOUTcast-style 7.html page beside the stream URL. The
 * callback runs on the UI thread and always ends with exactly one onTrackInfo: the stats, or
 * TrackMetadata.empty() after an onError.
 */
public class OnlineMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    public interface LookupCallback {
        void onTrackInfo(TrackMetadata trackInfo);

        /** code -1: page not understood, -3: too few fields, -2: I/O failure; url is the stream's. */
        void onError(String url, int code);
    }

    private static final int FIELDS = 7;
    private static final int MAX_PAGE = 64 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LookupCallback callback;
    private String streamUrl;
    private int errorCode;

    public OnlineMetadataTask(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        String html;
        streamUrl = streamUrls[0];
        try {
            html = fetch(new URL(new URL(streamUrls[0]), "7.html"));
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        }
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return fail(-1);
        }
        // SongTitle is last and may hold commas itself.
        String[] fields = body.group(1).split(",", FIELDS);
        if (fields.length < FIELDS) {
            return fail(-3);
        }
        try {
            return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(-1);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(streamUrl, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onTrackInfo(metadata);
    }

    private TrackMetadata fail(int code) {
        errorCode = code;
        return null;
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast servers answer a non-browser agent with the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
