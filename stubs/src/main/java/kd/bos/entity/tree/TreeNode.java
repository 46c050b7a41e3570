// Stand-in for the host platform: a node of a tree, with its id, parent id, text, open flag and children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** Internal (host): the node as sent to the client, with its children. */
    public Map<String, Object> hostJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("parentid", parentid);
        json.put("text", text);
        json.put("isOpened", isOpened);
        if (!children.isEmpty()) {
            List<Object> shown = new ArrayList<>();
            for (TreeNode child : children) {
                shown.add(child.hostJson());
            }
            json.put("children", shown);
        }
        return json;
    }
}
