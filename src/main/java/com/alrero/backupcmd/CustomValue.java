/*
 * Pairs one custom attribute value with every field definition whose key matches it, found once at
 * construction, and writes both for persistence.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.mo.CustomFieldsManager;

import java.io.DataOutput;
import java.util.ArrayList;

/**
 * One custom attribute value of a managed object, with the field definitions of its key (looked up
 * in the vCenter custom fields manager, so the name and type travel with the value).
 */
public final class CustomValue extends ConfigNode implements Persistable {
    private final CustomFieldStringValue value;
    private CustomFieldDef[] fieldDefs;

    public CustomValue(ConnectionContext context, CustomFieldStringValue value) {
        super(context);
        this.value = value;
        // All definitions are fetched from the manager for each value and then filtered by key.
        // With no manager, or no definitions, the list stays empty.
        ArrayList defs = new ArrayList();
        CustomFieldsManager cfm = getServiceInstance().getCustomFieldsManager();
        CustomFieldDef[] all = cfm == null ? null : cfm.getField();
        if (all != null) {
            for (CustomFieldDef def : all) {
                if (def.getKey() == value.getKey()) {
                    defs.add(def);
                }
            }
        }
        // The array is never null, so writeData can always read its length. When nothing matches
        // it is empty, and only a count of zero and the value get written.
        this.fieldDefs = (CustomFieldDef[]) defs.toArray(new CustomFieldDef[defs.size()]);
    }

    public final CustomFieldDef[] getFieldDefs() {
        return this.fieldDefs;
    }

    /**
     * Layout: count of field definitions, each as name and managed object type, then the value.
     */
    public final void writeData(DataOutput out) {
        writeShortValue(out, this.fieldDefs.length);
        for (CustomFieldDef def : this.fieldDefs) {
            writeString(out, def.getName());
            writeString(out, def.getManagedObjectType());
        }
        // The value's string goes last, after all the definitions.
        writeString(out, this.value.getValue());
    }
}
