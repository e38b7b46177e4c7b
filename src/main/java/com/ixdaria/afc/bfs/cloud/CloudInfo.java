/*
 * Holds a destination's display name and numeric id as a plain mutable pair that request tasks
 * hand along, with toString giving a one-line label for messages.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * The destination a backup request writes to, as the request tasks pass it along: its name
 * (shown in messages) and id.
 */
public class CloudInfo
{
    private String name;
    private long id;

    public CloudInfo()
    {
        // The no-argument form starts with an empty name and id 0, to be filled in through the
        // setters.
        this("", 0L);
    }

    public CloudInfo(String name, long id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public String toString()
    {
        // For name "Main" and id 7 this gives "[CloudInfo] Main (7)".
        return "[CloudInfo] " + name + " (" + id + ")";
    }
}
