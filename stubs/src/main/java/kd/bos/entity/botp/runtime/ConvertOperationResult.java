// Stand-in for the host platform: the outcome of a push.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    // Set by the conversion engine.
    boolean success;

    public boolean isSuccess() {
        return success;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refrencedataProvider, MainEntityType targetMainType) {
        throw new UnsupportedOperationException("ConvertOperationResult.loadTargetDataObjects");
    }
}
