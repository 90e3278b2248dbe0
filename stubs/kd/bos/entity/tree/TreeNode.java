// Stand-in for the platform's TreeNode.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentId;
    private final String id;
    private final String text;

    public TreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }
}
