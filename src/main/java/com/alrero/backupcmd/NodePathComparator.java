/*
 * Orders inventory nodes by path; InventoryNode.listChildren uses it after each child's path is
 * assigned.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

final class NodePathComparator implements Comparator {
    NodePathComparator(InventoryNode node) {
    }

    /**
     * Pairs that are not both inventory nodes, or where either path is null, compare as 0 through
     * the caught exception.
     */
    public final int compare(Object obj1, Object obj2) {
        try {
            if (obj1 instanceof InventoryNode && obj2 instanceof InventoryNode) {
                InventoryNode node1 = (InventoryNode)obj1;
                InventoryNode node2 = (InventoryNode)obj2;
                return node1.getPath().compareTo(node2.getPath());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
