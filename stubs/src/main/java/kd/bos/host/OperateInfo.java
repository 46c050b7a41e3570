// Stand-in for the host platform: one error or validation message of an operation, with its bill.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.validate.ErrorLevel;

/** A message of an operation against one bill (or none), at a level. */
public final class OperateInfo implements IOperateInfo {

    /** The bill the message is about, or null. */
    final DynamicObject bill;
    final Object pkValue;
    final String billNo;
    final ErrorLevel level;
    private final String message;

    public OperateInfo(DynamicObject bill, String message, ErrorLevel level) {
        this(bill, bill == null ? null : bill.getPkValue(), message, level);
    }

    OperateInfo(DynamicObject bill, Object pkValue, String message, ErrorLevel level) {
        this.bill = bill;
        this.pkValue = pkValue;
        this.billNo = billNo(bill);
        this.message = message;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /** Whether the message rejects its bill (an error, not a warning). */
    boolean isError() {
        return level != ErrorLevel.Warning;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("id", Json.toJson(pkValue));
        if (billNo != null) {
            json.put("billno", billNo);
        }
        json.put("level", level.name());
        json.put("message", message);
        return json;
    }

    /** The bill's number (billno, or number for base data), or null. */
    private static String billNo(DynamicObject bill) {
        for (String key : new String[] {"billno", "number"}) {
            if (bill != null && bill.getDataEntityType().getProperties().containsKey(key)) {
                return bill.getString(key);
            }
        }
        return null;
    }
}
