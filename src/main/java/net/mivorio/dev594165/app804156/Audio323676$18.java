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
        // Fallback that shows only the item's title and description. The other fields are cleared
        // so no values from a previous track remain.
        this.audio.removeDialog(3);
        Audio323676.access$5200(this.audio);
        Audio323676.access$5400(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio323676.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
