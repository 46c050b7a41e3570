// Stand-in for the host platform: listener for clicks on a tree node.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
