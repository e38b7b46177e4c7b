/*
 * Lets the user pick a storage size, an optional account count and a drive option, finds the
 * package in the packages map that matches that combination, and lists that package's yearly plans
 * for selection. The constructor builds the components, attaches listeners, fills the combos from
 * the map and applies localized texts. It then hides the account combo and refreshes. Changes to
 * the combos, and mouse releases on the checkboxes, lead to refreshPlans. That method rebuilds the
 * plan list and reselects the plan code chosen before, or THREE_YEAR when none was. Subclasses
 * supply setLoaded, and selectedPlan tracks which listed plan carries the selected flag.
 */
package com.ixdaria.cloudbackogo.ui.buy;

import com.ixdaria.afc.shop.bean.ResponseCbkGoPlanInfo;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.WizardHost;
import com.ixdaria.alrero.IntOption;
import com.alrero.backup.ListItem;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;
import com.ixdaria.alrero.uicomponent.JFixedWidthPanel;
import com.ixdaria.alrero.uicomponent.JSectionTitleLabel;
import com.ixdaria.alrero.uicomponent.SelectionListener;
import com.ixdaria.cloudbackogo.uicomponent.JPlanSelectionList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Abstract only through setLoaded; building the widgets and looking up packages all happen in this
 * class.
 */
public abstract class JYearlySubscriptionSelectionPanel extends JPanel implements WizardHost
{
	private AppFrame context;
	private Color sectionColor;
	/**
	 * The plan whose selected flag is currently set. setSelectedPlan moves the flag, and
	 * refreshPlans drops this reference before discarding the old list items.
	 */
	private YearlyPlan selectedPlan = null;

	/**
	 * Packages keyed by the code that toPackageCode builds from storage size, account count and
	 * drive flag. Both combos are filled from these values, and each lookup in refreshPlans reads
	 * this map.
	 */
	private Map<String, ResponseCbkGoPlanInfo.Package> packages;
	private javax.swing.Box.Filler dummyHorizontalFiller;
	private javax.swing.Box.Filler dummyVerticalFiller;
	private com.ixdaria.afc.uicomponent.JIxdariaScrollPane scrollPane;
	private com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel scrollablePanel;
	private com.ixdaria.afc.uicomponent.JIxdariaCheckBox driveCheckBox;
	private com.ixdaria.alrero.uicomponent.JFixedWidthPanel fixedWidthPanel;
	JIxdariaCheckBox microsoft365CheckBox;
	private com.ixdaria.afc.uicomponent.JIxdariaComboBox accountNumCombo;
	private JIxdariaTextLabel packageLabel;
	private JPanel jPackageOptionsPanel;
	private JPanel jPackagePanel;
	private JPlanSelectionList planSelectionList;
	private JPanel jPlanSelectionPanel;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JSeparator jSeparator3;
	private JIxdariaComboBox storageCombo;
	private JIxdariaTextLabel storageLabel;
	private JSectionTitleLabel titleLabel;

	/**
	 * The fields are assigned before initialize because populateOptions reads packages and
	 * createComponents passes sectionColor to the plan button.
	 */
	protected JYearlySubscriptionSelectionPanel(AppFrame context, Color panelColor, Map<String, ResponseCbkGoPlanInfo.Package> packages)
	{
		this.packages = packages;

		this.context = context;
		this.sectionColor = panelColor;

		initialize();

		// Hiding the account combo makes getSelectedM365AccountNum return 0, so the first package
		// lookup uses an account count of 0. setAccountNumVisible and refresh each rebuild the
		// plan list.
		setAccountNumVisible(false);
		refresh();
	}

	private void initialize()
	{
		// Components must exist before listeners attach. Because listeners are attached before
		// populateOptions, adding and selecting combo items there can already fire the storage and
		// account listeners and rebuild the plans.
		createComponents();

		addListeners();
		populateOptions();
		applyTexts();
	}

