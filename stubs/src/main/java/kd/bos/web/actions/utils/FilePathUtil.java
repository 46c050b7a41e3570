// Stand-in for the host platform: normalizes a file store path.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        throw new UnsupportedOperationException("FilePathUtil.dealPath");
    }
}
