/*
 * Callback contract for observers of item operations: added and removed items, labels for results,
 * progress messages, and whether the listener is still active.
 */
package com.alrero.backupcmd;

public abstract interface NodeListener {
    public abstract void onItemAdded(OperationResult result);

    public abstract void onItemRemoved(OperationResult result);

    public abstract String getLabel(OperationResult result);

    public abstract void onProgress(String message, int progress);

    public abstract boolean isActive();
}
