// Stand-in for the host platform: the cache of temporary (uploaded, not yet saved) files.
package kd.bos.cache;

import java.io.InputStream;

public class TempFileCache {

    public InputStream getInputStream(String url) {
        throw new UnsupportedOperationException("TempFileCache.getInputStream");
    }
}
