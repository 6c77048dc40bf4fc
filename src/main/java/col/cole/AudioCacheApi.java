package col.cole;

/**
 * What a bound client may ask of AudioCacheService about one source URI.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String sourceUri, CacheItem.CacheStatus status);
    }

    void setProgress2(String sourceUri, int progress2);
    void setStatus(String sourceUri, CacheItem.CacheStatus status);
    void setInCache(String sourceUri, boolean inCache);
    boolean deleteFile(String sourceUri);
    CacheItem getItem(String sourceUri);
    boolean hasItem(String sourceUri);
    boolean isCached(String sourceUri);
    String getFilePath(String sourceUri);
}
