/*
 * Adapts a cloud DailySchedule into a ScheduleItem, keeping the schedule ID as the item name plus
 * the start hour and minute that the reporter checks every day.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.DailySchedule;

public final class DailyScheduleItem extends ScheduleItem {

    public DailyScheduleItem(DailySchedule schedule) {
        this(schedule.getId(), schedule.getDescription(), schedule.getStartTime().getHour(),
                schedule.getStartTime().getMinute());
    }

    private DailyScheduleItem(String name, String description, int hour, int minute) {
        super(name, description, hour, minute);
    }

}
