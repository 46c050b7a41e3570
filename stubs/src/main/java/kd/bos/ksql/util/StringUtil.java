// Stand-in for the host platform: null-safe string helpers of the SQL layer.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
