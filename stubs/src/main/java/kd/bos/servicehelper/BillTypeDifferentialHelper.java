// Stand-in for the host platform: per-bill-type control settings of an entity.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.entity.BillTypeControlInfo;

public class BillTypeDifferentialHelper {

    public static Map<String, BillTypeControlInfo> getFullControlInfos(String entityNumber) {
        throw new UnsupportedOperationException("BillTypeDifferentialHelper.getFullControlInfos");
    }
}
