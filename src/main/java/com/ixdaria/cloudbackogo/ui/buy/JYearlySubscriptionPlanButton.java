/*
 * Renders one yearly plan as a selectable card inside a plan selection list. The constructor
 * builds a fixed 234x256 layout with a header, feature rows and a price block, then replaces the
 * fonts. load later fills the card from a YearlyPlan: it picks one of four background images by
 * discount and selection state, and it switches the text colors and the checkbox icon.
 * paintComponent draws that background at the offset load computed, so the card shows only
 * placeholders and no background until load runs.
 */
package com.ixdaria.cloudbackogo.ui.buy;

import com.ixdaria.afc.ui.UiFonts;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.cloudbackogo.uicomponent.AbstractListItem;
import com.ixdaria.cloudbackogo.uicomponent.JPlanSelectionList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JYearlySubscriptionPlanButton extends JPlanSelectionList.ButtonPanel {
	/**
	 * There are four backgrounds, plain or discounted, each with an unselected and a selected
	 * version. load picks one of them.
	 */
	private static final ImageIcon YEAR_PLAN_IMG = new ImageIcon(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_yearPlan_unselected.png"));
	private static final ImageIcon YEAR_PLAN_SELECTED_IMG = new ImageIcon(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_yearPlan_selected.png"));
	private static final ImageIcon DISCOUNTED_YEAR_PLAN_IMG = new ImageIcon(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_yearPlanWithDiscount_unselected.png"));
	private static final ImageIcon DISCOUNTED_YEAR_PLAN_SELECTED_IMG = new ImageIcon(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_yearPlanWithDiscount_selected.png"));
	private static final Icon CHECKBOX_ICON = new ImageIcon(Toolkit.getDefaultToolkit().getImage(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_planBox_unchecked.png")));
	private static final Icon CHECKBOX_SELECTED_ICON = new ImageIcon(Toolkit.getDefaultToolkit().getImage(JYearlySubscriptionPlanButton.class.getResource("/images/cbkGo_planBox_checked.png")));

	/**
	 * Text color used when the card is unselected. A selected card uses white instead.
	 */
	private Color sectionColor;
	/**
	 * Holds an empty ImageIcon until load assigns one of the four backgrounds.
	 */
	private ImageIcon backgroundImageIcon;
	/**
	 * Drawing origin of the background, set by load according to selection state.
	 */
	private int imageX;
	private int imageY;

	private JPanel         jButtonPanel;
	private JIxdariaTextLabel      driveValue;
	private JIxdariaTextParagraph     driveText;
	private JPanel         jCBKGoDrivePanel;
	private JLabel         jCheckBoxLabel;
	private JPanel         jDescriptionPanel;
	private JPanel         jDescriptionUpperPanel;
	private JIxdariaTextLabel      discountLabel;
	private JIxdariaTextLabel      dollarSign;
	private JPanel         jHeaderPanel;
	private JIxdariaTextLabel      m365Count;
	private JPanel         jM365Panel;
	private JIxdariaTextParagraph     m365Text;
	private JIxdariaTextLabel        priceLabel;
	private JPanel         jPricePanel;
	private JIxdariaTextLabel      storageCount;
	private JPanel         jStoragePanel;
	private JIxdariaTextParagraph     storageText;
	private JIxdariaTextLabel      planTitle;

	/**
	 * buildComponents must run first because the font calls below target the labels it creates.
	 * These fonts override the Dialog fonts set there.
	 */
	public JYearlySubscriptionPlanButton(Color titleColor) {
		buildComponents();

		this.sectionColor = titleColor;

		backgroundImageIcon = new ImageIcon();

		planTitle.setFont(UiFonts.OPEN_SANS_SEMIBOLD_FONT.deriveFont(30f));

		storageCount.setFont(UiFonts.FONT_14);
		storageText.setFont(UiFonts.FONT_14);

		m365Count.setFont(UiFonts.FONT_14);
		m365Text.setFont(UiFonts.FONT_14);

		driveValue.setFont(UiFonts.FONT_14);
		driveText.setFont(UiFonts.FONT_14);

		dollarSign.setFont(UiFonts.OPEN_SANS_SEMIBOLD_FONT.deriveFont(24f));

		priceLabel.setFont(UiFonts.OPEN_SANS_SEMIBOLD_FONT.deriveFont(48f));

		discountLabel.setFont(UiFonts.OPEN_SANS_SEMIBOLD_FONT.deriveFont(26f));
	}

	@Override
	public void load(AbstractListItem toLoad) {
		// Only YearlyPlan items can be shown. Any other type, and null, fails this instanceof
		// check.
		if(!(toLoad instanceof YearlyPlan)) {
			throw new RuntimeException("[JYearlySubscriptionPlanButton.load] JYearlySubscriptionSelectionPanel.Plan is required. ");
		}

		YearlyPlan plan = (YearlyPlan)toLoad;

		boolean isSelected = toLoad.isSelected();

		// The drive row appears only for recommended plans, and its text is looked up only in that
		// case.
		driveValue.setVisible(plan.isRecommended());
		driveText.setVisible(driveValue.isVisible());
		if(driveText.isVisible()) {
			driveText.setText(UiMessages.messages.getMessage("CBK_GO_DRIVE"));
		}

		// The M365 row appears only when the account count is above zero, and that count is passed
		// into the option message.
		m365Count.setVisible(plan.getM365AccountNum() > 0);
		m365Text.setVisible(m365Count.isVisible());
		if(m365Text.isVisible()) {
			m365Text.setText(UiMessages.messages.getMessage("CBK_GO_M365_ACCOUNT_OPT", plan.getM365AccountNum()));
		}

		planTitle.setText(plan.getPlanTitle());

		dollarSign.setVisible(true);
		// The dollar-sign message is formatted with an empty amount, so this label holds only the
		// currency part while priceLabel holds the number.
		dollarSign.setText(UiMessages.messages.getMessage("CBK_GO_DOLLAR_SIGN_AMOUNT", ""));

		priceLabel.setText(YearlyPlan.formatWithCommas(plan.getPrice()));

		String discountLabelStr = plan.getDiscountLabel();
		// A non-empty discount label selects the discounted backgrounds. Otherwise the plain
		// backgrounds are used and the label is set to a single space rather than cleared.
		if(discountLabelStr != null && !"".equals(discountLabelStr)) {
			backgroundImageIcon = (isSelected)? DISCOUNTED_YEAR_PLAN_SELECTED_IMG : DISCOUNTED_YEAR_PLAN_IMG;
			discountLabel.setText(discountLabelStr);
		} else {
			backgroundImageIcon = (isSelected)? YEAR_PLAN_SELECTED_IMG : YEAR_PLAN_IMG;
			discountLabel.setText(" ");
		}

		// A selected background is drawn from the card's top-left corner. An unselected one is
		// drawn from jButtonPanel's current position, which comes from the last layout. If the
		// card is laid out at 234x256, the GridBag centers the 220x242 panel at x = 5 + (224 -
		// 220) / 2 = 7 and y = (256 - 242) / 2 = 7. Before any layout, the position is 0, 0.
		imageX = (isSelected) ? 0 : jButtonPanel.getX();
		imageY = (isSelected) ? 0 : jButtonPanel.getY();

		// The storage text is the formatted size followed directly by the short gigabyte unit.
		storageText.setText(YearlyPlan.formatWithCommas(plan.getStorageGb()) + UiMessages.messages.getMessage("UNIT_GIGABYTE_SHORT_FORM"));

		// change font color of components
		Color textColor = (isSelected ? Color.WHITE : sectionColor);
		driveValue.setTextColor(textColor);
		driveText.setForeground(textColor);
		dollarSign.setTextColor(textColor);
		m365Count.setTextColor(textColor);
		m365Text.setForeground(textColor);
		priceLabel.setTextColor(textColor);
		storageCount.setTextColor(textColor);
		storageText.setForeground(textColor);
		planTitle.setTextColor(textColor);

		// The discount label stays white in both states because it sits on the discount
		// background.
		discountLabel.setTextColor(Color.WHITE);

		// change icon of label
		jCheckBoxLabel.setIcon((isSelected) ? CHECKBOX_SELECTED_ICON : CHECKBOX_ICON);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The background is drawn first so that whatever the superclass paints, and the child
		// components, appear over it. The null observer means no repaint is requested while the
		// image loads.
		g.drawImage(backgroundImageIcon.getImage(), imageX, imageY, null);
		super.paintComponent(g);
	}

	/**
	 * Creates the card tree: a header with title and checkbox, description rows for storage, M365
	 * and drive, and a price block. The texts here are placeholders that load replaces.
	 */
	private void buildComponents() {
		jButtonPanel = new JPanel();
		jHeaderPanel = new JPanel();
		planTitle = new JIxdariaTextLabel();
		jCheckBoxLabel = new JLabel();
		jDescriptionPanel = new JPanel();
		jDescriptionUpperPanel = new JPanel();
		jStoragePanel = new JPanel();
		storageCount = new JIxdariaTextLabel();
		// The three description paragraphs report a maximum width of 175 pixels and an effectively
		// unbounded height.
		storageText = new JIxdariaTextParagraph() {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(175, Short.MAX_VALUE);
			}
		};
		jM365Panel = new JPanel();
		m365Count = new JIxdariaTextLabel();
		m365Text = new JIxdariaTextParagraph() {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(175, Short.MAX_VALUE);
			}
		};
		jCBKGoDrivePanel = new JPanel();
		driveValue = new JIxdariaTextLabel();
		driveText = new JIxdariaTextParagraph() {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(175, Short.MAX_VALUE);
			}
		};
		jPricePanel = new JPanel();
		dollarSign = new JIxdariaTextLabel();
		priceLabel = new JIxdariaTextLabel();
		discountLabel = new JIxdariaTextLabel();

		// The card size is pinned to 234x256 as minimum, preferred and maximum size. The 5-pixel
		// side borders leave 224 pixels of width for the 220-pixel inner panel.
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		setMaximumSize(new java.awt.Dimension(234, 256));
		setMinimumSize(new java.awt.Dimension(234, 256));
		setOpaque(false);
		setPreferredSize(new java.awt.Dimension(234, 256));
		setLayout(new GridBagLayout());

		jButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 6, 0, 6));
		jButtonPanel.setMaximumSize(new java.awt.Dimension(220, 242));
		jButtonPanel.setMinimumSize(new java.awt.Dimension(220, 242));
		jButtonPanel.setOpaque(false);
		jButtonPanel.setPreferredSize(new java.awt.Dimension(220, 242));
		jButtonPanel.setLayout(new BorderLayout());

		jHeaderPanel.setOpaque(false);
		jHeaderPanel.setLayout(new BorderLayout());

		planTitle.setText("2 Year Plan");
		planTitle.setFont(new Font("Dialog", 1, 30)); // NOI18N
		jHeaderPanel.add(planTitle, BorderLayout.WEST);

		jHeaderPanel.add(jCheckBoxLabel, BorderLayout.EAST);

		jButtonPanel.add(jHeaderPanel, BorderLayout.NORTH);

		jDescriptionPanel.setOpaque(false);
		jDescriptionPanel.setLayout(new BorderLayout());

		jDescriptionUpperPanel.setOpaque(false);
		jDescriptionUpperPanel.setLayout(new BorderLayout());

		jStoragePanel.setOpaque(false);
		jStoragePanel.setLayout(new BorderLayout(5, 0));

		storageCount.setText("-");
		// Vertical alignment 1 is SwingConstants.TOP, which keeps the marker level with the first
		// line of wrapped text beside it.
		storageCount.setVerticalAlignment(1);
		jStoragePanel.add(storageCount, BorderLayout.WEST);

		storageText.setText("100GB");
		jStoragePanel.add(storageText, BorderLayout.CENTER);

		jDescriptionUpperPanel.add(jStoragePanel, BorderLayout.NORTH);

		jM365Panel.setOpaque(false);
		jM365Panel.setLayout(new BorderLayout(5, 0));

		m365Count.setText("-");
		m365Count.setVerticalAlignment(1);
		jM365Panel.add(m365Count, BorderLayout.WEST);

		m365Text.setText("200 M365 user accounts");
		jM365Panel.add(m365Text, BorderLayout.CENTER);

		jDescriptionUpperPanel.add(jM365Panel, BorderLayout.CENTER);

		jDescriptionPanel.add(jDescriptionUpperPanel, BorderLayout.NORTH);

		jCBKGoDrivePanel.setOpaque(false);
		jCBKGoDrivePanel.setLayout(new BorderLayout(5, 0));

		driveValue.setText("-");
		driveValue.setVerticalAlignment(1);
		jCBKGoDrivePanel.add(driveValue, BorderLayout.WEST);

		driveText.setText("AlreRo GO Drive");
		jCBKGoDrivePanel.add(driveText, BorderLayout.CENTER);

		jDescriptionPanel.add(jCBKGoDrivePanel, BorderLayout.CENTER);

		jButtonPanel.add(jDescriptionPanel, BorderLayout.CENTER);

		jPricePanel.setOpaque(false);
		jPricePanel.setLayout(new BorderLayout());

		dollarSign.setHorizontalAlignment(SwingConstants.RIGHT);
		dollarSign.setText("$");
		dollarSign.setVerticalAlignment(1);
		dollarSign.setFont(new Font("Dialog", 1, 24)); // NOI18N
		// The dollar sign is right-aligned in the center slot so that it sits against the price in
		// the east slot.
		jPricePanel.add(dollarSign, BorderLayout.CENTER);

		priceLabel.setText("1,850");
		priceLabel.setFont(new Font("Dialog", 1, 48));
		jPricePanel.add(priceLabel, BorderLayout.EAST);

		discountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		discountLabel.setText("15% off");
		discountLabel.setFont(new Font("Dialog", 1, 18));
		discountLabel.setMinimumSize(new java.awt.Dimension(48, 28));
		jPricePanel.add(discountLabel, BorderLayout.SOUTH);

		jButtonPanel.add(jPricePanel, BorderLayout.SOUTH);

		// Default GridBag constraints center jButtonPanel inside the card at its preferred size.
		add(jButtonPanel, new GridBagConstraints());
	}
}
