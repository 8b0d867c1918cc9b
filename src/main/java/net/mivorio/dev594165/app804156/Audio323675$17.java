package net.mivorio.dev594165.app804156;

final class Audio323675$17 implements TrackInfoListener {
    final Audio323675 this$0;
    final AudioItem val$item;

    Audio323675$17( Audio323675 audio, AudioItem item) {
        super();
        this$0 = audio;
        val$item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.cleanupCachedInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blank instead of null.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // The comment is always cleared; the description always comes from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.sanitizeInfoStrings();
        // Marked ready before showDialog(2) so the dialog is built from complete fields.
        this$0.showingTrackInfo = true;
        this$0.scaleUrls();
        this$0.showDialog(2);
    }
}
