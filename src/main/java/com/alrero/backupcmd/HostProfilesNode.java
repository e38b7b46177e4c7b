/*
 * Presents all host profiles of the server as one settings item. loadCustomValues fetches every
 * profile from the HostProfileManager, rebinds each as a HostProfile, sorts them by name and wraps
 * each in a HostProfileNode. writeData writes the profile count and each profile's record, and
 * loadChildren turns the same profiles into HostProfileFile children. The node has no managed
 * entity of its own; its unique id hangs under the parent path given at creation.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.HostProfile;
import com.vmware.vim25.mo.HostProfileManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Profile;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

public final class HostProfilesNode extends InventoryNode {

    private final static ObjectType type = ObjectType.VCenterHostProfiles;
    private HostProfileNode profiles[] = null;
    /**
     * Unique id of the node that lists this one; null makes the bare identifier the unique id.
     */
    private String parentPath = null;

    private HostProfilesNode(ConnectionContext context, ListingContext syncState, String parentPath) {
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.parentPath = parentPath;
        this.init(syncState);
    }

    private HostProfilesNode(ConnectionContext context, short version, int len, int checksum, String name, byte[] cEntry) {
        super(context, (short) 0, 0, 0, name, cEntry);
    }

    public static HostProfilesNode create(ConnectionContext context, ListingContext syncState, String parentPath) {
        if (context == null || syncState == null) {
            return null;
        }
        return new HostProfilesNode(context, syncState, parentPath);
    }

    @Override
    public final ObjectType getType2() {
        return type;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.VCenterHostProfiles.toString();
    }

    @Override
    public final String getDisplayType() {
        return "";
    }

    @Override
    public final ManagedEntity getEntity() {
        return null;
    }

    @Override
    protected final ArrayList loadChildren(boolean includeHiddenItems) {
        ArrayList newList = new ArrayList();
        // The loop runs only when loadCustomValues has filled profiles; a profile whose file node
        // fails to build is skipped silently.
        for (int i = 0; this.profiles != null && i < this.profiles.length; i++) {
            try {
                HostProfileFile item = HostProfileFile.create(this.getContext(), profiles[i], null, getDisplayName(), "", this);
                newList.add(item);
            } catch (Exception e) {
            }
        }
        if (newList.size() > 0) {
            this.sortNodes(newList);
            return newList;
        }
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Cleared first so that a missing manager, an empty response or a failure all leave
        // profiles null, and writeData then writes a count of zero.
        this.profiles = null;
        HostProfileManager manager = null;
        if ((manager = this.getServiceInstance().getHostProfileManager()) == null) {
            return;
        }
        try {
            Profile response[] = manager.getProfile();
            if (response == null) {
                return;
            }

            ArrayList profiles = new ArrayList();
            Profile items[] = response;
            int count = items.length;
            for (int i = 0; i < count; i++) {
                Profile profile = items[i];
                // Each returned Profile is rebound as a HostProfile on the same server connection
                // through its object reference, so name lookups and export can run against it.
                HostProfile item = new HostProfile(this.getServiceInstance().getServerConnection(), profile.getMOR());
                profiles.add(item);
            }

            // Sorting before wrapping fixes the order in which profiles are written and numbered.
            Collections.sort(profiles, new HostProfileComparator(this));
            this.profiles = new HostProfileNode[profiles.size()];
            for (int i = 0; i < profiles.size(); i++) {
                this.profiles[i] = new HostProfileNode(this.getContext(), (HostProfile) profiles.get(i));
            }
        } catch (Exception e) {
            // Any failure while fetching or wrapping drops all profiles rather than keeping a
            // partial set.
            this.profiles = null;
            return;
        }
    }

    @Override
    public final void writeData(DataOutput out) {
        super.writeData(out);
        if (this.profiles == null) {
            super.writeShort(out, 0);
        } else {
            // The count comes first so a reader knows how many profile records follow; zero when
            // no profiles were loaded.
            super.writeShort(out, profiles.length);
            HostProfileNode nodes[] = profiles;
            int count = nodes.length;
            for (int i = 0; i < count; i++) {
                HostProfileNode node = nodes[i];
                node.writeTo(out);
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof HostProfilesNode)) {
            return false;
        }
        HostProfilesNode item = (HostProfilesNode) obj;
        // Equality rests only on the checksum, as for the other inventory nodes.
        if (this.getChecksum() == item.getChecksum()) {
            return true;
        }
        return false;
    }

    @Override
    protected final String computeUniqueId() {
        if (this.parentPath != null) {
            // For example, parent path "a/b" and identifier "c" give "a/b/c".
            return parentPath + "/" + this.getIdentifier();
        } else {
            return this.getIdentifier();
        }
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
