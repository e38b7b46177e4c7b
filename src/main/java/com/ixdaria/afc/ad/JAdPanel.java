/*
 * Swing panel that hosts the banner area: a GIF label and a Flash player panel inside one image
 * panel. A BannerRotator thread swaps their content, and a click handler opens the current
 * banner's target. The rotator starts as the constructor's last step, and stop asks it to end.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.afc.jcom.JComFlashPlayer;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.ClientSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JAdPanel extends JPanel
{
	private BannerRotator rotator = new BannerRotator(this);
	
	protected JComFlashPlayer flashPlayer = new JComFlashPlayer();
	/**
	 * Written by the rotator, already trimmed, and read by openLink on a click.
	 */
	protected String target = "";
	
	protected Container container;
	
	private int width;
	
	private int height;
	
	BorderLayout thisBorderLayout = new BorderLayout();
	JPanel jImageAdPanel = new JPanel();
	BorderLayout jImageAdPanelBorderLayout = new BorderLayout();
	JPanel jSwfImageAdPanel = new JPanel();
	BorderLayout jSwfImageAdPanelBorderLayout = new BorderLayout();
	JLabel jGifImageAdLabel = new JLabel();
	
	public JAdPanel(Container container, int width, int height)
	{
		this.container = container;
		// The preferred size of the ad area comes from these fixed values.
		this.width = 830;
		this.height = 102;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Started only after jbInit, so every component the rotator touches already exists.
		rotator.start();
	}
	
	public final void stop()
	{
		rotator.requestStop();
	}
	
	private void jbInit() throws Exception
	{
		this.setLayout(thisBorderLayout);
		this.setOpaque(false);
		jImageAdPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		jImageAdPanel.setLayout(jImageAdPanelBorderLayout);
		jImageAdPanel.setOpaque(false);
		jImageAdPanel.setPreferredSize(new Dimension(width, height));
		this.add(jImageAdPanel, BorderLayout.PAGE_START);
		// Stays hidden until the rotator shows a GIF banner; the rotator also resets the hand
		// cursor for each banner.
		jGifImageAdLabel.setVisible(false);
		jImageAdPanel.add(jGifImageAdLabel,  BorderLayout.PAGE_START);
		jSwfImageAdPanel.setLayout(jSwfImageAdPanelBorderLayout);
		jSwfImageAdPanel.add(flashPlayer,  BorderLayout.CENTER);
		jImageAdPanel.add(jSwfImageAdPanel,  BorderLayout.CENTER);
		jImageAdPanel.addMouseListener(new JAdPanel_jImageAdPanel_mouseAdapter(this));
	}
	
	// opens the target of the banner currently shown
	static void openLink(JAdPanel jAdPanel)
	{
		// The value buy opens the purchase page, and only when the container is a JMainPanel; any
		// other target is treated as a link.
		if ("buy".equals(jAdPanel.target))
		{
			if (jAdPanel.container instanceof JMainPanel)
			{
				((JMainPanel) jAdPanel.container).openBuyPage();
			}
			return;
		}
		String sLink;
		if ((sLink = jAdPanel.target) != null && !"".equals(sLink))
		{
			if (!sLink.startsWith("http"))
			{
				// Targets without an http prefix are resolved as relative links together with the
				// client's URL parameter.
				sLink = ProjectInfo.getWebConstant().resolveUrl(sLink, ClientSettings.getUrlParameter());
			}
			try
			{
				// Only Windows and Mac OS open the link; on other platforms nothing happens.
				if (BackupOptions.IS_WINDOWS)
				{
					Runtime.getRuntime().exec(new StringBuffer("rundll32 url.dll,FileProtocolHandler ").append(sLink).toString());
				}
				else if (BackupOptions.IS_MAC)
				{
					Runtime.getRuntime().exec(new String[] {"/usr/bin/open", sLink});
				}
			}
			catch(Throwable t) {}
		}
	}
}
    class JAdPanel_jImageAdPanel_mouseAdapter extends java.awt.event.MouseAdapter
    {
        JAdPanel adaptee;

        JAdPanel_jImageAdPanel_mouseAdapter(JAdPanel adaptee)
        {
            this.adaptee = adaptee;
        }
        public void mouseClicked(MouseEvent e)
        {
            JAdPanel.openLink(adaptee);
        }
    }
