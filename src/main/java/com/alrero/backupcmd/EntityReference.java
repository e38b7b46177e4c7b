/*
 * Wraps a vSphere managed entity so its identity can be written to a binary stream. It records the
 * entity's inventory path and, for virtual machines, also the VM file path and the inventory path
 * of the owning datacenter. The caller can pass either an entity or a managed object reference; a
 * reference is resolved through the service connection. writeTo first calls writeNullable and then
 * writes a layout that differs for datastores and for virtual machines.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataOutput;

public final class EntityReference extends ConfigNode implements Persistable {
    private ManagedEntity entity;
    private String displayName;
    private boolean isFolder;
    private boolean isVirtualMachine;
    private String vmPath;
    private String datacenterName;
    private boolean isDatastore;

    public EntityReference(ConnectionContext context, ManagedEntity entity) {
        super(context);
        this.isFolder = false;
        this.isVirtualMachine = false;
        this.isDatastore = false;
        setEntity(entity);
    }

    public EntityReference(ConnectionContext context, ManagedObjectReference moR) {
        super(context);
        this.isFolder = false;
        this.isVirtualMachine = false;
        this.isDatastore = false;
        // A null reference leaves entity null and every type flag false, so writeTo writes nothing
        // past its writeNullable call.
        if (moR != null) {
            setEntity(MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), moR));
        }
    }

    public final void setEntity(ManagedEntity entity) {
        this.entity = entity;
        // Storage pods are kept out of the folder flag by this explicit check.
        this.isFolder = (entity instanceof Folder && !(entity instanceof StoragePod));
        this.isVirtualMachine = entity instanceof VirtualMachine;
        this.isDatastore = entity instanceof Datastore;
        if (entity != null) {
            this.displayName = getContext().getInventoryPath(entity, false);
            if (this.isVirtualMachine) {
                // The VM path and the datacenter name are captured once here, so a later change on
                // the server does not reach writeTo until setEntity runs again.
                this.vmPath = ((VirtualMachine)entity).getConfig().getFiles().getVmPathName();
                Datacenter dc = getContext().findDatacenter(entity);
                this.datacenterName = getContext().getInventoryPath(dc, false);
            }
        }
    }

    public final ManagedEntity getEntity() {
        return this.entity;
    }

    public final void writeTo(DataOutput out) {
        if (writeNullable(out, this.entity)) {
            writeBoolean(out, this.isDatastore);
            if (this.isDatastore) {
                // A datastore is written as its full inventory path with a trailing slash,
                // followed by its translated entity name, instead of the cached display name.
                writeString(out, getContext().getInventoryPath(this.entity, true) + "/");
                writeString(out, getContext().translateEncodedName(ConnectionContext.getEntityName(this.entity)));
            } else {
                writeString(out, this.displayName);
            }
            writeBoolean(out, this.isFolder);
            writeBoolean(out, this.isVirtualMachine);
            if (this.isVirtualMachine) {
                writeString(out, getContext().translateName(this.vmPath));
                writeString(out, this.datacenterName);
            }
        }
    }
}
