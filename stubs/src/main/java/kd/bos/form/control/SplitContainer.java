// Stand-in for the host platform: a container split into panels.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    public void hidePanel(SplitDirection direction, boolean hide) {
        record("hidePanel." + direction, hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        record("collapse." + panelKey, collapse);
    }
}
