/*
 * Writes the vCenter custom attribute definitions as a count followed by four fields per
 * definition. They are sorted by name so the output does not depend on the order the server
 * returns them in.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.mo.CustomFieldsManager;

import java.io.DataOutput;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Writes the custom attribute definitions of vCenter (name, key, type, object type) in name order.
 * With no manager given, the service instance's custom fields manager is used.
 */
public final class CustomAttributeManager extends ConfigNode implements Persistable {
    private final CustomFieldsManager manager;

    public CustomAttributeManager(ConnectionContext context, CustomFieldsManager manager) {
        super(context);
        this.manager = manager != null ? manager : getServiceInstance().getCustomFieldsManager();
    }

    public final void writeTo(DataOutput out) {
        // A missing manager or a null field list is written as a count of zero with no entries
        // after it.
        CustomFieldDef[] fields = this.manager == null ? null : this.manager.getField();
        if (fields == null) {
            writeShortValue(out, 0);
            return;
        }
        // Sorting a clone leaves the manager's returned array in its own order; definitions
        // without a name sort first.
        fields = fields.clone();
        Arrays.sort(fields, Comparator.comparing(CustomFieldDef::getName, Comparator.nullsFirst(Comparator.naturalOrder())));
        writeShortValue(out, fields.length);
        for (CustomFieldDef field : fields) {
            writeString(out, field.getName());
            writeInt(out, field.getKey());
            writeString(out, field.getType());
            writeString(out, field.getManagedObjectType());
        }
    }
}
