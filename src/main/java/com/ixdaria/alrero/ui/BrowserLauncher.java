/*
 * Hands a web address to the desktop's default browser through java.awt.Desktop and reports
 * whether it was handed over.
 */
package com.ixdaria.alrero.ui;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the user's browser.
 */
public final class BrowserLauncher
{
    private BrowserLauncher()
    {
    }

    /**
     * @return false when the address is empty or no browser can be started here
     */
    public static boolean browse(String url)
    {
        // An address of only whitespace counts as empty; the trimmed address is what gets parsed.
        if (url == null || url.trim().isEmpty())
        {
            return false;
        }
        try
        {
            // On a headless system, or a desktop without a browse action, nothing opens and false
            // is returned without an error.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                Desktop.getDesktop().browse(new URI(url.trim()));
                return true;
            }
        }
        catch (Exception e)
        {
            // A malformed address or a failed launch is printed to standard error and gives false;
            // no exception leaves the method.
            System.err.println("[BrowserLauncher.browse] " + url + ": " + e.getMessage());
        }
        return false;
    }
}
