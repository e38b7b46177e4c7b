/*
 * Holds one restore run's options; each getter returns what its setter stored, with no checks. The
 * destination starts null, the status starts as the empty string rather than null, and enabled
 * starts false.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * Options of one restore run: the destination the files come from, the status line of the
 * running step, and whether a restored SQL Server file is applied onto its database file.
 */
public class RestoreOptions
{
    private AbstractDestination destination;
    private String status = "";
    private boolean enabled = false;

    public AbstractDestination getDestination()
    {
        return destination;
    }

    public void setDestination(AbstractDestination destination)
    {
        this.destination = destination;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
