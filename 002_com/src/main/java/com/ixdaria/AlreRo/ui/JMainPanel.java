package com.ixdaria.AlreRo.ui;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.BrowserLauncher;
import com.ixdaria.alrero.ui.UiMessages;

import javax.swing.JPanel;

/**
 * Main screen of the desktop client, shown in the frame's main layer: the section buttons, the
 * account and the advertisement banner.
 */
public class JMainPanel extends JPanel
{
	protected final AppFrame frame;

	public JMainPanel(AppFrame frame)
	{
		super();
		this.frame = frame;
		setOpaque(false);
	}

	public AppFrame getFrame()
	{
		return frame;
	}

	/**
	 * The shop page where the full edition is bought: the system property "alrero.buy.url", else
	 * the text under the message key BUY_URL; null when neither is set.
	 */
	public String getBuyUrl()
	{
		String url = System.getProperty("alrero.buy.url");
		if ((url == null || url.isEmpty()) && UiMessages.messages.hasMessage("BUY_URL"))
		{
			url = UiMessages.messages.getMessage("BUY_URL");
		}
		return (url == null || url.isEmpty()) ? null : url;
	}

	/**
	 * Opens the shop page in the browser (a banner whose target is "buy" calls this).
	 *
	 * @return false when no shop page is set or no browser could be started
	 */
	public boolean openBuyPage()
	{
		return BrowserLauncher.browse(getBuyUrl());
	}
}
