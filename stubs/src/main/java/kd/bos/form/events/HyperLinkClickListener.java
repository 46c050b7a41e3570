// Stand-in for the host platform: listener for clicks on hyperlink cells of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
