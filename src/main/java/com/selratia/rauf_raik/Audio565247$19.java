package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565247$19 implements Runnable {
    final Audio565247 this$0;

    Audio565247$19(Audio565247 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
