/*
 * Holds one bandwidth limit window: an id, a name, a start and an end given as day, hour and
 * minute, and a maximum transfer rate in bits per second. preWrite copies the fields into the
 * key's values under hyphenated names, and postRead reads the same names back into the fields, so
 * the two lists of names must stay in step. copy, copyTo and clone each give a separate object
 * with the same field values, and equals compares every field.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class BandwidthControl extends Key {

    private String id;

    private String name;

    private int startDay;

    private int startHour;

    private int startMinute;

    private int endDay;

    private int endHour;

    private int endMinute;

    private long maxTransferRateInBps;

    public BandwidthControl() {
        // The id defaults to the current time in milliseconds as a decimal string, and every other
        // field starts empty or zero.
        this(Long.toString(System.currentTimeMillis()), "", 0, 0, 0, 0, 0, 0, 0);
    }

    public BandwidthControl(String id, String name, int startDay, int startHour, int startMinute,
        int endDay, int endHour, int endMinute, long maxTransferRateInBps) {

        super("com.ixdaria.obx.cxp.cloud.BandwidthControl");
        // Marks the key as one that may appear more than once, which lets BandwidthControlSettings
        // add several of these as sub-keys; copyTo carries this flag across.
        setAllowMultiple(true);

        this.id = id;
        this.name = name;
        this.startDay = startDay;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endDay = endDay;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.maxTransferRateInBps = maxTransferRateInBps;
    }

     public final String getId()
    { return id; }

     public final String getName()
    { return name; }
     public final int getStartDay()
    { return startDay; }

     public final int getStartHour()
    { return startHour; }

     public final int getStartMinute()
    { return startMinute; }

     public final int getEndDay()
    { return endDay; }

     public final int getEndHour()
    { return endHour; }

     public final int getEndMinute()
    { return endMinute; }

     public final long getMaxTransferRateInBps()
    { return maxTransferRateInBps; }


	protected void preWrite() {
		// Old values are cleared first so that only the nine written below remain.
		clearValues();
		updateValue("id", id);
		updateValue("name", name);
		updateValue("start-day", startDay);
		updateValue("start-hour", startHour);
		updateValue("start-minute", startMinute);
		updateValue("end-day", endDay);
		updateValue("end-hour", endHour);
		updateValue("end-minute", endMinute);
		updateValue("max-transfer-rate-in-bps", maxTransferRateInBps);
	}

	/**
	 * The getters may throw ConfigException; if one does, the fields read before it keep their new
	 * values and the rest keep their old ones.
	 */
	protected void postRead() throws ConfigException {
		id = getStringValue("id");
		name = getStringValue("name");
		startDay = getIntegerValue("start-day");
		startHour = getIntegerValue("start-hour");
		startMinute = getIntegerValue("start-minute");
		endDay = getIntegerValue("end-day");
		endHour = getIntegerValue("end-hour");
		endMinute = getIntegerValue("end-minute");
		maxTransferRateInBps = getLongValue("max-transfer-rate-in-bps");
	}

	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof BandwidthControl))
			return false;

		BandwidthControl bwc = (BandwidthControl)obj;
		// Strings are compared through StringSplitter.isEqual and numbers with !=, so a difference
		// in any one of the nine fields makes the objects unequal.
		if (!StringSplitter.isEqual(id, bwc.id))
			return false;
		if (!StringSplitter.isEqual(name, bwc.name))
			return false;
		if (startDay != bwc.startDay)
			return false;
		if (startHour != bwc.startHour)
			return false;
		if (startMinute != bwc.startMinute)
			return false;
		if (endDay != bwc.endDay)
			return false;
		if (endHour != bwc.endHour)
			return false;
		if (endMinute != bwc.endMinute)
			return false;
		if (maxTransferRateInBps != bwc.maxTransferRateInBps)
			return false;

		return true;
	}

	public String toString() {

		return new StringBuffer("Bandwidth Control: ").append("ID = ").append(id)
			.append(", Name = ").append(name).append(", Start Day = ").append(startDay)
			.append(", Start Hour = ").append(startHour).append(", Start Minute = ").append(startMinute)
			.append(", End Day = ").append(endDay).append(", End Hour = ").append(endHour)
			.append(", End Minute = ").append(endMinute).append(", Max Transfer Rate (bit/s) = ")
			.append(maxTransferRateInBps).toString();
	}

	/**
	 * The new BandwidthControl gets a fresh time-based id, but copyTo overwrites it, so the copy
	 * keeps this object's id.
	 */
	public final BandwidthControl copy() { return copyTo(new BandwidthControl()); }

    public final BandwidthControl copyTo(BandwidthControl dest) {

		// A null destination falls back to a fresh copy instead of an error.
		if (dest == null)
			return copy();

		dest.setAllowMultiple(this.isAllowMultiple());
		dest.id = this.id;
		dest.name = this.name;
		dest.startDay = this.startDay;
		dest.startHour = this.startHour;
		dest.startMinute = this.startMinute;
		dest.endDay = this.endDay;
		dest.endHour = this.endHour;
		dest.endMinute = this.endMinute;
		dest.maxTransferRateInBps = this.maxTransferRateInBps;

		return dest;
	}

	public Object clone() { return copy(); }
}
