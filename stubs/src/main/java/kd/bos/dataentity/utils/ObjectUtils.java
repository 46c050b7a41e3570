// Stand-in for the host platform: object helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectUtils {

    public static boolean isEmpty(DynamicObject obj) {
        return obj == null;
    }
}
