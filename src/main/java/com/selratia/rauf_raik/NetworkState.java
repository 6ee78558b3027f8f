package com.selratia.rauf_raik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network and storage allow the cache to work. Each check asks the system at the time
 * of the call, through the context that init keeps; before init every check says no.
 */
public final class NetworkState {

    /** Below this much free space the cache takes no more files. */
    private static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    private static volatile Context context;

    private NetworkState() {
    }

    /** AudioCacheService calls this when it is created. */
    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        final Context c = context;
        return c != null ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        final ConnectivityManager cm = connectivity();
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The app's storage has room for cached files. */
    public static boolean isCacheAllowed() {
        final Context c = context;
        return c != null && c.getFilesDir().getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** Downloads may start on their own: a network is connected and it is not metered. */
    public static boolean isAutoDownloadAllowed() {
        final ConnectivityManager cm = connectivity();
        return isAvailable() && !cm.isActiveNetworkMetered();
    }
}
