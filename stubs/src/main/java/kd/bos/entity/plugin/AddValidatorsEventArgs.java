// Stand-in for the host platform: event in which operation plug-ins add validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** Internal, for the host's operation pipeline: the validators added, in order. */
    public List<AbstractValidator> hostValidators() {
        return validators;
    }
}
