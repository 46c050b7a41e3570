// Stand-in for the host platform: a control that holds child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A container: its child controls (as the script's "controls" lays them out), and the control metas code adds. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> added = new ArrayList<>();

    /** The live list of child controls. */
    public List<Control> getItems() {
        return items;
    }

    /** Adds controls described by their metadata (sent to the client, shown by the step). */
    public void addControls(List<Map<String, Object>> controls) {
        added.addAll(controls);
        record("addedControls", new ArrayList<>(added));
    }
}
