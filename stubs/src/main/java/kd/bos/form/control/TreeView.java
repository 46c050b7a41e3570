// Stand-in for the host platform: a tree control with its node-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.addNode");
    }

    public void deleteAllNodes() {
        throw new UnsupportedOperationException("TreeView.deleteAllNodes");
    }

    public void focusNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.focusNode");
    }
}
