/*
 * Fills the Audio322596 activity's track-info fields when track info arrives for an item, then
 * swaps dialog 3 for dialog 2. Title and description come from the item, and artist, album and
 * year come from the result, or are blank when it is null.
 */
package net.mivorio.dev594165.app804156;

final class Audio322596$17 implements TrackInfoListener
{
    final Audio322596 audio;
    final AudioItem item;
    Audio322596$17(Audio322596 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        // Cached info is cleared before any field is assigned, so the new values are not wiped.
        audio.cleanupCachedInfo();
        audio.trackInfoTitle = item.title;
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs only after every field is set and before the dialog is shown.
        audio.sanitizeInfoStrings();
        audio.showingTrackInfo = true;
        audio.scaleUrls();
        audio.showDialog(2);
    }
}
