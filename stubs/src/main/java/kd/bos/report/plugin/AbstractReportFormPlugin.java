// Stand-in for the host platform: base of a report form plug-in (filter panel, query check).
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
