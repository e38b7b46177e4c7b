/*
 * Wraps a TimeZone with the list number it was given, and exposes its ID, its US-English short
 * name and a label built from the raw offset.
 */
package com.ixdaria.afc.util;

import java.util.Locale;
import java.util.TimeZone;

/** A time zone as the web console lists it: a number, a label, the Java ID and the abbreviation. */
public class TimeZoneInfo
{
    private final int id;
    private final TimeZone zone;

    public TimeZoneInfo(int id, TimeZone zone)
    {
        this.id = id;
        this.zone = zone;
    }

    public int getId() { return id; }

    public String getJavaTimeZoneId() { return zone.getID(); }

    public String getAbbreviation() { return zone.getDisplayName(false, TimeZone.SHORT, Locale.US); }

    /** "(GMT+08:00) Asia/Hong_Kong". */
    public String getLabel()
    {
        // Uses the raw offset, ignoring daylight saving: -12600000 ms gives -210 minutes, shown as
        // (GMT-03:30).
        int m = zone.getRawOffset() / 60000;
        return String.format(Locale.US, "(GMT%s%02d:%02d) %s", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60, zone.getID());
    }
}
