/*
 * Callback that closes the progress dialog, clears cached info and fills the activity's track-info
 * fields from the item and the result, then shows the track-info dialog. A null result leaves
 * artist, album and year empty, the shoutcast field is always cleared, and title and description
 * always come from the item.
 */
package net.mivorio.dev594165.app804156;

final class Audio323675$17 implements TrackInfoListener {
    final Audio323675 audio;
    final AudioItem item;

    Audio323675$17( Audio323675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio323675.DIALOG_GETTING_TRACK_INFO);
        audio.cleanupCachedInfo();
        audio.trackInfoTitle = item.title;
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is set so the cleanup covers all of them.
        audio.sanitizeInfoStrings();
        // Marked ready before the dialog is shown so it is built from complete fields.
        audio.showingTrackInfo = true;
        audio.scaleUrls();
        audio.showDialog(Audio323675.DIALOG_TRACK_INFO);
    }
}
