/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity for
 * playback is uri, type and title; AudioService uses it to decide whether PLAY resumes the paused
 * track. The remote or asset split comes from the uri prefix alone, and isCacheable adds the track
 * type to decide what may be downloaded.
 */
package net.mivorio.dev594165.app804156;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. A uri with an http or https scheme is remote; any other uri names an
 * asset, relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri plays: a file, which has an end and can be downloaded, or a live stream.
     */
    enum TrackType {
        FILE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String composer;
    String year;
    /**
     * The constructor sets only uri, title, description and type; the tag fields stay null until
     * they are assigned.
     */
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that matches no track of a playlist.
     */
    static AudioItem empty() {
        // An empty uri is not remote, so the placeholder counts as an asset and is never
        // cacheable.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * True when both are null or the same track.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls. A null a with a non-null b is false, and a non-null a with a
        // null b is rejected inside matches.
        return (a == b) || ((a != null) && a.matches(b));
    }

    /**
     * The same track: same uri, type and title. Tags such as artist are not compared.
     */
    boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so tracks whose uri and title are both null
        // still match.
        return (other != null) && TextUtils.equals(uri, other.uri) && (type == other.type)
                && TextUtils.equals(title, other.title);
    }

    boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return !isRemote();
    }

    /**
     * Only a remote file can be downloaded into the cache; assets are local and streams never end.
     */
    boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(composer);
        out.writeString(year);
        // The field order here has to match the reads in createFromParcel, and type goes last by
        // its constant name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set last, because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.composer = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
