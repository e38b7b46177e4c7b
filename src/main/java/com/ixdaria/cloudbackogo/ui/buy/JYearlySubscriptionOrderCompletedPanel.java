/*
 * Builds the last step of a yearly subscription purchase, which shows either a success or a
 * failure result for one BuyOption. The constructor rejects a null order. Then populate runs four
 * steps in a fixed order: buildComponents creates every field with placeholder content,
 * hideStatusPanels hides both result panels, applyColor tints the labels, and fillResult fills and
 * reveals exactly one panel. The success branch runs when the order's isDisabled() returns true,
 * and the failure branch runs otherwise. The order's tooltip holds the charged amount on success
 * and the error detail on failure.
 */
package com.ixdaria.cloudbackogo.ui.buy;

import com.ixdaria.afc.ui.UiFonts;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.uicomponent.WizardHost;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JFixedWidthPanel;
import com.ixdaria.alrero.uicomponent.JSectionTitleLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JYearlySubscriptionOrderCompletedPanel extends JPanel implements WizardHost {
	/**
	 * Loaded once per class from the classpath and shared by every instance in the success branch.
	 */
	private static final Icon IMG_ICON = new ImageIcon(Toolkit.getDefaultToolkit().getImage(JYearlySubscriptionOrderCompletedPanel.class.getResource("/images/cbkGo_orderCompleted.png")));

	private JIxdariaScrollPane       scrollPane;
	private JIxdariaScrollablePanel  scrollablePanel;
	private JFixedWidthPanel       fixedWidthPanel;

	private JPanel           jFailedPanel;
	private JIxdariaTextParagraph failedMessage;

	private JLabel           jImageLabel;
	private JPanel           jSuccessPanel;
	private JIxdariaTextParagraph     successMessage;
	private JIxdariaTextLabel        thankYouLabel;

	private JSectionTitleLabel titleLabel;

	/**
	 * A null order is rejected before any component is created, so no half-built panel is
	 * produced.
	 */
	protected JYearlySubscriptionOrderCompletedPanel(Color titleColor, BuyOption order) {
		if(order == null) {
			throw new RuntimeException("[JYearlySubscriptionOrderCompletedPanel] Payment result is NULL. ");
		}

		populate(titleColor, order);
	}

	/**
	 * buildComponents must run first because each later step uses the fields it creates.
	 */
	private void populate(Color titleColor, BuyOption order) {
		buildComponents();

		hideStatusPanels();

		applyColor(titleColor);

		fillResult(order, titleColor);
	}

	/**
	 * Both panels are hidden first so that the one fillResult does not choose stays invisible.
	 */
	private void hideStatusPanels() {
		jSuccessPanel.setVisible(false);
		jFailedPanel.setVisible(false);
	}

	/**
	 * These attributes center every paragraph of the message documents in both branches.
	 */
	private void fillResult(BuyOption order, Color titleColor) {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);

		if(order.isDisabled()) {
			jImageLabel.setIcon(IMG_ICON);

			titleLabel.setText(UiMessages.messages.getMessage("CBK_GO_ORDER_COMPLETED_TITLE"));

			String orderAmount = order.getTooltip();
			// A null or empty amount hides the charged-amount paragraph instead of showing an
			// empty value.
			if(orderAmount != null && !"".equals(orderAmount)) {
				String orderCompletedMessage = UiMessages.messages.getMessage("CBK_GO_ORDER_COMPLETED_MSG");
				String placeHolder = "{0}";

				// The message is split around its first {0}. For example, 'We have charged {0} to
				// you.' yields 'We have charged ', then the styled amount, then ' to you.',
				// skipping the three placeholder characters.
				int amountIndex = orderCompletedMessage.indexOf(placeHolder);

				// Clears the placeholder text set in buildComponents so that the inserts start
				// from an empty document.
				successMessage.setText("");

				StyledDocument doc = successMessage.getStyledDocument();
				// Centering is set on the empty document's single paragraph, and the appended text
				// joins that paragraph.
				doc.setParagraphAttributes(0, doc.getLength(), attributes, false);
				Style style = successMessage.addStyle("successMsg", null);

				try {
					// Every insert appends at the current end offset, so the three pieces keep
					// their order.
					doc.insertString(doc.getLength(), orderCompletedMessage.substring(0, amountIndex), null);

					// Only the amount run gets color and bold. A null title color leaves it in the
					// default foreground.
					if(titleColor != null) {
						StyleConstants.setForeground(style, titleColor);
					}
					StyleConstants.setBold(style, true);
					doc.insertString(doc.getLength(), UiMessages.messages.getMessage("CBK_GO_DOLLAR_SIGN_AMOUNT", orderAmount), style);

					doc.insertString(doc.getLength(), orderCompletedMessage.substring(amountIndex + placeHolder.length()), null);
				} catch(BadLocationException e) {
				}

				successMessage.setVisible(true);
			} else {
				successMessage.setVisible(false);
			}

			thankYouLabel.setText(UiMessages.messages.getMessage("CBK_GO_THANK_YOU_MSG"));
			thankYouLabel.setFont(UiFonts.FONT_24);

			// Adding the label here moves it out of jSuccessPanel's south slot into the outer
			// panel's south slot, because a Swing component has only one parent.
			fixedWidthPanel.add(thankYouLabel, BorderLayout.SOUTH);

			jSuccessPanel.setVisible(true);
		} else {
			// This branch leaves the title at the default text set in buildComponents.
			String error = UiMessages.messages.getMessage("CBK_GO_ORDER_ERROR");
			String errorTooltip = order.getTooltip();
			// A missing tooltip is shown as ' - ', so the detail line is never blank.
			errorTooltip = (errorTooltip == null || "".equals(errorTooltip)) ? " - " : errorTooltip;

			// The error line is followed by the details, formatted with the order's title,
			// description and the tooltip on its own line.
			String failedMessageStr = error + "\n" + UiMessages.messages.getMessage("CBK_GO_ORDER_ERROR_DETAILS", order.getTitle(), order.getDescription(), "\n" + errorTooltip);
			failedMessage.setText(failedMessageStr);

			// Moves the failure panel from the center slot of the outer panel to its south slot.
			fixedWidthPanel.add(jFailedPanel, BorderLayout.SOUTH);

			StyledDocument doc = failedMessage.getStyledDocument();
			// Centering is applied after setText so that it covers every line of the composed
			// message.
			doc.setParagraphAttributes(0, doc.getLength(), attributes, false);

			jFailedPanel.setVisible(true);
		}
	}

	private void applyColor(Color titleColor) {
		// A null color leaves both labels with their default colors.
		if(titleColor == null) return;

		titleLabel.setTextColor(titleColor);

		thankYouLabel.setTextColor(titleColor);
	}

	/**
	 * Creates and nests every component with placeholder texts and icons that fillResult replaces.
	 * The success panel goes in the north slot of fixedWidthPanel and the failure panel in its
	 * center slot.
	 */
	private void buildComponents() {
		titleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		jSuccessPanel = new JPanel();
		jImageLabel = new JLabel();
		successMessage = new JIxdariaTextParagraph();
		thankYouLabel = new JIxdariaTextLabel();
		jFailedPanel = new JPanel();
		failedMessage = new JIxdariaTextParagraph();

		setOpaque(false);
		setLayout(new BorderLayout());

		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		titleLabel.setText("Order Completed");
		add(titleLabel, BorderLayout.NORTH);

		// Horizontal scrolling is turned off, so only vertical scrolling is offered.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(scrollablePanel);

		scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		scrollablePanel.setLayout(new GridBagLayout());

		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		fixedWidthPanel.setLayout(new BorderLayout(0, 10));

		jSuccessPanel.setOpaque(false);
		jSuccessPanel.setLayout(new BorderLayout());

		jImageLabel.setHorizontalAlignment(JLabel.CENTER);
		jImageLabel.setIcon(new ImageIcon(getClass().getResource("/images/cbkGo_orderCompleted.png"))); // NOI18N
		jSuccessPanel.add(jImageLabel, BorderLayout.NORTH);

		successMessage.setText("We have successfully charged ");
		jSuccessPanel.add(successMessage, BorderLayout.CENTER);

		thankYouLabel.setHorizontalAlignment(JLabel.CENTER);
		thankYouLabel.setText("Thank you.");
		thankYouLabel.setFont(new Font("Dialog", 1, 24)); // NOI18N
		jSuccessPanel.add(thankYouLabel, BorderLayout.SOUTH);

		fixedWidthPanel.add(jSuccessPanel, BorderLayout.NORTH);

		jFailedPanel.setOpaque(false);
		jFailedPanel.setLayout(new BorderLayout());

		failedMessage.setText("Failed to get payment status (invoice=123), please check the invoice status in Profile General section.");
		jFailedPanel.add(failedMessage, BorderLayout.PAGE_END);

		fixedWidthPanel.add(jFailedPanel, BorderLayout.CENTER);

		// Weights of 1 with no fill keep fixedWidthPanel at its own size and center it in the
		// scrollable area.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		scrollablePanel.add(fixedWidthPanel, constraints);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, BorderLayout.CENTER);
	}
}
