/*
 * Inventory leaf that records the server's scheduled tasks in a backup listing, read through the
 * vim25 library. create builds the node and runs init with the listing state. loadCustomValues
 * then fetches each task's info from the ScheduledTaskManager, sorts the infos by name and wraps
 * each one in a ScheduledTaskSpecSerializer. writeData writes a count followed by each task's
 * serialized form. Two nodes are equal when their checksums match, and the unique id is placed
 * under the parent path.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ScheduledTaskInfo;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ScheduledTask;
import com.vmware.vim25.mo.ScheduledTaskManager;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The vCenter scheduled tasks, each written by ScheduledTaskSpecSerializer, in name order.
 */
public final class ScheduledTasksNode extends InventoryNode {
    private static final ObjectType TYPE = ObjectType.VCenterScheduledTasks;
    private ScheduledTaskSpecSerializer[] tasks = null;
    private String parentPath = null;

    private ScheduledTasksNode(ConnectionContext context, ListingContext syncState, String parentPath) {
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.parentPath = parentPath;
        this.init(syncState);
    }

    private ScheduledTasksNode(ConnectionContext context, short version, int len, int checksum, String name, byte[] cEntry) {
        super(context, (short) 0, 0, 0, name, cEntry);
    }

    /**
     * Returns null instead of throwing when the context or the listing state is missing, so
     * callers must check the result.
     */
    public static ScheduledTasksNode create(ConnectionContext context, ListingContext syncState, String parentPath) {
        if (context == null || syncState == null) {
            return null;
        }
        return new ScheduledTasksNode(context, syncState, parentPath);
    }

    @Override
    public final ObjectType getType2() {
        return TYPE;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.VCenterScheduledTasks.toString();
    }

    @Override
    public final String getDisplayType() {
        return "";
    }

    @Override
    public final ManagedEntity getEntity() {
        return null;
    }

    /**
     * No children: the tasks are written as this node's own data rather than as child nodes.
     */
    @Override
    protected final ArrayList loadChildren(boolean recursive) {
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Cleared first, so that a missing task manager leaves no tasks from an earlier load;
        // writeData then writes a count of 0.
        this.tasks = null;
        ScheduledTaskManager manager = this.getServiceInstance().getScheduledTaskManager();
        if (manager == null) {
            return;
        }
        ScheduledTask[] list = manager.getScheduledTasks();
        ArrayList<ScheduledTaskInfo> infos = new ArrayList<ScheduledTaskInfo>();
        // A null task list from the manager gives an empty array, which writeData writes the same
        // way as no tasks, with a count of 0.
        for (int i = 0; list != null && i < list.length; i++) {
            infos.add(list[i].getInfo());
        }
        // Sorting by name keeps the written order, and so the data behind the checksum, the same
        // however the server orders its tasks.
        infos.sort(Comparator.comparing(ScheduledTaskInfo::getName));
        this.tasks = new ScheduledTaskSpecSerializer[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            this.tasks[i] = new ScheduledTaskSpecSerializer(getContext(), infos.get(i));
        }
    }

    @Override
    public final void writeData(DataOutput out) {
        super.writeData(out);
        if (this.tasks == null) {
            writeShort(out, 0);
            return;
        }
        // The count goes out as a short ahead of the tasks, so a reader knows how many serialized
        // tasks follow.
        writeShort(out, this.tasks.length);
        for (ScheduledTaskSpecSerializer task : this.tasks) {
            task.serialize(out);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ScheduledTasksNode) && getChecksum() == ((ScheduledTasksNode) obj).getChecksum();
    }

    @Override
    protected final String computeUniqueId() {
        // With parent path "vc" and identifier "t" the id is "vc/t"; with no parent path it is the
        // identifier alone.
        return this.parentPath != null ? parentPath + "/" + this.getIdentifier() : this.getIdentifier();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
