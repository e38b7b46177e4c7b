/*
 * Inventory leaf that records the server's advanced settings in a backup listing. create builds
 * the node and runs init. loadCustomValues reads every OptionValue from the OptionManager and
 * sorts a copy by key. writeData writes a count followed by each key and value. Nodes are equal
 * when their checksums match, and the unique id is placed under the parent path.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The vCenter advanced settings (OptionManager), written as key and value in key order.
 */
public final class ServerSettingsNode extends InventoryNode {
    private static final ObjectType TYPE = ObjectType.VCenterServerSettings;
    private OptionValue[] settings = null;
    private String parentPath = null;

    private ServerSettingsNode(ConnectionContext context, ListingContext syncState, String parentPath) {
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.parentPath = parentPath;
        this.init(syncState);
    }

    private ServerSettingsNode(ConnectionContext context, short version, int len, int checksum, String name, byte[] cEntry) {
        super(context, (short) 0, 0, 0, name, cEntry);
    }

    /**
     * Returns null rather than throwing when the context or the listing state is missing.
     */
    public static ServerSettingsNode create(ConnectionContext context, ListingContext syncState, String parentPath) {
        if (context == null || syncState == null) {
            return null;
        }
        return new ServerSettingsNode(context, syncState, parentPath);
    }

    @Override
    public final ObjectType getType2() {
        return TYPE;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.VCenterServerSettings.toString();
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
     * A leaf: the settings are this node's own data, not children.
     */
    @Override
    protected final ArrayList loadChildren(boolean recursive) {
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Cleared first, so that a missing option manager leaves no settings from an earlier load.
        this.settings = null;
        OptionManager manager = this.getServiceInstance().getOptionManager();
        if (manager == null) {
            return;
        }
        OptionValue[] values = manager.getSetting();
        if (values != null) {
            // Sorting a clone leaves the manager's own array in its original order. Sorting by key
            // keeps the written data the same however the server orders its settings.
            values = values.clone();
            Arrays.sort(values, Comparator.comparing(OptionValue::getKey));
        }
        this.settings = values;
    }

    @Override
    public final void writeData(DataOutput out) {
        super.writeData(out);
        // No settings, whether from a null manager or a null list, are written as a count of 0.
        if (this.settings == null) {
            writeShort(out, 0);
            return;
        }
        writeShort(out, this.settings.length);
        for (OptionValue value : this.settings) {
            writeString(out, value.getKey());
            // The value goes through writeObject because an option value can be of any type.
            writeObject(out, value.getValue());
        }
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ServerSettingsNode) && getChecksum() == ((ServerSettingsNode) obj).getChecksum();
    }

    @Override
    protected final String computeUniqueId() {
        // For example, parent path "vc" and identifier "s" give "vc/s".
        return this.parentPath != null ? parentPath + "/" + this.getIdentifier() : this.getIdentifier();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
