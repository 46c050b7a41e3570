// Stand-in for the host platform: helpers for filtering the list of an F7 (reference) selection.
package kd.scmc.sbs.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class F7Utils {

    private F7Utils() {
    }

    /** Adds the filter to the selection list opened by the event. */
    public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        event.addCustomQFilter(filter);
    }

    /** A filter on form metadata ("modeltype") that keeps only the given model types. */
    public static QFilter getMetaTypeFs(String[] modelTypes) {
        return new QFilter("modeltype", "in", java.util.Arrays.asList(modelTypes));
    }
}
