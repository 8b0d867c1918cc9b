/*
 * Fills the held Audio323676's track-info fields for one item from a lookup result and opens the
 * track-info dialog. Title and description always come from the item; artist, album and year come
 * from the result, or are blanked when it is null.
 */
package net.mivorio.dev594165.app804156;

final class Audio323676$17 implements TrackInfoListener {
    final Audio323676 audio;
    final AudioItem item;
    
    Audio323676$17(final Audio323676 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.cleanupCachedInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever the result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs after every field is assigned, so it sees both the item's and the result's strings.
        this.audio.sanitizeInfoStrings();
        this.audio.showingTrackInfo = true;
        this.audio.scaleUrls();
        this.audio.showDialog(Audio323676.DIALOG_TRACK_INFO);
    }
}
