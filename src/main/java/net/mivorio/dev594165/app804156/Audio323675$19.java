package net.mivorio.dev594165.app804156;

import android.widget.Toast;

final class Audio323675$19 implements Runnable {
    final Audio323675 this$0;

    Audio323675$19( Audio323675 audio) {
        super();
        this$0 = audio;
    }

    @Override
    public void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The track info fields and ready flag are left as
        // they were.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
