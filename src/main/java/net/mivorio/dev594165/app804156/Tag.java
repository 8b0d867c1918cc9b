/*
 * Copies title, artist, album and year out of a retriever whose data source is already set; it
 * doesn't release the retriever.
 */
package net.mivorio.dev594165.app804156;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file, as MediaMetadataRetriever reads them. The title is "" when the file
 * names none; the others are null then. The retriever reads no comment tag, so comment stays null.
 */
public class Tag {

    String title;
    String artist;
    String album;
    String year;
    String comment;

    Tag(final MediaMetadataRetriever retriever) {
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Only the title gets a default, so it can be shown directly while the other fields need
        // null checks.
        title = value != null ? value : "";
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
