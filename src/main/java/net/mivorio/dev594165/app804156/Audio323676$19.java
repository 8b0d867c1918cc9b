/*
 * Reports failure to get track info: when run, it shows a long toast with that message, using the
 * held Audio323676 as its context.
 */
package net.mivorio.dev594165.app804156;

import android.widget.Toast;

final class Audio323676$19 implements Runnable {
    final Audio323676 audio;
    
    Audio323676$19(final Audio323676 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
