/*
 * Passes a metadata fetch's results to the Audio322596 activity: loaded metadata goes to
 * showTrackInfo for the captured item, and source text reported with code -3 or -1 is kept in
 * lastBadHtml.
 */
package net.mivorio.dev594165.app804156;

final class Audio322596$16 implements MetadataFetchTask.DownloadListener
{
    final Audio322596 audio;
    final AudioItem item;
    Audio322596$16(Audio322596 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onSourceUpdated(String source, int code)
    {
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = source;
        }
    }
}
