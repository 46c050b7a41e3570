// Stand-in for the host platform: listener for toolbar and menu item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
