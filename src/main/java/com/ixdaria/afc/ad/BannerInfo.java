/*
 * Holds one banner entry from the banner list: the image name, how long it stays on screen in
 * seconds as text, the click target, and an optional date window in epoch milliseconds. The list
 * parser fills it and the rotator reads it.
 */
package com.ixdaria.afc.ad;

final class BannerInfo
{
    private String name;
    private String displayTime = "10";
    private String target;
    private long from, to;

    BannerInfo(BannerListParser parser)
    {
        name = target = "";
        // -1 leaves that side of the date window open.
        from = to = -1;
    }

    public final String getTarget()
    {
        return target;
    }

    protected final void setTarget(String target)
    {
        this.target = target;
    }

    public final String getName()
    {
        return name;
    }

    protected final void setName(String name)
    {
        this.name = name;
    }

    public final String getDisplayTime()
    {
        return displayTime;
    }

    protected final void setDisplayTime(String displayTime)
    {
        this.displayTime = displayTime;
    }

    public final long getFrom()
    {
        return from;
    }

    protected final void setFrom(long from)
    {
        this.from = from;
    }

    public final long getTo()
    {
        return to;
    }

    protected final void setTo(long to)
    {
        this.to = to;
    }
}
