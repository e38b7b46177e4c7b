/*
 * Adapts a cloud MonthlySchedule into a ScheduleItem that also carries either a fixed day of the
 * month or an ordinal and weekday pair.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.MonthlySchedule;

public final class MonthlyScheduleItem extends ScheduleItem {

    private int dayOfMonth;

    private String ordinal;

    private String weekday;

    public MonthlyScheduleItem(MonthlySchedule schedule) {
        this(schedule.getId(), schedule.getDescription(), schedule.getStartTime().getHour(),
                schedule.getStartTime().getMinute(),
                schedule.getScheduleDate(), schedule.getOccurrence(), schedule.getCriteria());
    }

    /**
     * ordinal comes from the schedule's occurrence and weekday from its criteria. The reporter
     * uses them only when dayOfMonth is not positive, and passes them to
     * OrdinalWeekdayFinder.findDate.
     */
    private MonthlyScheduleItem(String name, String description, int hour, int minute,
            int dayOfMonth, String ordinal, String weekday) {
        super(name, description, hour, minute);
        this.dayOfMonth = dayOfMonth;
        this.ordinal = ordinal;
        this.weekday = weekday;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getOrdinal() {
        return ordinal;
    }

}
