/*
 * Forwards a metadata download's two callbacks for one item to the held Audio323676: loaded stream
 * metadata is shown for that item, and a source reported with code -3 or -1 is kept in
 * lastBadHtml.
 */
package net.mivorio.dev594165.app804156;

final class Audio323676$16 implements MetadataFetchTask.DownloadListener {
    final Audio323676 audio;
    final AudioItem item;
    
    Audio323676$16(final Audio323676 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onSourceUpdated(final String source, final int code) {
        // The default case is listed first but only runs for codes matching no case, so other
        // codes are ignored.
        switch (code) {
            default: {
                break;
            }
            case -3:
            case -1: {
                // Each such report overwrites the last one.
                this.audio.lastBadHtml = source;
            }
        }
    }
}
