// Stand-in for the host platform: base-data helper of the receivables/payables area.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /** The filter that limits a base-data entity to the data the organisation may use. */
    public static QFilter getBasedataFilter(String entityName, long orgId) {
        throw new UnsupportedOperationException("BaseDataHelper.getBasedataFilter");
    }
}
