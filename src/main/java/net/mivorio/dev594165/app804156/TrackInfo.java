/*
 * Carries the artist, album and year a file's tags give; each may be null.
 */
package net.mivorio.dev594165.app804156;

/** What a file track's tags say beyond its playlist title and description. */
public class TrackInfo {

    String artist;
    String album;
    String year;
}
