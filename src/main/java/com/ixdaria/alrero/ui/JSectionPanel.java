/*
 * Base of the main screen's sections: a subclass puts its widgets in jContentPanel and overrides
 * open to load its data. showSection runs open on a new thread, shows the JRunningPanel meanwhile
 * and, on success, asks the event thread to put the panel in the frame's wizard layer. The Back
 * button and closeSection remove it again. The overlay is hidden after both success and failure.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.uicomponent.JMessagePanel;
import com.ixdaria.alrero.uicomponent.JRunningPanel;
import com.ixdaria.alrero.uicomponent.JSectionTitleLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A section of the main screen (backup, restore, backup sets, report, settings, utilities,
 * profile, about), shown over the main screen in the frame's wizard layer: a title in the section
 * colour, the section's content and a Back button that returns to the main screen.
 * showSection() first runs open() - where a section loads what it shows - behind the "please
 * wait" overlay; when open() fails the error is shown and the section stays closed.
 */
public class JSectionPanel extends JPanel
{
	protected final AppFrame owner;
	protected final JRunningPanel runningPanel;
	protected final JSectionTitleLabel titleLabel;
	protected final JPanel jContentPanel;
	protected final JIxdariaButton backButton;
	protected Color sectionColor;

	public JSectionPanel(AppFrame owner, String titleKey, Color sectionColor)
	{
		super(new BorderLayout());
		this.owner = owner;
		this.sectionColor = sectionColor;
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(0, 40, 20, 40));
		// clicks must not reach the main screen below
		addMouseListener(new MouseAdapter()
		{
		});
		runningPanel = new JRunningPanel(owner);
		// Title and Back texts are looked up only here, when the panel is built.
		titleLabel = new JSectionTitleLabel(UiMessages.messages.getMessage(titleKey));
		titleLabel.setTextColor(sectionColor);
		jContentPanel = new JPanel(new BorderLayout());
		jContentPanel.setOpaque(false);
		backButton = new JIxdariaButton(UiMessages.messages.getMessage("BACK"))
		{
			@Override
			protected void onButtonClick(MouseEvent evt)
			{
				// Back removes the panel from the frame, which uncovers the main screen again.
				closeSection();
			}
		};
		backButton.setButtonColor(sectionColor);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 10));
		south.setOpaque(false);
		south.add(backButton);
		add(titleLabel, BorderLayout.NORTH);
		add(jContentPanel, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * Loads what the section shows; runs off the event thread before the section appears.
	 */
	protected void open() throws Exception
	{
	}

	/**
	 * Opens the section in the background and shows it when open() succeeded.
	 */
	public void showSection()
	{
		// A new thread for each call, named after the subclass, e.g.
		// "[JAboutPanel$JAboutBasePanel] open", so a thread dump shows which section is loading.
		Thread t = new Thread("[" + getClass().getSimpleName() + "] open")
		{
			@Override
			public void run()
			{
				runningPanel.showRunning(UiMessages.messages.getMessage("PLEASE_WAIT_MSG"));
				try
				{
					open();
					// Swing components are changed on the event thread, so showing the panel is
					// queued there; it is queued only after open returned normally.
					SwingUtilities.invokeLater(() -> owner.showInLayer(JSectionPanel.this, AppFrame.WIZARD_LAYER));
				}
				catch (Throwable e)
				{
					// Throwable is caught, so even an Error from open hides the overlay and is
					// reported instead of ending the thread silently.
					runningPanel.hideRunning();
					JMessagePanel msg = new JMessagePanel(owner);
					msg.setSectionColor(sectionColor);
					// The exception's message is preferred; when it is null, toString is shown
					// instead. On this path the panel is never added to the frame.
					msg.display(JOptionPane.ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString(), true);
					return;
				}
				// Reached only after success; the failure path has already hidden the overlay and
				// returned.
				runningPanel.hideRunning();
			}
		};
		t.start();
	}

	/**
	 * Back to the main screen.
	 */
	public void closeSection()
	{
		owner.removeFromLayer(this);
	}

	public boolean isSectionShown()
	{
		// True while the panel is a child of the frame's layered pane, whatever layer it is in.
		return owner.isInLayer(this);
	}
}
