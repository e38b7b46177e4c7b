/*
 * IOException thrown by doPost for a 302 response, carrying its Location.
 */
package com.alrero.backupcmd;

import java.io.IOException;

public final class RedirectException extends IOException
{
    public RedirectException(String sCurrentIpIn)
    {
        super("Redirect to " + sCurrentIpIn);
    }
}
