// Stand-in for the host platform: base data services (assignment, control strategy, exchange rates, unit conversion).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entityNumber, long createOrgId, List<Long> dataIds, List<Long> orgIds) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.batchAssignWithDetail");
    }

    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getBdCtrlStrgy");
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRate");
    }

    public static DynamicObject getMUConv(Long materialId, Long sourceUnitId, Long targetUnitId) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getMUConv");
    }
}
