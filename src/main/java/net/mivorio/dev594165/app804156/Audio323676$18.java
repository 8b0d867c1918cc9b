/*
 * Opens the track-info dialog for one item with no lookup result: only the item's title and
 * description are filled, and artist, album, year and Shoutcast are cleared.
 */
package net.mivorio.dev594165.app804156;

final class Audio323676$18 implements Runnable {
    final Audio323676 audio;
    final AudioItem item;
    
    Audio323676$18(final Audio323676 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cleanupCachedInfo();
        // Unlike Audio323676$17, scaleUrls runs here before the fields are filled, not after
        // sanitizing.
        this.audio.scaleUrls();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.sanitizeInfoStrings();
        // Set before showDialog is called.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio323676.DIALOG_TRACK_INFO);
    }
}
