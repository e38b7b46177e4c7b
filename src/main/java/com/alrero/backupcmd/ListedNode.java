/*
 * A node over a list, passing path, parent and list to ListBackedNode.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

public final class ListedNode extends ListBackedNode {
    public ListedNode(String path, TreeNode parent, ArrayList list) {
        super(path, parent, list);
    }
}
