// Stand-in for the host platform: look-up of form configurations by form key.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The configuration of the form, or null. */
    public static FormConfig getFormConfig(String formId) {
        throw new UnsupportedOperationException("FormMetadataCache.getFormConfig");
    }
}
