// Stand-in for the host platform: service entry for pushing bills.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Conversions;

public class ConvertServiceHelper {

    /** Makes target bills from the selected source bills by the conversion rule for the two entities. */
    public static ConvertOperationResult push(PushArgs pushArgs) {
        return Conversions.push(pushArgs);
    }
}
