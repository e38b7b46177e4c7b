/*
 * Product-specific main window that plugs this package's JMainPanel and JLoginPanel into the base
 * frame. launch shows the login panel and reports any failure through the frame's message handler.
 * startNew skips login and shows the main view directly.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.alrero.ui.MainPanelContext;

public class JMainFrame extends com.ixdaria.AlreRo.ui.JMainFrame
{
	public static void launch()
	{
		JMainFrame f = new JMainFrame();

		try
		{
			f.showLoginPanel();
		}
		catch(Throwable t)
		{
			f.getMessageHandler().showMessage(0, t.getMessage());
		}
	}


	public static void startNew()
	{
		JMainFrame f = new JMainFrame();
		f.showMain();
	}

	protected JMainPanel createMainPanel(MainPanelContext af)
	{
		return new JMainPanel(this);
	}

	public JMainPanel getMainPanel()
	{
		return (JMainPanel)mainPanel;
	}

	@Override
	protected void showLoginPanel()
	{
		JLoginPanel t = new JLoginPanel(this);
		t.showPanel();
	}

	@Override
	public com.ixdaria.AlreRo.ui.JMainPanel currentMainPanel()
	{
		return getMainPanel();
	}

	@Override
	protected com.ixdaria.AlreRo.ui.JMainPanel buildMainPanel(MainPanelContext af)
	{
		return createMainPanel(af);
	}
}
