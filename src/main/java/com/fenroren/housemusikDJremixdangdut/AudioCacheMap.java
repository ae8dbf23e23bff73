package com.fenroren.housemusikDJremixdangdut;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache records, a map from URI to CacheItem. Setters create the record of a URI that
 * is missing, and the listener is told when a status changes. It travels in intents as a
 * Parcelable and is kept in a file by AudioCacheSaver / AudioCacheLoader; the listener goes with
 * neither. Its methods are synchronized because the savers and the activity's sync task read it
 * off the main thread.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    /** A shared map with no records, standing for "no cache". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.fenroren.housemusikDJremixdangdut/audio_cache";
    }

    @Override
    public synchronized void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        itemOf(fromUri).progress = progress;
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheItem.CacheState status) {
        CacheStatusListener notify;
        synchronized (this) {
            CacheItem item = itemOf(fromUri);
            item.progress = progress;
            notify = changeStatus(item, status);
        }
        if (notify != null)
            notify.onStatusChanged(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheStatusListener notify;
        synchronized (this) {
            notify = changeStatus(itemOf(fromUri), status);
        }
        if (notify != null)
            notify.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String filePath) {
        itemOf(fromUri).filePath = (filePath != null) ? filePath : "";
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemOf(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.status : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.filePath : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The cache folder plus a name made from the URI: the hex of its hash, then the extension of
     * its last path segment when that is a plain one (".wav", ".mp3"...).
     */
    @Override
    public String generateFilePath(String fromUri) {
        String uri = (fromUri != null) ? fromUri : "";
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = "";
        if ((dot >= 0) && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            extension = name.substring(dot);

        return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * The record of the URI, created when missing (a null URI gets a record that is not kept).
     * The caller holds the lock.
     */
    private CacheItem itemOf(String fromUri) {
        if (fromUri == null)
            return CacheItem.empty();
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Sets the status; returns the listener to tell when it changed, else null. */
    private CacheStatusListener changeStatus(CacheItem item, CacheItem.CacheState status) {
        if (item.status == status)
            return null;
        item.status = status;
        return listener;
    }

    /** Writes the records (not the listener) for AudioCacheSaver; readFrom reads them back. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote; an unknown status name throws IllegalArgumentException. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String uri = source.readString();
                item.downloaded = source.readInt() != 0;
                item.status = CacheItem.CacheState.valueOf(source.readString());
                item.filePath = source.readString();
                item.progress = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
