package com.fenroren.housemusikDJremixdangdut;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in intents and in the activity's saved state, so it is
 * Parcelable. The string fields are never null after construction ("" stands for none).
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, LIVE_STREAM, LIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses an entry of the track-type array: "stream" and "list" name their types, anything
         * else (null included) is a plain file.
         */
        public static TrackType fromString(String s) {
            if ("stream".equals(s))
                return LIVE_STREAM;
            if ("list".equals(s))
                return LIST;
            return FILE;
        }
    }

    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = nonNull(uri);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.trackType = (trackType != null) ? trackType : TrackType.FILE;
        album = "";
        artist = "";
        year = "";
    }

    protected AudioItem(Parcel in) {
        uri = nonNull(in.readString());
        title = nonNull(in.readString());
        description = nonNull(in.readString());
        album = nonNull(in.readString());
        artist = nonNull(in.readString());
        year = nonNull(in.readString());
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * A bundled file: a relative path under assets/, so the uri has no scheme.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.trim().length() > 0) && (getScheme(uri) == null);
    }

    public boolean isWebLink() {
        String scheme = (uri != null) ? getScheme(uri) : null;
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * A web file that can be saved to the cache; a live stream never ends, so it is not.
     */
    public boolean isDownloadable() {
        return isWebLink() && !trackType.isLiveStream();
    }

    /**
     * Writes a link in one form so that differently written links to one track compare equal:
     * trimmed, scheme and host in lower case, no default port (:80 for http, :443 for https) and
     * no trailing "/". A relative asset path is only trimmed. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String result = uri.trim();
        String scheme = getScheme(result);
        if ((scheme != null) && result.startsWith("://", scheme.length())) {
            int separator = scheme.length();
            String rest = result.substring(separator + 3);
            int end = rest.length();
            for (int i = 0; i < rest.length(); i++) {
                char c = rest.charAt(i);
                if ((c == '/') || (c == '?') || (c == '#')) {
                    end = i;
                    break;
                }
            }
            String authority = rest.substring(0, end);
            int at = authority.lastIndexOf('@');
            String userInfo = authority.substring(0, at + 1);
            String host = authority.substring(at + 1).toLowerCase(Locale.US);
            if (("http".equals(scheme) && host.endsWith(":80"))
                    || ("https".equals(scheme) && host.endsWith(":443")))
                host = host.substring(0, host.lastIndexOf(':'));
            result = scheme + "://" + userInfo + host + rest.substring(end);
        }
        if (result.endsWith("/") && !result.endsWith("://"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Null-safe equals: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        if ((a == null) || (b == null))
            return false;
        return a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return normalizeUri(uri).equals(normalizeUri(other.uri))
                && Objects.equals(title, other.title)
                && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(normalizeUri(uri), title, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The lower-case scheme of a link ("http" of "HTTP://a/b"), or null when it has none.
     */
    private static String getScheme(String uri) {
        String s = uri.trim();
        int colon = s.indexOf(':');
        if (colon <= 0)
            return null;
        for (int i = 0; i < colon; i++) {
            char c = s.charAt(i);
            boolean letter = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
            boolean other = ((c >= '0') && (c <= '9')) || (c == '+') || (c == '-') || (c == '.');
            if (!letter && ((i == 0) || !other))
                return null;
        }
        return s.substring(0, colon).toLowerCase(Locale.US);
    }

    private static String nonNull(String s) {
        return (s != null) ? s : "";
    }
}
