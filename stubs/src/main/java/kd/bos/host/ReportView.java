// Stand-in for the host platform: the view of a report form (its filter panel), a form view that is an IReportView.
package kd.bos.host;

import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;

import java.util.List;

/** A report form opened by the report step: the form view of the report's filter entity. */
public class ReportView extends FormView implements IReportView {

    public ReportView(String formId, String entityId, FormShowParameter parameter, List<String> pluginNames) {
        super(formId, entityId, parameter, null, pluginNames);
    }
}
