package com.selratia.rauf_raik;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, shuffle and repeat modes. Screens build one from their
 * four resource arrays (files, titles, descriptions, track types); playlist managers expand the
 * podcast feeds in it and save it to, or load it from, a JSON file in the app's private files.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the cursor moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Asset tracks sit in this folder of the app's assets. */
    static final String ASSET_FOLDER = "audio";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    /** Class name of the screen that owns the playlist. */
    public String owner;
    public String folder = ASSET_FOLDER;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order: positions into items. Sequential unless shuffled. */
    private List<Integer> order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Whether the screen's tracks must be expanded by a playlist manager: true when one of them is
     * a podcast feed.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        final String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen merges its list with the service's. A playlist keeps no state across
     * instances, so there is nothing to reset.
     */
    public static void reset() {
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        final Playlist that = (Playlist) other;
        if (that.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same instance. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In SHUFFLE mode, draws a new play order that starts at the current track; otherwise goes
     * back to the list's order.
     */
    public void shuffle() {
        final List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(newOrder, new Random());
        }
        if (isValidIndex(currentIndex)) {
            newOrder.add(shuffleMode == ShuffleMode.SHUFFLE ? 0 : currentIndex, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves the cursor to the next track in play order and tells whether there is one. At the end
     * of a track, ONE_TRACK stays on it and OFF stops after the last; a user's request and
     * ALL_TRACKS wrap around to the first.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves the cursor to the previous track in play order, wrapping to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        }
    }

    /**
     * Builds playlists. A screen fills one from its resource arrays (id, owner and modes set
     * directly); a playlist manager expands the arrays, turning each podcast feed into its items.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String owner;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private enum Phase { PENDING, RUNNING, DONE }

        private volatile Phase phase = Phase.PENDING;
        private volatile boolean cancelled;
        private boolean failed;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the four track arrays from resources; tracks are passed through unexpanded. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int trackTypesRes) {
            final Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(trackTypesRes);
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                        AudioItem.TrackType.of(at(trackTypes, i))));
            }
            return this;
        }

        /**
         * Takes the four track arrays and fetches each podcast feed, whose items (enclosure URL,
         * title, description) take the feed's place; other tracks pass through. A feed that can't
         * be read makes the expansion fail, and build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            phase = Phase.RUNNING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            items.clear();
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypes, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), type));
                }
            }
            phase = Phase.DONE;
            return this;
        }

        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.owner = owner;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                final List<AudioItem> feedItems = new ArrayList<AudioItem>();
                String title = "";
                String description = "";
                String enclosure = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(parser.getName())) {
                            title = "";
                            description = "";
                            enclosure = null;
                        } else if ("enclosure".equals(parser.getName())) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(parser.getName())) {
                            title = text;
                        } else if ("description".equals(parser.getName())) {
                            description = text;
                        } else if ("item".equals(parser.getName()) && enclosure != null) {
                            feedItems.add(new AudioItem(title, enclosure, description, AudioItem.TrackType.FILE));
                        }
                    }
                }
                return feedItems;
            } finally {
                connection.disconnect();
            }
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files, with the time it was saved, and
     * reads one back.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, STOPPED, SAVING, SAVED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. An empty file stops the load without a result.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            final String text;
            try (FileInputStream in = context.openFileInput(filename)) {
                text = new String(readAll(in), UTF8);
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            if (text.trim().isEmpty()) {
                state = LoadState.STOPPED;
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            state = LoadState.LOADED;
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.getString("title"), o.getString("uri"),
                            o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                final Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.owner = json.optString("owner", null);
                loaded.folder = json.optString("folder", ASSET_FOLDER);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                loaded.files = strings(json.optJSONArray("files"));
                loaded.titles = strings(json.optJSONArray("titles"));
                loaded.descriptions = strings(json.optJSONArray("descriptions"));
                loaded.trackTypes = strings(json.optJSONArray("trackTypes"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                final JSONObject out = new JSONObject();
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("owner", playlist.owner);
                out.put("folder", playlist.folder);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("files", array(playlist.files));
                out.put("titles", array(playlist.titles));
                out.put("descriptions", array(playlist.descriptions));
                out.put("trackTypes", array(playlist.trackTypes));
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.source.name()));
                }
                out.put("items", array);
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(UTF8));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write " + filename, e);
            }
            state = LoadState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The load ended without a playlist and without an error. */
        public boolean isStopped() {
            return state == LoadState.STOPPED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private static JSONArray array(String[] values) {
            final JSONArray array = new JSONArray();
            if (values != null) {
                for (String value : values) {
                    array.put(value);
                }
            }
            return array;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
