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
        Audio323675.access$5200(this$0);
        Audio323675.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Audio323675.access$4900(this$0);
        // Set before showDialog(2), as in Audio323675$17.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
