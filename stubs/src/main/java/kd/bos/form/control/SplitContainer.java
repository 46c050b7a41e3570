// Stand-in for the host platform: a container split into panels.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    public void hidePanel(SplitDirection direction, boolean hide) {
        throw new UnsupportedOperationException("SplitContainer.hidePanel");
    }

    public void setCollapse(String panelKey, boolean collapse) {
        throw new UnsupportedOperationException("SplitContainer.setCollapse");
    }
}
