/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving all other owner state unchanged.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565248$ClearRunnable
    implements Runnable
{

    Audio565248$ClearRunnable(Audio565248 listener)
    {
        owner = listener;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio565248 owner;
}
