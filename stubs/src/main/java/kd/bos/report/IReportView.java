// Stand-in for the host platform: the view of a report form.
package kd.bos.report;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public interface IReportView extends IFormView {

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);
}
