/*
 * Value type for one restore point, a date alone or a date with a backup time, equal by both
 * parts.
 */
package com.ixdaria.obc.core.rset.file;

/** A date ("yyyy-MM-dd" or "Current") of a restore listing, and with a time ("HH-mm-ss") one backup of it. */
public final class RestoreDate
{
    private final String date;
    private final String time;

    public RestoreDate(String date)
    {
        // A date alone gets time "", which toString and equals treat as no time.
        this(date, "");
    }

    public RestoreDate(String date, String time)
    {
        this.date = date;
        this.time = time;
    }

    public final String getDate()
    {
        return date;
    }

    public final String getTime()
    {
        return time;
    }

    public boolean equals(Object o)
    {
        // Both parts must be non-null, since equals and hashCode call methods on them.
        return o instanceof RestoreDate && date.equals(((RestoreDate) o).date) && time.equals(((RestoreDate) o).time);
    }

    public int hashCode()
    {
        return date.hashCode() * 31 + time.hashCode();
    }

    public String toString()
    {
        // With a time, the two parts are joined by one space.
        return time.length() == 0 ? date : date + " " + time;
    }
}
