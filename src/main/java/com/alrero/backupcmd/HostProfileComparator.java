/*
 * Orders HostProfile objects by name; a pair with any non-profile, or a lookup that throws,
 * compares as equal.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.HostProfile;

import java.util.Comparator;

final class HostProfileComparator implements Comparator {

    HostProfileComparator(HostProfilesNode node) {
    }

    public final int compare(Object o1, Object o2) {
        try {
            if ((o1 instanceof HostProfile) && (o2 instanceof HostProfile)) {
                return ((HostProfile) o1).getName().compareTo(((HostProfile) o2).getName());
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
