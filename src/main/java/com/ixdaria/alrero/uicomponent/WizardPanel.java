/*
 * Rebuilds the footer of JWizardBasePanel: the button row moves to the right side of a new footer,
 * and the Refresh button moves to a navigation bar on the left. open shows the wizard in the
 * frame's wizard layer and quit takes it out. Back and Cancel are routed into onPrevious and
 * close, which subclasses override. The default backup set listener just lays the wizard out
 * again.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A wizard over the main screen (the frame's wizard layer): the pop-up page (JWizardBasePanel)
 * whose step pages go in the content, with a footer of the navigation bar (Refresh) and the
 * Back, Close and Next buttons. Back calls onPrevious, Next onNext, Close close(); open() shows
 * the wizard and quit() takes it away.
 */
public class WizardPanel extends JWizardBasePanel
{
	/** Told when a step changed the backup set the wizard edits. */
	public interface BackupSetChangeListener
	{
		void backupSetChanged(BackupSet set);
	}

	protected final AppFrame appFrame;
	protected final JPanel footerPanel = new JPanel(new BorderLayout());
	protected final JPanel navigationBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
	/**
	 * Field initializers run after the JWizardBasePanel constructor, so these names alias buttons
	 * that already exist: previous is Back, next is the confirm button, close is Cancel.
	 */
	protected final JIxdariaButton previousButton = backButton;
	protected final JIxdariaButton nextButton = confirmButton;
	protected final JIxdariaButton closeButton = cancelButton;
	protected Color panelBackground = Color.WHITE;
	/** The component verifications show their messages over. */
	protected final Component verifyOwner = this;
	protected BackupSetChangeListener backupSetListener = set -> refresh();

	public WizardPanel(AppFrame context)
	{
		super(context);
		appFrame = context;
		// The row was in SOUTH; it is taken out and re-added inside footerPanel, which then takes
		// SOUTH.
		remove(jButtonPanel);
		jButtonPanel.remove(refreshButton);
		navigationBar.setOpaque(false);
		navigationBar.add(refreshButton);
		footerPanel.setOpaque(false);
		footerPanel.add(navigationBar, BorderLayout.WEST);
		footerPanel.add(jButtonPanel, BorderLayout.EAST);
		add(footerPanel, BorderLayout.SOUTH);
	}

	public Color getThemeColor()
	{
		return sectionColor;
	}

	protected void setContent(JPanel panel)
	{
		setContentPanel(panel);
	}

	public void refresh()
	{
		Runnable r = () -> {
			revalidate();
			repaint();
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Shows the wizard over the main screen. */
	public void open()
	{
		// Runs at once on the event thread and is queued otherwise, like refresh.
		Runnable r = () -> appFrame.showInLayer(this, AppFrame.WIZARD_LAYER);
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public boolean isOpen()
	{
		return appFrame.isInLayer(this);
	}

	/** Close pressed. */
	protected void close()
	{
		quit();
	}

	/** Takes the wizard away. */
	protected void quit()
	{
		// hidePopup asks the frame to remove this panel from the layer that open put it in.
		hidePopup();
	}

	protected void onPrevious()
	{
	}

	/**
	 * Final, so subclasses handle Back in onPrevious and Cancel in close.
	 */
	@Override
	protected final void onBack()
	{
		onPrevious();
	}

	@Override
	protected final void onCancel()
	{
		close();
	}
}
