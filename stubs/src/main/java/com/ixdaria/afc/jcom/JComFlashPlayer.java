/*
 * Stand-in for the Windows COM bridge that embeds the Flash player control in a Swing panel
 * (banner adverts). COM and Flash do not exist on this platform: isSupported() is false, the
 * player never starts, and the COM calls do nothing.
 */
package com.ixdaria.afc.jcom;

import java.awt.Canvas;

public class JComFlashPlayer extends Canvas
{
    private String url;

    public boolean isSupported()
    {
        return false;
    }

    public boolean isStartedOK()
    {
        return false;
    }

    public void initCOM()
    {
    }

    public void termCOM()
    {
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
