/*
 * Orders authorization roles by name; PermissionNode uses it to sort the role list.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.AuthorizationRole;

import java.util.Comparator;

final class RoleNameComparator implements Comparator {
    RoleNameComparator(PermissionNode node) {
    }

    /**
     * Non-role arguments or a failure reading either name give 0, so the stable sort keeps that
     * pair in its original order.
     */
    public final int compare(Object obj1, Object obj2) {
        try {
            if (obj1 instanceof AuthorizationRole && obj2 instanceof AuthorizationRole) {
                AuthorizationRole r1 = (AuthorizationRole)obj1;
                AuthorizationRole r2 = (AuthorizationRole)obj2;
                return r1.getName().compareTo(r2.getName());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
