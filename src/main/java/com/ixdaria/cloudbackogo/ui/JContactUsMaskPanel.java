/*
 * Builds a see-through panel whose only content is a link label, pinned bottom-right by a
 * right-aligned FlowLayout row in the BorderLayout south. getContactUrl picks the URL, preferring
 * the system property over the message entry and turning empty strings into null. It runs once at
 * construction to decide visibility and again on every click.
 */
package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.alrero.ui.BrowserLauncher;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Transparent layer over the whole CBK Go window that carries the "Contact us" link in its
 * bottom-right corner; the rest of the layer lets the clicks through. The link opens the page in
 * the "CbkGo.ContactUs.url" system property, else the one under the message key
 * CBK_GO_CONTACT_US_URL; with neither the link is hidden.
 */
public class JContactUsMaskPanel extends JPanel
{
	private final JIxdariaTextLabel contactUsLabel;

	public JContactUsMaskPanel()
	{
		super(new BorderLayout());
		// Not opaque, so the window content underneath stays visible.
		setOpaque(false);

		contactUsLabel = new JIxdariaTextLabel(UiMessages.messages.getMessage("CONTACT_US"));
		contactUsLabel.setTextColor(new Color(0, 122, 204));
		contactUsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The empty border keeps the link 10 pixels above the bottom edge and 16 from the right
		// edge.
		contactUsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 16));
		contactUsLabel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// The URL is looked up at click time, so a property changed after construction is
				// used.
				BrowserLauncher.browse(getContactUrl());
			}
		});
		// Visibility is decided once, here; a URL that appears later does not reveal the label.
		contactUsLabel.setVisible(getContactUrl() != null);

		// Zero gaps leave the label's border as the only spacing.
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		south.setOpaque(false);
		south.add(contactUsLabel);
		add(south, BorderLayout.SOUTH);
	}

	static String getContactUrl()
	{
		String url = System.getProperty("CbkGo.ContactUs.url");
		if (url == null || url.isEmpty())
		{
			// hasMessage is checked first, so a missing key gives null without calling getMessage.
			url = UiMessages.messages.hasMessage("CBK_GO_CONTACT_US_URL") ? UiMessages.messages.getMessage("CBK_GO_CONTACT_US_URL") : null;
		}
		// Empty strings from either source count as no URL.
		return (url == null || url.isEmpty()) ? null : url;
	}
}
