/*
 * Captures one host profile's name, reference host and attached entities as EntityReference values
 * when built, exports the profile text lazily and writes the captured data to a DataOutput.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.HostProfile;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;

public final class HostProfileNode extends ConfigNode implements Persistable {

    private HostProfile profile = null;
    private String name = null;
    private EntityReference referenceHost = null;
    private EntityReference entities[] = null;
    private String exportedText = null;

    public HostProfileNode(ConnectionContext context, HostProfile profile) {
        super(context);
        if (profile == null) {
            // With a null profile every field stays null and nothing is read from the server.
            return;
        }
        this.exportedText = null;
        this.profile = profile;
        this.name = profile.getName();
        this.referenceHost = new EntityReference(context, profile.getReferenceHost());
        // An empty or null entity array leaves entities null, which writeTo records as a count of
        // zero.
        ManagedEntity e[] = profile.getEntity();
        if (e != null && e.length > 0) {
            this.entities = new EntityReference[e.length];
            for (int i = 0; i < e.length; i++) {
                this.entities[i] = new EntityReference(context, e[i]);
            }
        }
    }

    public final ManagedEntity getEntity() {
        return this.referenceHost.getEntity();
    }

    public final String getExportedProfile() {
        // The exported text is fetched at most until one call succeeds; a failed export leaves it
        // null, so the next call tries again.
        if (this.exportedText == null && profile != null) {
            try {
                this.exportedText = profile.exportProfile();
            } catch (Exception e) {
                this.exportedText = null;
            }
        }
        return this.exportedText;
    }

    public final String getFileName() {
        // For example, a profile named "Gold" gives "Gold.vpf".
        return new StringBuilder().append(this.name).append(".vpf").toString();
    }

    public final void writeTo(DataOutput out) {
        this.writeString(out, this.name);
        this.referenceHost.writeTo(out);
        // The count is written before the entries so a reader knows how many entity references
        // follow.
        if (this.entities == null) {
            this.writeShortValue(out, 0);
        } else {
            this.writeShortValue(out, entities.length);
            EntityReference refs[] = entities;
            int count = refs.length;
            for (int i = 0; i < count; i++) {
                EntityReference node = refs[i];
                node.writeTo(out);
            }
        }
    }
}
