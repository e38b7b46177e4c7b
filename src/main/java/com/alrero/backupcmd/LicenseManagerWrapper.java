/*
 * Serializes vCenter licence data to a DataOutput: a short count, then each licence's key,
 * edition, name and total, then the licence assigned to the instance with the given UUID, or a
 * null marker. A reader must follow the same order.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.LicenseAssignmentManager;
import com.vmware.vim25.mo.LicenseManager;

import java.io.DataOutput;

/**
 * Writes the licences known to vCenter (key, edition, name, total) and the licence assigned to the
 * vCenter instance itself.
 */
public final class LicenseManagerWrapper extends ConfigNode implements Persistable {
    private final LicenseManager manager;
    private final String instanceUuid;

    public LicenseManagerWrapper(ConnectionContext context, LicenseManager manager, String instanceUuid) {
        super(context);
        this.manager = manager;
        this.instanceUuid = instanceUuid;
    }

    public final void writeTo(DataOutput out) {
        LicenseManagerLicenseInfo[] licenses = this.manager == null ? null : this.manager.getLicenses();
        // A missing manager or licence list writes a count of 0 and no entries.
        writeShortValue(out, licenses == null ? 0 : licenses.length);
        for (int i = 0; licenses != null && i < licenses.length; i++) {
            writeLicense(out, licenses[i]);
        }
        LicenseManagerLicenseInfo assigned = null;
        try {
            LicenseAssignmentManager lam = this.manager == null ? null : this.manager.getLicenseAssignmentManager();
            LicenseAssignmentManagerLicenseAssignment[] list = lam == null ? null : lam.queryAssignedLicenses(this.instanceUuid);
            if (list != null && list.length > 0) {
                // Only the first assignment is written.
                assigned = list[0].getAssignedLicense();
            }
        } catch (Exception e) {
            // A failed assignment query is logged and written as no assigned licence, so the rest
            // of the output stays in step.
            logError("[LicenseManagerWrapper] " + e.getMessage());
        }
        writeLicense(out, assigned);
    }

    private void writeLicense(DataOutput out, LicenseManagerLicenseInfo info) {
        // The four fields follow only when writeNullable returns true for the licence.
        if (writeNullable(out, info)) {
            writeString(out, info.getLicenseKey());
            writeString(out, info.getEditionKey());
            writeString(out, info.getName());
            writeInt(out, info.getTotal());
        }
    }
}
