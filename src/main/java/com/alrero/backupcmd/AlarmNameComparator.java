/*
 * Orders vSphere alarms by the name in their alarm info, so alarms can be sorted before they are
 * serialized.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.Alarm;

import java.util.Comparator;

final class AlarmNameComparator implements Comparator {
    AlarmNameComparator(InventoryNode node) {
    }

    /**
     * If either argument is not an alarm, or reading a name throws, the result is 0 and the pair
     * counts as equal.
     */
    public final int compare(Object obj1, Object obj2) {
        try {
            if (obj1 instanceof Alarm && obj2 instanceof Alarm) {
                Alarm a1 = (Alarm)obj1;
                Alarm a2 = (Alarm)obj2;
                return a1.getAlarmInfo().getName().compareTo(a2.getAlarmInfo().getName());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
