/*
 * Renames the inherited OK, Cancel and option buttons, and rebuilds the south part of the box
 * panel so that a status line sits above the buttons. addMessage only stores the type, text and
 * mask. showDialog clears the controller, calls display with those values and returns the
 * controller's option, so without a new addMessage the previous message is shown again (at first,
 * an empty question). The confirm and cancel handlers record the answer in the controller before
 * the base class handles the click.
 */
package com.ixdaria.alrero.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obx.ui.BasicConfirmController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A question over the frame: addMessage sets it, showDialog shows it and returns the answer
 * (YES for OK, NO for Cancel, UNKNOWN when it could not be shown). Beside OK (primary) and Cancel
 * (secondary) it has a hidden action button, which acts as Cancel, and a status line under the
 * message for what a confirmed action reports while the dialog stays open.
 */
public class ConfirmDialog extends JBasicConfirmPanel
{
	protected final AppFrame owner;

	protected Color themeColor;

	protected final JIxdariaButton primaryButton;

	protected final JIxdariaButton secondaryButton;

	protected final JIxdariaButton actionButton;

	protected final JPanel statusPanel;

	protected final JLabel statusLabel;

	/**
	 * Holds the answer that showDialog returns; reset before each showing.
	 */
	private final BasicConfirmController controller = new BasicConfirmController();

	private int messageType = JOptionPane.QUESTION_MESSAGE;

	private String message = "";

	/**
	 * Passed to display together with the message; true until addMessage sets it.
	 */
	private boolean mask = true;

	public ConfirmDialog(AppFrame owner)
	{
		super(owner);
		this.owner = owner;
		// Starts as the base's section colour; setColor later changes the base's colour but not
		// this field.
		themeColor = getSectionColor();
		primaryButton = okButton;
		secondaryButton = cancelButton;
		actionButton = optionButton;
		// The action button joins the navigation panel before that panel is moved, so it stays
		// with the other buttons.
		jNavigationButtonPanel.add(actionButton);

		statusLabel = new JLabel();
		statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		statusPanel.setOpaque(false);
		statusPanel.add(statusLabel);
		JPanel south = new JPanel(new BorderLayout(0, 10));
		south.setOpaque(false);
		// The navigation panel is moved from the box into a new south panel, 10 pixels beneath the
		// status line.
		jBoxPanel.remove(jNavigationButtonPanel);
		south.add(statusPanel, BorderLayout.NORTH);
		south.add(jNavigationButtonPanel, BorderLayout.SOUTH);
		jBoxPanel.add(south, BorderLayout.SOUTH);
	}

	/** A question asked from the given component of the frame. */
	public ConfirmDialog(java.awt.Component parent, AppFrame owner)
	{
		this(owner);
		setParentComponent(parent);
	}

	/** Shows the question and returns when it is answered (isConfirmed tells the answer). */
	public void ask(int type, String message, boolean mask)
	{
		addMessage(type, message, mask);
		showDialog();
	}

	public void setColor(Color color)
	{
		setSectionColor(color);
	}

	public void setCancelVisible(boolean visible)
	{
		cancelButton.setVisible(visible);
	}

	/** The icon of the status line: a JOptionPane message type (0 error, 1 information, 2 warning). */
	public void setMessageType(int type)
	{
		// Sets only the status line's icon; the stored messageType that showDialog uses is
		// unchanged.
		statusLabel.setIcon(iconOf(type));
	}

	public void addMessage(int type, String message, boolean mask)
	{
		this.messageType = type;
		this.message = message;
		this.mask = mask;
	}

	public BasicConfirmController.OPTION showDialog()
	{
		// Clears the answer of an earlier showing, so each call reports its own.
		controller.reset();
		display(messageType, message, mask);
		return controller.getOption();
	}

	@Override
	protected void onConfirm()
	{
		controller.confirm();
		// The answer is recorded before the base handles the confirm, so it is already in place
		// whatever the base does next.
		super.onConfirm();
	}

	@Override
	protected void onCancel()
	{
		controller.cancel();
		super.onCancel();
	}

	/** The action button acts as Cancel. */
	@Override
	protected void onOptionSelected()
	{
		// Records a cancel in the controller, so showDialog reports NO after the action button is
		// clicked.
		onCancel();
	}
}
