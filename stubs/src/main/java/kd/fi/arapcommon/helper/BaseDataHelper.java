// Stand-in for the host platform: base-data helper of the receivables/payables area.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orgs;
import kd.bos.host.Records;
import kd.bos.orm.query.QFilter;

public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * The filter that limits a base-data entity to the records the org may use: those created by the org or an org
     * above it ("createorg"; records without one are shared by all), and those assigned to the org.
     */
    public static QFilter getBasedataFilter(String entityName, long orgId) {
        List<Long> orgs = new ArrayList<>(Orgs.superiors(null, orgId));
        orgs.add(orgId);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : Records.all(entityName)) {
            Long createOrg = Records.longId(Records.value(record, "createorg"));
            if (createOrg == null || orgs.contains(createOrg) || Records.assigned(entityName, record.getPkValue(), orgId)) {
                ids.add(record.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }
}
