package net.mivorio.dev594165.app804156;

import android.widget.Toast;

final class Audio323675$19 implements Runnable {
    final Audio323675 audio;

    Audio323675$19( Audio323675 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio323675.DIALOG_GETTING_TRACK_INFO);
        // The track info fields and ready flag are left as they were.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
