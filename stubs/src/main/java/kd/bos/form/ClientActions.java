// Stand-in for the host platform: builders of style actions that a view sends to a client control.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.host.FormView;

public class ClientActions {

    private ClientActions() {
    }

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    public static CellStyleBuilder createCellStyle() {
        return new CellStyleBuilder();
    }

    public static ControlStyleBuilder createControlStyleBuilder() {
        return new ControlStyleBuilder();
    }

    /** An action for a client control: a method name and its argument. */
    public static class ClientAction {

        private final String method;
        private final Object argument;

        ClientAction(String method, Object argument) {
            this.method = method;
            this.argument = argument;
        }

        /** Sends this action to the control with the given key. */
        public void invokeControlMethod(IClientViewProxy proxy, String controlKey) {
            FormView view = (FormView) proxy;
            if ("setCellStyle".equals(method)) {
                view.recordCellStyles(controlKey, (List<?>) argument);
            } else {
                view.recordRowStyles(controlKey, (List<?>) argument);
            }
        }
    }

    /** Collects row styles: rows and colours; buildStyle() closes one style, build() makes the action. */
    public static class RowStyleBuilder {

        private final List<Map<String, Object>> styles = new ArrayList<>();
        private int[] rows;
        private String backColor;
        private String foreColor;

        public RowStyleBuilder setRows(int[] rows) {
            this.rows = rows;
            return this;
        }

        public RowStyleBuilder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public RowStyleBuilder setForeColor(String foreColor) {
            this.foreColor = foreColor;
            return this;
        }

        public RowStyleBuilder buildStyle() {
            Map<String, Object> style = new HashMap<>();
            style.put("rows", rows);
            style.put("backColor", backColor);
            style.put("foreColor", foreColor);
            styles.add(style);
            rows = null;
            backColor = null;
            foreColor = null;
            return this;
        }

        public ClientAction build() {
            return new ClientAction("setRowStyle", new ArrayList<>(styles));
        }
    }

    /** Collects cell styles. */
    public static class CellStyleBuilder {

        public ClientAction addAll(List<CellStyle> cellStyles) {
            return new ClientAction("setCellStyle", new ArrayList<>(cellStyles));
        }
    }

    /** Collects the style of one control. */
    public static class ControlStyleBuilder {

        private String backColor;

        public ControlStyleBuilder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        /** Sends the style to the control with the given key. */
        public void build(IClientViewProxy proxy, String controlKey) {
            ((FormView) proxy).record(controlKey, "backColor", backColor);
        }
    }
}
