// Stand-in for the host platform: gives the caches.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}
