package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565240$19 implements Runnable {
    final Audio565240 this$0;

    Audio565240$19(Audio565240 audio565240) {
        this.this$0 = audio565240;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
