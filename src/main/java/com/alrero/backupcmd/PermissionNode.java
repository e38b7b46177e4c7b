/*
 * Serializes one vSphere permission together with the role it grants. The constructor fetches the
 * server's role list, sorts it by role name, and keeps only the role whose id matches the
 * permission, or every role when the permission is null. writeTo writes the principal with its
 * group and propagate flags, then a role count and, for each role, its name, system flag, label,
 * summary and privileges.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.AuthorizationManager;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

public final class PermissionNode extends ConfigNode implements Persistable {
    private Permission permission;
    private AuthorizationRole[] roles;

    public PermissionNode(ConnectionContext context, Permission permission) {
        super(context);
        this.permission = permission;
        // Any failure while fetching or matching roles leaves roles null, which writeTo encodes as
        // count 0.
        try {
            AuthorizationManager am = getServiceInstance().getAuthorizationManager();
            AuthorizationRole[] roles = am.getRoleList();
            if (roles != null) {
                ArrayList sorted = new ArrayList();
                for (AuthorizationRole role : roles) {
                    sorted.add(role);
                }
                // Sorting gives a stable role order for the null-permission case, in which every
                // role is written.
                Collections.sort(sorted, new RoleNameComparator(this));
                roles = (AuthorizationRole[])sorted.toArray(new AuthorizationRole[sorted.size()]);
            }
            if (permission != null) {
                // If no role id matches, roles stays null and no role is written.
                for (AuthorizationRole role : roles) {
                    if (role.getRoleId() == permission.getRoleId()) {
                        this.roles = new AuthorizationRole[] { role };
                        break;
                    }
                }
            } else {
                this.roles = roles;
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void writeTo(DataOutput out) {
        Permission md = this.permission;
        // Permission fields are written only when a permission is present; the role list follows
        // either way.
        if (writeNullable(out, md)) {
            writeString(out, this.permission.getPrincipal());
            writeBoolean(out, this.permission.isGroup());
            writeBoolean(out, this.permission.isPropagate());
        }
        if (this.roles == null) {
            writeShortValue(out, 0);
        } else {
            writeShortValue(out, this.roles.length);
            for (AuthorizationRole role : this.roles) {
                if (writeNullable(out, role)) {
                    writeString(out, role.getName());
                    writeBoolean(out, role.isSystem());
                    writeString(out, role.getInfo().getLabel());
                    writeString(out, role.getInfo().getSummary());
                    String[] privileges = role.getPrivilege();
                    if (privileges == null) {
                        writeShortValue(out, 0);
                    } else {
                        writeShortValue(out, privileges.length);
                        for (String privilege : privileges) {
                            writeString(out, privilege);
                        }
                    }
                }
            }
        }
    }
}
