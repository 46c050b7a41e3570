// Stand-in for the host platform: a tree control with its nodes and node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        recordNodes();
    }

    public void deleteAllNodes() {
        nodes.clear();
        recordNodes();
    }

    public void focusNode(TreeNode node) {
        record("focusNode", node == null ? null : node.hostJson().get("id"));
    }

    /** Internal (host): a click on the node with this id; each node-click listener gets it. */
    public TreeNodeEvent fireTreeNodeClick(Object nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : listeners(TreeNodeClickListener.class)) {
            listener.treeNodeClick(event);
        }
        return event;
    }

    private void recordNodes() {
        List<Object> shown = new ArrayList<>();
        for (TreeNode node : nodes) {
            shown.add(node.hostJson());
        }
        record("nodes", shown);
    }
}
