package col.cole;

/**
 * One entry of an AudioCacheMap: the local file name of a source URI and its download state.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean inCache;
    public int progress2;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
