/*
 * Closes the getting-track-info dialog on the Audio323674 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev594165.app804156;

import android.widget.Toast;

final class Audio323674$19
    implements Runnable
{
    final Audio323674 audio;
    Audio323674$19(Audio323674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio323674.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
