/*
 * Download listener for one AudioItem: it stores the reported path on the activity for the two
 * accepted codes and passes loaded metadata to the activity's showTrackInfo for that item.
 */
package net.mivorio.dev594165.app804156;

final class Audio323675$16 implements MetadataFetchTask.DownloadListener {
    final Audio323675 audio;
    final AudioItem item;

    Audio323675$16( Audio323675 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onSourceUpdated(String path, int code) {
        // Only codes -3 and -1 store the path; any other code leaves lastBadHtml unchanged.
        switch(code) {
            case -3: 
            case -1: {
                break;
            }
            default: {
                return;
            }
        }
        audio.lastBadHtml = path;
    }

    @Override
    public void onInfoLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
