// Stand-in for the host platform: gives the caches.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        throw new UnsupportedOperationException("CacheFactory.getTempFileCache");
    }
}
