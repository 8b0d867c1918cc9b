package net.mivorio.dev594165.app804156;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class Audio323674$16 implements MetadataFetchTask.DownloadListener
{
    final Audio323674 audio;
    final AudioItem item;
    Audio323674$16(Audio323674 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onSourceUpdated(String s, int i)
    {
        // Only codes -3 and -1 keep the source text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
