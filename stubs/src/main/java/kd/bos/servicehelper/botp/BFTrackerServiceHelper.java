// Stand-in for the host platform: service entry for business-flow link tracking.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.host.Conversions;

public class BFTrackerServiceHelper {

    /** The stored target bills made from these bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Conversions.findTargetBills(entityNumber, billIds);
    }

    /** The source rows of these entry rows of the entity. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return Conversions.loadSourceRowIds(entityNumber, entryKey, entryIds);
    }
}
