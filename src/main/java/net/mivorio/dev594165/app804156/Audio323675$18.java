/*
 * Fallback that shows the track-info dialog with only the item's title and description, leaving
 * every other field empty, after closing the progress dialog and clearing cached info.
 */
package net.mivorio.dev594165.app804156;

final class Audio323675$18 implements Runnable {
    final Audio323675 audio;
    final AudioItem item;

    Audio323675$18( Audio323675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio323675.DIALOG_GETTING_TRACK_INFO);
        audio.cleanupCachedInfo();
        // Here scaleUrls runs before the fields are filled, whereas in Audio323675$17 it runs
        // after the ready flag is set.
        audio.scaleUrls();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.sanitizeInfoStrings();
        // Set before the dialog is shown, as in Audio323675$17.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio323675.DIALOG_TRACK_INFO);
    }
}
