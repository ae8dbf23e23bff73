package com.fenroren.housemusikDJremixdangdut;

/**
 * Records of the files that the audio cache holds, keyed by the URI they were downloaded from.
 * Setters create the record of a URI they do not know; getters answer neutral values for it.
 */
public interface CacheManager {
    /** The record of the URI, or an empty record when there is none. */
    CacheItem getItem(String fromUri);

    /** The folder that cached files are written to. */
    String getCacheDirPath();

    /** The listener told of each status change (null for none). */
    void setListener(CacheStatusListener listener);

    void setProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    /** The path recorded for the URI, "" when none. */
    String getFilePath(String fromUri);

    /** The name part of the path recorded for the URI, "" when none. */
    String getFileName(String fromUri);

    /** The path in the cache folder that a download of the URI is written to. */
    String generateFilePath(String fromUri);
}
