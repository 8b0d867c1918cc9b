package net.mivorio.dev594165.app804156;

final class Audio323675$18 implements Runnable {
    final Audio323675 this$0;
    final AudioItem val$item;

    Audio323675$18( Audio323675 audio, AudioItem item) {
        super();
        this$0 = audio;
        val$item = item;
    }

    @Override
    public void run() {
        // Shows the same dialog as a loaded result, with only title and description filled in.
        this$0.removeDialog(3);
        this$0.cleanupCachedInfo();
        this$0.scaleUrls();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.sanitizeInfoStrings();
        // Set before showDialog(2), as in Audio323675$17.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
