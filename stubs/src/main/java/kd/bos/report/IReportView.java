// Stand-in for the host platform: the view of a report form (a form view; getControl and showTipNotification come from IFormView).
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
