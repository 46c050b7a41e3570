// Stand-in for the host platform: adds the encrypted session to a URL.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        throw new UnsupportedOperationException("EncreptSessionUtils.encryptSession");
    }
}
