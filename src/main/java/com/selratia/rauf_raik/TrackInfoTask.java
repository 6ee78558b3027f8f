package com.selratia.rauf_raik;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream stats, asset tags, file tags). The screens keep their
 * pending lookup in one field of this type so that they can cancel it; after cancel(true) no
 * callback runs.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
