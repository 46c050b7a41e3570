// Stand-in for the host platform: base class of grid controls.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.host.FormView;

public class AbstractGrid extends Container {

    /** Sends the styles, as they are now, to the client (shown by the step as the state of each "field[row]"). */
    public void setCellStyle(List<CellStyle> styles) {
        if (styles != null && hostView() instanceof FormView) {
            ((FormView) hostView()).recordCellStyles(getKey(), styles);
        }
    }
}
