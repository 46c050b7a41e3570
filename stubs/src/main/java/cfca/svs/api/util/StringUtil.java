// Stand-in for the host platform: string helpers of the signature-service client library.
package cfca.svs.api.util;

public class StringUtil {

    private StringUtil() {
    }

    /** True for null or the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
