/*
 * Builds one level of the vSphere inventory tree below a folder, picking which child entity types
 * to list from the folder's FolderType. loadChildren makes a fresh ListingContext, fills its
 * include and exclude mappings, and hands it to one list method per type, which walks the folder's
 * child entities, wraps each match as an InventoryNode and gathers it with collect. A folder with
 * no parent entity is treated as the top of the inventory: it gets an extra Settings child, takes
 * its type name from the connection, and uses its bare identifier as its unique id. writeData adds
 * the two flags and the folder type after the base fields.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Represents a folder.
 */
public final class FolderNode extends InventoryNode {

    /**
     * Every FolderNode reports the same object type; the finer kind is carried by folderType and
     * shown through getTypeName.
     */
    private final static ObjectType type = ObjectType.Folder;

    /**
     * True only for a folder whose parent entity is null, that is the inventory root; it adds the
     * Settings child and changes the type name and unique id.
     */
    private boolean showSettings = false;
    /**
     * Set by the caller; nested folders made by the list methods pass false, while the Settings
     * folder passes true so it keeps its specific type name.
     */
    private boolean generalView = false;

    /**
     * Chosen by the caller and passed on unchanged to nested subfolders, so every folder below a
     * datacenter's host folder lists host-side children.
     */
    private FolderType folderType = null;
    /**
     * Null for the Settings folder, which has no backing entity; every list method except
     * listSettingsChildren returns null in that case.
     */
    private Folder folder = null;

    private FolderNode(ConnectionContext context, Folder folder, ListingContext syncState, FolderType folderType,
            boolean generalView) {
        // Starts from the placeholder name and empty entry, then sets folder, flags and type, and
        // calls init last so all fields are assigned first.
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.folder = folder;
        // For example the root folder has no parent entity, so showSettings becomes true; a folder
        // inside a datacenter has one and gets false; a null folder also gets false.
        if (this.folder != null && ConnectionContext.getParentEntity(this.folder) == null) {
            this.showSettings = true;
        } else {
            this.showSettings = false;
        }
        this.generalView = generalView;
        this.folderType = folderType;
        this.init(syncState);
    }

    private FolderNode(ConnectionContext context, short version, int len, int checksum, String name, byte[] cEntry) {
        super(context, (short) 0, 0, 0, name, cEntry);
    }

    public static FolderNode create(ConnectionContext context, Folder folder, ListingContext syncState, FolderType folderType,
            boolean generalView) {
        // A null context or folder type yields no node, and callers skip null items; a null folder
        // is allowed, as the Settings folder uses.
        if (context == null || folderType == null) {
            return null;
        }
        return new FolderNode(context, folder, syncState, folderType, generalView);
    }

    @Override
    public final ObjectType getType2() {
        return type;
    }

    @Override
    public final String getTypeName() {
        // Top-level or general-view folders get a name per folder type, with the root using the
        // connection's root folder name. Other folders fall back to a general name. For example a
        // nested VM folder with both flags false becomes GeneralVmFolder, while a nested network
        // folder becomes GeneralFolder.
        String typeName;
        if (this.showSettings || this.generalView) {
            if (this.folderType == FolderType.RootFolder) {
                typeName = this.getContext().getConnection().getRootFolderName();
            } else if (this.folderType == FolderType.HostFolder) {
                typeName = EntityKind.HostFolder.toString();
            } else if (this.folderType == FolderType.VmFolder) {
                typeName = EntityKind.VmFolder.toString();
            } else if (this.folderType == FolderType.NetworkFolder) {
                typeName = EntityKind.NetworkFolder.toString();
            } else if (this.folderType == FolderType.DatastoreFolder) {
                typeName = EntityKind.DatastoreFolder.toString();
            } else if (this.folderType == FolderType.SettingsFolder) {
                typeName = EntityKind.SettingsFolder.toString();
            } else {
                typeName = EntityKind.GeneralFolder.toString();
            }
        } else {
            if (this.folderType == FolderType.VmFolder) {
                typeName = EntityKind.GeneralVmFolder.toString();
            } else {
                typeName = EntityKind.GeneralFolder.toString();
            }
        }
        return typeName;
    }

    @Override
    public final String getDisplayType() {
        return "Folder";
    }

