/*
 * Describes a backup that runs once, on one calendar date, by adding a date string to the start
 * time, duration, backup type and space free-up flag kept by AbstractSchedule. The string
 * constructors parse hour, minute and duration with Integer.parseInt, so non-numeric text throws
 * NumberFormatException. computeStartStop turns the date and start time into epoch milliseconds in
 * a given time zone and returns a StartStop only when that moment has not yet passed, and null
 * otherwise.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * <p>
 * Cloud backup custom schedule
 * </p>
 */
public class CustomSchedule extends AbstractSchedule {

	private String scheduleDate;

    /**
     * The defaults are a time-based id, the name "Custom", a start at 8:00 and a duration of -1,
     * which computeStartStop treats as no stop time.
     */
    public CustomSchedule() { this(Long.toString(System.currentTimeMillis()), "Custom", "15", "8", "0", "-1", "", false); }

    public CustomSchedule(String name, String scheduleDate, String startHour, String startMinute, String duration, boolean isSpaceFreeUp) {
		this(name, scheduleDate, startHour, startMinute, duration, "", isSpaceFreeUp);
    }
    
	public CustomSchedule(String name, String scheduleDate, String startHour, String startMinute, String duration, String backupType, boolean isSpaceFreeUp) {
		this(Long.toString(System.currentTimeMillis()), name, scheduleDate, startHour, startMinute, duration, backupType, isSpaceFreeUp);
	}

	public CustomSchedule(String id, String name, String scheduleDate, String startHour, String startMinute, String duration, String backupType, boolean isSpaceFreeUp) {
		this(id, name, scheduleDate, Integer.parseInt(startHour), Integer.parseInt(startMinute), Integer.parseInt(duration), backupType, isSpaceFreeUp);
	}

	public CustomSchedule(String id, String name, String scheduleDate, int startHour, int startMinute, int duration, String backupType, boolean isSpaceFreeUp) {

		super("com.ixdaria.obx.cxp.cloud.CustomSchedule", id, name, startHour, startMinute, duration, backupType, isSpaceFreeUp);

		this.scheduleDate = scheduleDate;
    }

     public final String getScheduleDate() { return scheduleDate; }

	protected void preWrite() {
		super.preWrite();

		updateValue("schedule-date", scheduleDate);
	}


	protected void postRead() throws ConfigException {

		super.postRead();

		scheduleDate = getStringValue("schedule-date");
	}

	public boolean equals(Object obj) {

		if (!super.equals(obj))
			return false;

		if (!(obj instanceof CustomSchedule))
			return false;

		CustomSchedule cs = (CustomSchedule) obj;

		if (!StringSplitter.isEqual(scheduleDate, cs.scheduleDate))
			return false;

		return true;
	}

	public String toString() {

		return new StringBuffer("Custom Schedule: ID = ").append(id).append(", Name = ")
				.append(name).append(", Start = [").append(
				toString(startTime)).append("], Backup Type = ").append(backupType)
		.append(", Space Free Up Enabled = ").append(spaceFreeUp).append(", Date = ")
			.append(scheduleDate).toString();
	}

	public final CustomSchedule copy() { return copyTo(new CustomSchedule()); }

	public final CustomSchedule copyTo(AbstractSchedule destSchedule) {

        if (destSchedule == null)
            return copy();

		if (destSchedule instanceof CustomSchedule) {

			super.copyOf(destSchedule);
			CustomSchedule ds = (CustomSchedule)destSchedule;
			ds.scheduleDate = scheduleDate;

			return ds;

		} else
			throw new RuntimeException("Incompatible type for cloning, DailySchedule object is required.");
    }
    
	public final StartStop computeStartStop(TimeZone tz, long toCompareTime, boolean isTolerantDelay) {

		long targetTime;

		// With tolerant delay the cut-off moves back 60000 ms, so a start 30 seconds ago is still
		// returned but one 90 seconds ago is not.
		targetTime = isTolerantDelay ? (toCompareTime - 60000)  : toCompareTime;

		// Split the date into year, month and day
		String[] dateParts = StringSplitter.split(scheduleDate, "-");
		// The date must split into exactly three parts on "-", read as year, month and day; the
		// month is 1-based in the string and is shifted to Calendar's 0-based months.
		if ( dateParts.length != 3 )
			return null;

		int year       = Integer.parseInt(dateParts[0]);
		int monthInCal = Integer.parseInt(dateParts[1]) - 1;
		int dayOfMonth = Integer.parseInt(dateParts[2]);

		int toStartHour = getStartTime().getHour();
		int toStartMinute = getStartTime().getMinute();
		int backupHours = getStartTime().getDuration();

		Calendar tempCal = Calendar.getInstance(tz);

		// Calendar.set leaves the current seconds and milliseconds in place, so they are zeroed to
		// land exactly on the minute.
		tempCal.set(year, monthInCal, dayOfMonth, toStartHour, toStartMinute);
		tempCal.set(Calendar.SECOND, 0);
		tempCal.set(Calendar.MILLISECOND, 0);

		// A lenient Calendar rolls an hour past 23 into the next day, which gives a smaller hour
		// of day, and such a start is rejected.
		if ( toStartHour > tempCal.get(Calendar.HOUR_OF_DAY) )
			return null;

		long startInMsec = tempCal.getTimeInMillis();
		// The duration counts hours, so a start at 8:00 with duration 3 stops 3 × 3,600,000 =
		// 10,800,000 ms later. 60L keeps the product in long arithmetic, and -1 means no stop
		// time.
		long stopInMsec = (backupHours == -1) ? -1 : ( startInMsec + backupHours * 60L * 60 * 1000 );
		String startDateTime = LogHelper.toDateTimeString(tempCal);

		if ( startInMsec < targetTime )
			return null;

		return new StartStop(getId(),
							  getName(),
							  startInMsec,
							  stopInMsec,
							  startDateTime,
							  getBackupType(),
							  isSpaceFreeUp());
	}

	public final AbstractSchedule copyOf(AbstractSchedule destSchedule) {

		return copyTo(destSchedule);
	}

	public final AbstractSchedule copyAsAbstract() {

		return copy();
	}

	public Object clone() { return copy(); }
}
