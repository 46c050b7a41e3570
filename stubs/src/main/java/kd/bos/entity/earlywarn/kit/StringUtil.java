// Stand-in for the host platform: small string helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    private StringUtil() {
    }

    /** True for null or the empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Splits on the literal separator (not a regular expression); empty pieces are kept.
     * Returns null for null input; an empty separator gives the whole string as one piece.
     */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        if (separator == null || separator.isEmpty()) {
            return new String[] { s };
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int at;
        while ((at = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, at));
            start = at + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }
}
