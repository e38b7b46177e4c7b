/*
 * A panel laid over the frame's layer: a read-only JEditorPane in a scroll pane, with a
 * right-aligned Close button below. showPage loads a URL into the pane. reset clears it. Close
 * takes the panel off the frame's layer.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A help page (HTML from the client's /help resources) shown over the window, with a Close button.
 */
public class JHelpPanel extends JPanel
{
	private final AppFrame frame;
	private final JEditorPane page = new JEditorPane();

	public JHelpPanel(AppFrame frame)
	{
		super(new BorderLayout());
		this.frame = frame;
		page.setEditable(false);
		add(new JScrollPane(page), BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(new JIxdariaButton(UiMessages.messages.getMessage("CLOSE"))
		{
			@Override
			protected void onButtonClick(MouseEvent evt)
			{
				// Removes only this panel from the frame's layer; the same instance can be added
				// and shown again later.
				JHelpPanel.this.frame.removeFromLayer(JHelpPanel.this);
			}
		});
		add(south, BorderLayout.SOUTH);
	}

	/** Clears the page shown before. */
	public void reset()
	{
		page.setText("");
	}

	public void showPage(String url) throws IOException
	{
		// JEditorPane.setPage throws IOException when the URL cannot be loaded, and the caller has
		// to handle it.
		page.setPage(url);
	}
}
