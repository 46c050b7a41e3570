// Stand-in for the host platform: one page of a tab container.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {

    public void setText(LocaleString text) {
        record("text", text);
    }
}
