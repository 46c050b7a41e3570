// Stand-in for the host platform: look-up of form configurations by form key, kept as bos_formmeta records (number, bizappid).
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The configuration of the form, or null. */
    public static FormConfig getFormConfig(String formId) {
        for (DynamicObject form : Records.where("bos_formmeta", "number", formId)) {
            return new FormConfig(Records.text(form, "bizappid"));
        }
        return null;
    }
}
