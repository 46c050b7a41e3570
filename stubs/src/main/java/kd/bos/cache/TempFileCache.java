// Stand-in for the host platform: the cache of temporary (uploaded, not yet saved) files (see kd.bos.host.Files).
package kd.bos.cache;

import kd.bos.host.Files;

import java.io.InputStream;

public class TempFileCache {

    /** The content of a temporary file, by its temp URL; fails when the cache has no such file. */
    public InputStream getInputStream(String url) {
        return Files.readTemp(url);
    }
}
