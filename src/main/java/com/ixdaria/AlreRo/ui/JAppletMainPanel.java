/*
 * Overrides only openBuyPage, to open the buy page through the applet context; everything else
 * comes from JMainPanel.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.alrero.ui.AppFrame;

import java.applet.AppletContext;
import java.net.URL;

/**
 * The main screen when the client runs inside a browser page: pages open through the page's
 * applet context.
 */
@SuppressWarnings("removal")
public class JAppletMainPanel extends JMainPanel
{
	private final AppletContext appletContext;

	public JAppletMainPanel(AppFrame frame, AppletContext appletContext)
	{
		super(frame);
		this.appletContext = appletContext;
	}

	@Override
	public boolean openBuyPage()
	{
		// With no applet context or no buy URL, JMainPanel's own way of opening the page is used.
		if (appletContext == null || getBuyUrl() == null)
		{
			return super.openBuyPage();
		}
		try
		{
			// "_blank" asks the browser to show the page in a new window.
			appletContext.showDocument(new URL(getBuyUrl()), "_blank");
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a malformed URL, is reported as false rather than thrown.
			return false;
		}
	}
}
