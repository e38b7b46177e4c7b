/*
 * Orders inventory items by identifier; InventoryNode.sortNodes uses it for fetched items.
 */
package com.alrero.backupcmd;

import java.util.Comparator;

final class ItemNameComparator implements Comparator {
    ItemNameComparator(InventoryNode node) {
    }

    /**
     * Pairs that are not both inventory nodes, or that throw while being cast or compared, compare
     * as 0.
     */
    public final int compare(Object obj1, Object obj2) {
        try {
            if (obj1 instanceof InventoryNode && obj2 instanceof InventoryNode) {
                BackupFile2 node1 = (BackupFile2)obj1;
                BackupFile2 node2 = (BackupFile2)obj2;
                return node1.getIdentifier().compareTo(node2.getIdentifier());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