	/**
	 * Add listeners to the components
	 */
	private void addListeners()
	{
		// The handler does not filter on e.getStateChange, so one selection change runs it for
		// both the deselected and the selected item. It re-syncs the account combo's visibility
		// with microsoft365CheckBox and rebuilds the plans.
		storageCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				setAccountNumVisible(microsoft365CheckBox.isSelected());
				refresh();
			}
		});

		// Changing the account count changes the package code, so the plan list is rebuilt. While
		// the combo is hidden, getSelectedM365AccountNum ignores the count.
		accountNumCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				refreshPlans();
			}
		});

		planSelectionList.addSelectionListener(new SelectionListener()
		{
			@Override
			public void selectionChanged()
			{
				onSelectionChanged();
			}
		});
	}

	/**
	 * Reads the list's current selection, which throws if that is not a YearlyPlan, and moves the
	 * selected flag to it.
	 */
	final void onSelectionChanged()
	{
		setSelectedPlan(getSelectedPlan());
	}

	/**
	 * Compares by identity, so selecting the same item again does nothing. plan must not be null
	 * because its flag is set unconditionally, and the repaint lets the list redraw both the old
	 * and the new item.
	 */
	private void setSelectedPlan(YearlyPlan plan)
	{
		if (plan == selectedPlan)
			return;

		if (selectedPlan != null)
			selectedPlan.setSelected(false);
		plan.setSelected(true);
		selectedPlan = plan;
		planSelectionList.repaint();
	}

	/**
	 * Fills both combos from the distinct values in packages, sorted ascending. For example,
	 * storage sizes 1000, 500, 1000 give the items 500 and 1,000 with the gigabyte unit.
	 * setSelectedIndex(0) needs at least one item, so the map must hold at least one storage size
	 * and one nonzero account count.
	 */
	private void populateOptions()
	{
		planSelectionList.reset();

		// storage
		storageCombo.removeAllItems();
		List<Integer> list = new LinkedList();
		for (ResponseCbkGoPlanInfo.Package p : packages.values())
		{
			if (!list.contains(p.getStorageGb()))
			{
				list.add(p.getStorageGb());
			}
		}
		Collections.sort(list);
		for(Integer i : list)
		{
			storageCombo.addItem(new IntOption(i, YearlyPlan.formatWithCommas(i) + UiMessages.INSTANCE.getMessage("UNIT_GIGABYTE_SHORT_FORM")));
		}
		storageCombo.setSelectedIndex(0);

		// account
		accountNumCombo.removeAllItems();
		list = new LinkedList();
		for (ResponseCbkGoPlanInfo.Package p : packages.values())
		{
			if (!list.contains(p.getM365AccountNum()))
			{
				list.add(p.getM365AccountNum());
			}
		}
		Collections.sort(list);
		for(Integer i : list)
		{
			// A count of 0 is what getSelectedM365AccountNum returns when the checkbox is off or
			// the combo is hidden, so it gets no combo item. Counts 0, 5 and 10 yield items for 5
			// and 10.
			if (0 == i.intValue())
				continue;
			accountNumCombo.addItem(new IntOption(i, UiMessages.INSTANCE.getMessage("CBK_GO_M365_ACCOUNT_LIST_ITEM", i)));
		}

		accountNumCombo.setSelectedIndex(0);
		// Giving the label and the checkbox the combo's height keeps row 2 of the package grid at
		// one consistent height.
		packageLabel.setPreferredSize(new Dimension(packageLabel.getPreferredSize().width, accountNumCombo.getPreferredSize().height));
		microsoft365CheckBox.setPreferredSize(new Dimension(microsoft365CheckBox.getPreferredSize().width, accountNumCombo.getPreferredSize().height));

		setSectionColor(sectionColor);
	}

	/**
	 * Visibility feeds into getSelectedM365AccountNum and so into the package code, which is why
	 * the plans are rebuilt right after.
	 */
	private void setAccountNumVisible(boolean visible)
	{
		accountNumCombo.setVisible(visible);
		refreshPlans();
	}

	/**
	 * Throws when nothing is selected, as with an empty combo, because a null item fails the
	 * instanceof check.
	 */
	private int getSelectedStorage()
	{
		Object o = storageCombo.getSelectedItem();
		if (!(o instanceof IntOption))
		{
			throw new RuntimeException("[JYearlySubscriptionSelectionPanel.getSelectedStorage] Invalid selected item. ");
		}
		return ((IntOption)o).getValue();
	}

	/**
	 * Returns 0 unless the checkbox is ticked and the combo is shown, so the package code is then
	 * built with an account count of 0.
	 */
	private int getSelectedM365AccountNum()
	{
		if (!microsoft365CheckBox.isSelected() || ! accountNumCombo.isVisible())
			return 0;

		Object o = accountNumCombo.getSelectedItem();
		if (!(o instanceof IntOption))
		{
			throw new RuntimeException("[JYearlySubscriptionSelectionPanel.getSelectedM365AccountNum] Invalid selected item. ");
		}
		return ((IntOption)o).getValue();
	}

	private boolean isDriveSelected()
	{
		return driveCheckBox.isSelected();
	}

	/**
	 * Plain alias for refreshPlans.
	 */
	final void refresh()
	{
		refreshPlans();
	}

	/**
	 * Rebuilds the list for the package matching the current options and keeps the chosen term
	 * across changes. With TWO_YEAR selected, switching storage from 500 to 1000 reselects
	 * TWO_YEAR in the new package if it lists one; otherwise nothing is selected. THREE_YEAR is
	 * the default only when no plan was selected before.
	 */
	final void refreshPlans()
	{
		String oldPlanCode = null;
		if (selectedPlan != null)
			oldPlanCode = selectedPlan.getPlanCode();

		// Dropping the reference keeps selectedPlan from pointing at a discarded item when the new
		// package has no matching plan.
		selectedPlan = null;
		planSelectionList.clearItems();
		setLoaded(false);

		// The three selections together form the key into packages. A combination missing from the
		// map leads to the error dialog below.
		String packageCode = ResponseCbkGoPlanInfo.PackageSortByOption.toPackageCode(getSelectedStorage(), getSelectedM365AccountNum(), isDriveSelected());
		ResponseCbkGoPlanInfo.Package p = packages.get(packageCode);

		if (null != p)
		{
			// idx becomes the list position of the matching plan, taken as the item count just
			// before that plan is added; -1 means no match.
			int idx = -1;
			if (null == oldPlanCode)
				oldPlanCode = getDefaultPlanCode(p);

			// Plans appear in the iteration order of getPlanPrices. A plan code other than the
			// three that YearlyPlan accepts throws here.
			for (Map.Entry<String, Integer> plan : p.getPlanPrices().entrySet())
			{
				YearlyPlan yearlyPlan = new YearlyPlan(p, plan.getKey(), plan.getValue());
				if (null != oldPlanCode && oldPlanCode.equals(yearlyPlan.getPlanCode()))
				{
					idx = planSelectionList.getItemCount();
				}
				planSelectionList.addItem(yearlyPlan);
			}

			// onSelectionChanged is called directly so that selectedPlan and the item's flag are
			// set even if setSelectedIndex notifies no listener. A second call with the same item
			// returns early.
			if (idx >= 0)
			{
				planSelectionList.setSelectedIndex(idx);
				onSelectionChanged();
			}

			// setLoaded(true) is reached only when a package matched; on the error path the value
			// stays false from the call above.
			setLoaded(true);
		}
		else
		{
			// no package matches the chosen options: show an error with only an OK button
			JBasicConfirmPanel panel = new JBasicConfirmPanel(context)
			{
				@Override
				public void display(int type, String message, boolean option)
				{
					// The buttons are adjusted before super.display, so the change is already in
					// place whenever the panel is shown.
					okButton.setButtonText(UiMessages.INSTANCE.getMessage("OK"));
					cancelButton.setVisible(false);
					super.display(type, message, option);
				}
			};
			panel.setSectionColor(sectionColor);
			panel.display(0, UiMessages.INSTANCE.getMessage("CBK_GO_FIND_PACKAGE_ERROR"), false);
		}
	}

	/**
	 * Called with false at the start of every rebuild and with true only after a matching
	 * package's plans are listed, so true means the list is ready.
	 */
	protected abstract void setLoaded(boolean loading);

	private void applyTexts()
	{
		titleLabel.setText(UiMessages.INSTANCE.getMessage("CBK_GO_PLAN_SELECTION_TITLE"));
		packageLabel.setText(UiMessages.INSTANCE.getMessage("CBK_GO_PACKAGE_TITLE"));
		storageLabel.setText(UiMessages.INSTANCE.getMessage("CBK_GO_STORAGE_TITLE"));
		microsoft365CheckBox.setText(UiMessages.INSTANCE.getMessage("CBK_GO_MICROSOFT365"));
		driveCheckBox.setText(UiMessages.INSTANCE.getMessage("CBK_GO_DRIVE"));
	}

	/**
	 * A null color leaves the title label's default color in place.
	 */
	private void setSectionColor(Color color)
	{
		if (color == null)
		{
			return;
		}

		titleLabel.setLabelColor(color);
	}

	/**
	 * A null selection also fails the instanceof check, so this throws whenever the list has no
	 * YearlyPlan selected.
	 */
	public YearlyPlan getSelectedPlan()
	{
		ListItem osItem = planSelectionList.getSelectedItem();
		if (!(osItem instanceof YearlyPlan))
		{
			throw new RuntimeException("[JYearlySubscriptionSelectionPanel.getSelectedPlan] Invalid selected plan item. ");
		}
		return (YearlyPlan)osItem;
	}

	/**
	 * Container.setEnabled does not cascade to children, so each input control is switched
	 * explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		microsoft365CheckBox.setEnabled(enabled);
		accountNumCombo.setEnabled(enabled);
		storageCombo.setEnabled(enabled);
		driveCheckBox.setEnabled(enabled);
		planSelectionList.setEnabled(enabled);
	}

	/**
	 * Puts the title at the top and, below it, a scroll pane holding a column of fixed width 730:
	 * the package grid first, then the plan list. The grid rows are: 0, the storage label and
	 * combo; 1, a separator across three columns; 2, the package label, microsoft365CheckBox and
	 * the account combo; 3, the drive checkbox.
	 */
	private void createComponents() {

		titleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new com.ixdaria.alrero.uicomponent.JFixedWidthPanel();
		fixedWidthPanel.setFixedWidth(730);

		jPackageOptionsPanel = new JPanel();
		jSeparator1 = new JSeparator();
		jPackagePanel = new JPanel();
		storageLabel = new JIxdariaTextLabel();
		storageCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		// With weightx 1.0, the filler in column 2 takes all extra width, which keeps the controls
		// pushed to the left.
		dummyHorizontalFiller = new javax.swing.Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		jSeparator2 = new JSeparator();
		packageLabel = new JIxdariaTextLabel();
		dummyVerticalFiller = new javax.swing.Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
		microsoft365CheckBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		accountNumCombo = new com.ixdaria.afc.uicomponent.JIxdariaComboBox();
		driveCheckBox = new com.ixdaria.afc.uicomponent.JIxdariaCheckBox();
		jPlanSelectionPanel = new JPanel();
		jSeparator3 = new JSeparator();
		// The plan button is built with sectionColor, which the constructor sets before initialize
		// runs.
		planSelectionList = new JPlanSelectionList(new JYearlySubscriptionPlanButton(sectionColor));

		setOpaque(false);
		setLayout(new BorderLayout());

		titleLabel.setHorizontalAlignment(0);
		// These English texts are overwritten with localized messages by applyTexts, which runs
		// after this method.
		titleLabel.setText("Choose your backup plan");
		add(titleLabel, java.awt.BorderLayout.NORTH);

		scrollPane.setHorizontalScrollBarPolicy(31);
		scrollPane.setViewportView(scrollablePanel);

		scrollablePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		scrollablePanel.setLayout(new GridBagLayout());

		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
		fixedWidthPanel.setLayout(new BorderLayout(0, 10));

		jPackageOptionsPanel.setOpaque(false);
		jPackageOptionsPanel.setLayout(new BorderLayout(10, 10));
		jPackageOptionsPanel.add(jSeparator1, BorderLayout.NORTH);

		jPackagePanel.setOpaque(false);
		jPackagePanel.setLayout(new GridBagLayout());

		storageLabel.setText("Storage: ");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(storageLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(storageCombo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		jPackagePanel.add(dummyHorizontalFiller, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		jPackagePanel.add(jSeparator2, gridBagConstraints);

		packageLabel.setText("Package: ");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(packageLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		jPackagePanel.add(dummyVerticalFiller, gridBagConstraints);

		microsoft365CheckBox.setText("Microsoft 365");
		// Releasing the mouse on the checkbox shows or hides the account combo to match its new
		// state, which also rebuilds the plans.
		microsoft365CheckBox.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				onMicrosoft365MouseReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(microsoft365CheckBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(accountNumCombo, gridBagConstraints);

		driveCheckBox.setText("AlreRo Drive");
		// Releasing the mouse on the drive checkbox rebuilds the plans, since the drive flag is
		// part of the package code.
		driveCheckBox.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				onDriveMouseReleased(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 10, 10);
		jPackagePanel.add(driveCheckBox, gridBagConstraints);

		jPackageOptionsPanel.add(jPackagePanel, BorderLayout.CENTER);

		fixedWidthPanel.add(jPackageOptionsPanel, BorderLayout.NORTH);

		jPlanSelectionPanel.setOpaque(false);
		jPlanSelectionPanel.setLayout(new BorderLayout(10, 10));
		jPlanSelectionPanel.add(jSeparator3, BorderLayout.NORTH);
		jPlanSelectionPanel.add(planSelectionList, BorderLayout.WEST);

		fixedWidthPanel.add(jPlanSelectionPanel, BorderLayout.CENTER);

		// With no horizontal fill and weightx 1.0, the fixed-width column stays centered in the
		// scroll area while stretching vertically.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		scrollablePanel.add(fixedWidthPanel, gridBagConstraints);

		scrollPane.setViewportView(scrollablePanel);

		add(scrollPane, BorderLayout.CENTER);
	}

	private void onDriveMouseReleased(MouseEvent evt)
	{
		refresh();
	}

	private void onMicrosoft365MouseReleased(MouseEvent evt)
	{
		setAccountNumVisible(microsoft365CheckBox.isSelected());
	}

	/**
	 * Ignores the package and always returns THREE_YEAR; refreshPlans uses it only when no plan
	 * was selected before.
	 */
	private String getDefaultPlanCode(ResponseCbkGoPlanInfo.Package p)
	{
		return "THREE_YEAR";
	}
}
