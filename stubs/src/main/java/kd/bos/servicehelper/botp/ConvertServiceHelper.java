// Stand-in for the host platform: service entry for pushing bills.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs pushArgs) {
        throw new UnsupportedOperationException("ConvertServiceHelper.push");
    }
}
