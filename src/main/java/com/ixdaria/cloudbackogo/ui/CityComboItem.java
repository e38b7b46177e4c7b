/*
 * An immutable row of the city list. Each item carries an id, a display name, a time zone code and
 * a redirector region, or it marks a group heading. Rdr maps a region to its string id and back:
 * getId gives the id and getRdr finds the enum.
 */
package com.ixdaria.cloudbackogo.ui;

/**
 * One row of the city list: a city with its time zone and redirector region, or (isGroup) the
 * heading of the cities that follow it.
 */
public class CityComboItem
{
    /**
     * Redirector region of a city, by the string id the redirector list uses.
     */
    public enum Rdr
    {
        /**
         * These string ids are what getRdrId hands out and what getRdr matches, so changing one
         * changes both directions.
         */
        EUROPE("1"),
        ASIA("2"),
        AMERICA("3");

        String sId;

        Rdr(String sId)
        {
            this.sId = sId;
        }

        public String getId()
        {
            return sId;
        }

        public static Rdr getRdr(String sId)
        {
            // Scans the three values in turn; an unknown or null id matches none and gives null.
            for (Rdr single : Rdr.values())
            {
                if (single.getId().equals(sId))
                {
                    return single;
                }
            }
            return null;
        }
    }

    public final int id;
    public final String name;
    public final boolean isGroup;
    public final String zone;
    public final Rdr rdr;

    public CityComboItem(int id, String name, boolean isGroup, String zone, Rdr rdr)
    {
        this.id = id;
        this.name = name;
        this.isGroup = isGroup;
        this.zone = zone;
        this.rdr = rdr;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /** The time zone id of the city ("" for a group heading). */
    public String getCode()
    {
        return zone;
    }

    /** The redirector region id, or null for a group heading. */
    public String getRdrId()
    {
        // rdr is checked for null, so items built without a region give null instead of throwing.
        return (rdr == null) ? null : rdr.getId();
    }

    @Override
    public String toString()
    {
        // Swing list renderers show toString, so the item displays as its name.
        return name;
    }
}