    @Override
    protected final ArrayList loadChildren(boolean includeHiddenItems) {
        ArrayList newList = null;
        // Each load builds its own ListingContext, so hidden-item and mapping state from earlier
        // loads never carries over.
        ListingContext syncState = ListingContext.create();
        syncState.setEnabled(includeHiddenItems);
        this.getContext().fillMappings(syncState, this.includeList, this.excludeList, this.folder);
        // A folder type without a branch here leaves the result null, so such a folder shows no
        // children.
        if (this.folderType == FolderType.RootFolder) {
            newList = this.listRootChildren(syncState);
        } else if (this.folderType == FolderType.HostFolder) {
            newList = this.listHostChildren(syncState);
        } else if (this.folderType == FolderType.VmFolder) {
            newList = this.listVmChildren(syncState);
        } else if (this.folderType == FolderType.NetworkFolder) {
            newList = this.listNetworkChildren(syncState);
        } else if (this.folderType == FolderType.DatastoreFolder) {
            newList = this.listDatastoreChildren(syncState);
        } else if (this.folderType == FolderType.SettingsFolder) {
            newList = this.listSettingsChildren(syncState);
        }
        return newList;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
    }

    @Override
    public final void writeData(DataOutput out) {
        // Field order must match whatever reads this record back: base data, then showSettings,
        // generalView and folderType.
        super.writeData(out);
        super.writeBoolean(out, this.showSettings);
        super.writeBoolean(out, this.generalView);
        super.writeEnum(out, this.folderType);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FolderNode)) {
            return false;
        }
        FolderNode item = (FolderNode) obj;
        // Equality rests only on the checksum, so two folder nodes with the same checksum are
        // equal whatever their folder or type.
        if (this.getChecksum() == item.getChecksum()) {
            return true;
        }
        return false;
    }

    @Override
    protected final String computeUniqueId() {
        // The base path is computed first but ignored for a top-level folder, whose id is its bare
        // identifier; other folders fall back to the identifier only when the base gives null.
        String path = super.computeUniqueId();
        if (this.showSettings) {
            return this.getIdentifier();
        }

        if (path == null) {
            return this.getIdentifier();
        } else {
            return path;
        }
    }

    /**
     * All Datacenters.
     */
    private ArrayList listRootChildren(ListingContext syncState) {
        if (this.folder == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        try {
            InventoryNode item;
            // A null child array counts as no children and returns null rather than an empty list.
            ManagedEntity keyEntities[] = this.folder.getChildEntity();
            if (keyEntities == null) {
                return null;
            }

            ManagedEntity[] entities = keyEntities;
            int count = keyEntities.length;
            for (int i = 0; i < count; i++) {
                ManagedEntity entity = entities[i];
                item = null;

                // The name is cleared for every child so a name set for an earlier item does not
                // leak into this one.
                syncState.setName(null);
                if (entity instanceof Folder) {
                    // Subfolders of the root keep the RootFolder type, so they too list
                    // datacenters and folders.
                    item = FolderNode.create(this.getContext(), (Folder) entity, syncState, this.folderType, false);
                } else if (entity instanceof Datacenter) {
                    item = DatacenterNode.create(this.getContext(), (Datacenter) entity, syncState);
                }
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }

            // The Settings folder is appended after all datacenters, only at the inventory root,
            // with no backing folder and general view on.
            if (this.showSettings) {
                syncState.setName("Settings");
                item = FolderNode.create(this.getContext(), null, syncState, FolderType.SettingsFolder, true);
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeRoot";
            this.reportError(e, message);
            newList.clear();
        }
        // An empty result is returned as null, the same as a failed or missing listing.
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    /**
     * HostFolder in a Datacenter.
     */
    private ArrayList listHostChildren(ListingContext syncState) {
        if (this.folder == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        try {
            ManagedEntity keyEntities[] = this.folder.getChildEntity();
            if (keyEntities == null) {
                return null;
            }

            InventoryNode item;
            ManagedEntity[] entities = keyEntities;
            int count = keyEntities.length;
            for (int i = 0; i < count; i++) {
                ManagedEntity entity = entities[i];
                item = null;

                syncState.setName(null);
                if (entity instanceof Folder) {
                    item = FolderNode.create(this.getContext(), (Folder) entity, syncState, this.folderType, false);
                } else if (entity instanceof ClusterComputeResource) {
                    item = ClusterEntity.create(this.getContext(), (ClusterComputeResource) entity, syncState);
                } else if (entity instanceof ComputeResource) {
                    // A ComputeResource that is not a cluster is shown as a HostNode built from
                    // the resource.
                    item = HostNode.create(this.getContext(), (ComputeResource) entity, syncState);
                } else if (entity instanceof VirtualApp) {
                    item = VirtualAppNode.create(this.getContext(), (VirtualApp) entity, syncState);
                } else if (entity instanceof ResourcePool) {
                    item = ResourcePoolNode.create(this.getContext(), (ResourcePool) entity, syncState);
                }
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeHost";
            this.reportError(e, message);
            newList.clear();
        }
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    /**
     * VmFolder in a Datacenter.
     */
    private ArrayList listVmChildren(ListingContext syncState) {
        if (this.folder == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        try {
            ManagedEntity keyEntities[] = this.folder.getChildEntity();
            if (keyEntities == null) {
                return null;
            }

            InventoryNode item;
            ManagedEntity[] entities = keyEntities;
            int count = keyEntities.length;
            for (int i = 0; i < count; i++) {
                ManagedEntity entity = entities[i];
                item = null;

                syncState.setName(null);
                // Only virtual machines whose config marks them as templates become children;
                // other VMs, and VMs with no config, add nothing here.
                if (entity instanceof VirtualMachine) {
                    VirtualMachineConfigInfo config = ((VirtualMachine) entity).getConfig();
                    if (config != null && config.isTemplate()) {
                        // The last argument true tells VmEntity.create the machine is a template.
                        item = VmEntity.create(this.getContext(), (VirtualMachine) entity, syncState, true);
                    }
                } else if (entity instanceof Folder) {
                    item = FolderNode.create(this.getContext(), (Folder) entity, syncState, this.folderType, false);
                }
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeVM";
            this.reportError(e, message);
            newList.clear();
        }
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    /**
     * NetworkFolder in a Datacenter.
     */
    private ArrayList listNetworkChildren(ListingContext syncState) {
        if (this.folder == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        try {
            InventoryNode item;
            ManagedEntity keyEntities[] = this.folder.getChildEntity();
            if (keyEntities == null) {
                return null;
            }

            ManagedEntity[] entities = keyEntities;
            int count = keyEntities.length;
            for (int i = 0; i < count; i++) {
                ManagedEntity entity = entities[i];
                item = null;

                syncState.setName(null);
                if (entity instanceof Folder) {
                    item = FolderNode.create(this.getContext(), (Folder) entity, syncState, this.folderType, false);
                } else if (entity instanceof DistributedVirtualSwitch) {
                    item = DvSwitchItem.create(this.getContext(), (DistributedVirtualSwitch) entity, syncState);
                } else if (!(entity instanceof DistributedVirtualPortgroup) && entity instanceof Network) {
                    item = NetworkNode.create(this.getContext(), (Network) entity, syncState);
                }
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeNetwork";
            this.reportError(e, message);
            newList.clear();
        }
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    /**
     * DatastoreFolder in a Datacenter.
     */
    private ArrayList listDatastoreChildren(ListingContext syncState) {
        if (this.folder == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        try {
            ManagedEntity keyEntities[] = this.folder.getChildEntity();
            if (keyEntities == null) {
                return null;
            }

            InventoryNode item;
            ManagedEntity[] entities = keyEntities;
            int count = keyEntities.length;
            for (int i = 0; i < count; i++) {
                ManagedEntity entity = entities[i];
                item = null;

                syncState.setName(null);
                // StoragePod is tested before Folder because a storage pod is a kind of folder and
                // would otherwise be listed as a plain subfolder.
                if (entity instanceof StoragePod) {
                    item = StoragePodNode.create(this.getContext(), (StoragePod) entity, syncState);
                } else if (entity instanceof Folder) {
                    item = FolderNode.create(this.getContext(), (Folder) entity, syncState, this.folderType, false);
                } else if (entity instanceof Datastore) {
                    item = VmDatastoreNode.create(this.getContext(), (Datastore) entity, syncState);
                }
                if (item != null) {
                    item.collect(newList, syncState.isEnabled());
                }
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeDatastore";
            this.reportError(e, message);
            newList.clear();
        }
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    /**
     * Lists a fixed set of seven settings items, in this order. Each gets this node's unique id as
     * its parent path and a fixed display name set on syncState just before it is created.
     */
    private ArrayList listSettingsChildren(ListingContext syncState) {
        ArrayList newList = new ArrayList();
        try {
            InventoryNode item = null;

            syncState.setName("Licensing");
            item = VCenterLicensingItem.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Server Settings");
            item = ServerSettingsNode.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Roles");
            item = VCenterRolesItem.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Custom Attributes");
            item = VCenterCustomAttributesItem.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Message of the Day");
            item = VCenterMotdItem.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Host Profiles");
            item = HostProfilesNode.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }

            syncState.setName("Scheduled Tasks");
            item = ScheduledTasksNode.create(this.getContext(), syncState, this.getUniqueId());
            if (item != null) {
                item.collect(newList, syncState.isEnabled());
            }
        } catch (Exception e) {
            String message = e.getClass().getName() + " listTypeSetting";
            this.reportError(e, message);
            newList.clear();
        }
        if (newList.size() > 0) {
            return newList;
        }
        return null;
    }

    @Override
    public final ManagedEntity getEntity() {
        return this.folder;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.folder;
    }
}
