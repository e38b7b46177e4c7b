/*
 * Copies a custom schedule's id, description, start hour and minute to ScheduleItem and keeps its
 * date string for getDate.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.CustomSchedule;

/**
 * A one-off schedule whose date string is later parsed as yyyy-MM-dd.
 */
public final class CustomScheduleItem extends ScheduleItem {

    private String date;

    public CustomScheduleItem(CustomSchedule schedule) {
        // The schedule's id is passed as the item's name.
        this(schedule.getId(), schedule.getDescription(), schedule.getStartTime().getHour(),
                schedule.getStartTime().getMinute(), schedule.getScheduleDate());
    }

    private CustomScheduleItem(String name, String description, int hour, int minute, String date) {
        super(name, description, hour, minute);
        this.date = date;
    }

    public String getDate() {
        return date;
    }

}
