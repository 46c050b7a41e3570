// Stand-in for the host platform: service entry for business-flow link tracking.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        throw new UnsupportedOperationException("BFTrackerServiceHelper.findSourceBills");
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        throw new UnsupportedOperationException("BFTrackerServiceHelper.findTargetBills");
    }

    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        throw new UnsupportedOperationException("BFTrackerServiceHelper.loadSourceRowIds");
    }
}
