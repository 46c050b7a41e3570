// Stand-in for the host platform: base class of grid controls.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;

public class AbstractGrid extends Container {

    public void setCellStyle(List<CellStyle> cellStyles) {
        throw new UnsupportedOperationException("AbstractGrid.setCellStyle");
    }
}
