// Stand-in for the host platform: adds the current session, encoded, to a URL.
package kd.bos.session;

import kd.bos.context.RequestContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncreptSessionUtils {

    /**
     * The URL with parameter "kdedcba" holding the current session (user, tenant and account, Base64-encoded), so the
     * URL opens for that user; a URL that already has it is returned as it is.
     */
    public static String encryptSession(String url) {
        if (url.contains("kdedcba=")) {
            return url;
        }
        RequestContext context = RequestContext.get();
        String session = context.getCurrUserId() + ":" + context.getTenantId() + ":" + context.getAccountId();
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(session.getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + token;
    }
}
