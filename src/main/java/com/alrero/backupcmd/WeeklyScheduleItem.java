/*
 * Adapts a cloud WeeklySchedule into a ScheduleItem with per-day flags. The reporter reads
 * isDayEnabled with a Sunday-first index from 0 to 6, and any index past the array's end counts as
 * disabled.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.WeeklySchedule;

public final class WeeklyScheduleItem extends ScheduleItem {

	private boolean[] daysOfWeek = new boolean[7];

	public WeeklyScheduleItem(WeeklySchedule schedule) {
		this(schedule.getId(), schedule.getDescription(), schedule.getStartTime().getHour(),
				schedule.getStartTime().getMinute(), schedule.getDaysOfWeek());
	}

	private WeeklyScheduleItem(String name, String description, int hour,
			int minute, boolean[] daysOfWeek) {
		super(name, description, hour, minute);
		this.daysOfWeek = daysOfWeek;
	}

	public boolean isDayEnabled(int day) {
		if(day >= daysOfWeek.length) {
			return false;
		}
		return daysOfWeek[day];
	}

}
