/*
 * Base for schedule items: holds the schedule ID as the name, plus the start hour and minute. The
 * description argument is accepted but not kept.
 */
package com.alrero.backupcmd;

public abstract class ScheduleItem {

	private String name;

	private int hour;

	private int minute;

	protected ScheduleItem(String name, String description, int hour, int minute) {
		this.name = name;
		this.hour = hour;
		this.minute = minute;
	}

	public String getName() {
		return name;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

}
