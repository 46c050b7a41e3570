// Stand-in for the host platform: data-entity helpers of the member-business area.
package kd.bamp.mbis.common.util;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The comma-separated header field list of the entity, for use as a select string. */
    public static String getSelectfields(String entityName, boolean includeEntries) {
        throw new UnsupportedOperationException("DynamicObjectUtil.getSelectfields");
    }
}
