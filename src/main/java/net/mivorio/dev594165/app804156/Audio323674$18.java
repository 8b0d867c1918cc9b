/*
 * Shows track info for an item on the Audio323674 activity using only the item's title and
 * description, with artist, album, year and the remaining field blank. It removes the
 * getting-track-info dialog first and shows the track-info dialog last.
 */
package net.mivorio.dev594165.app804156;

final class Audio323674$18
    implements Runnable
{
    final Audio323674 audio;
    final AudioItem item;
    Audio323674$18(Audio323674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio323674.DIALOG_GETTING_TRACK_INFO);
        audio.cleanupCachedInfo();
        // Here scaleUrls runs before the fields are filled.
        audio.scaleUrls();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set, before the info dialog is shown.
        audio.sanitizeInfoStrings();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio323674.DIALOG_TRACK_INFO);
    }
}
