// Stand-in for the host platform: the outcome of a push.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final boolean success;
    private final String message;
    private final List<DynamicObject> targets;

    /** Internal, made by the host's conversion engine: the target bills made, or why none were. */
    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The target bills, after the provider has filled their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refrencedataProvider, MainEntityType targetMainType) {
        refrencedataProvider.fillReferenceData(targets.toArray(), targetMainType);
        return new ArrayList<>(targets);
    }

    /** Internal: why the push failed, or null. */
    public String getMessage() {
        return message;
    }
}
