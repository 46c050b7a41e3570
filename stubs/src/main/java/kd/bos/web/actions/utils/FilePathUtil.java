// Stand-in for the host platform: normalizes a file store path.
package kd.bos.web.actions.utils;

import kd.bos.host.Files;

public class FilePathUtil {

    /**
     * The path in the file service's one form ("/" separators, a leading "/", no "." or ".." parts); this file
     * service keeps every kind of file ("attach" ...) in the same store.
     */
    public static String dealPath(String path, String type) {
        return Files.path(path);
    }
}
