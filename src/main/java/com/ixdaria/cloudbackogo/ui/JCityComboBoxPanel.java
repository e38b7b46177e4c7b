package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.ani.util.RegionUtil;
import com.ixdaria.alrero.Environment;
import com.ixdaria.alrero.ui.UiMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Panel with a "CITY" label above a combo box of the shared city list; the initial selection is
 * derived from the default time zone.
 */
public class JCityComboBoxPanel extends JPanel
{
	private JIxdariaComboBox cityComboBox;
	private JIxdariaTextLabel cityLabel;

	/**
	 * Shared list that is also read by the login panel to pick a redirector server.
	 */
	public static final List<CityComboItem> cities = new JCityComboBoxPanel$2();

	public JCityComboBoxPanel()
	{
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		cityLabel = new JIxdariaTextLabel();
		cityComboBox = new JCityComboBoxPanel$1(this);
		cityLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		cityLabel.setText(UiMessages.bundle.getMessage("CITY"));
		cityLabel.setLabelColor(new Color(255, 255, 255));
		this.add(cityLabel, BorderLayout.NORTH);
		this.add(cityComboBox, BorderLayout.WEST);
		
		populateCities(cities);
	}
	
	// Selects the city matching the default time zone, preferring a single match of the current region
	private void populateCities(List<CityComboItem> cities)
	{
		cityComboBox.setModel(new DefaultComboBoxModel(cities.toArray()));
		
		TimeZone defaultTimeZone = TimeZone.getDefault();
		int regionId = Environment.REGION_ID;
		CityComboItem match = null;
		List<CityComboItem> regionMatches = new LinkedList<CityComboItem>();
		for(CityComboItem cci : cities)
		{
			// Group entries are never matched or selected.
			if (!cci.isGroup)
			{
				TimeZone timezone = TimeZone.getTimeZone(cci.getCode());
				Integer tzRegionId = null;
				// Without region lookup, tzRegionId stays null, so no region matches are
				// collected.
				if(Environment.REGION_LOOKUP)
				{
					tzRegionId = RegionUtil.TIMEZONE_REGIONS.get(cci.getCode());
				}
				// An exact time zone match always overwrites, so the last exact match in the list
				// wins.
				if (defaultTimeZone.equals(timezone))
				{
					match = cci;
				}
				if(tzRegionId != null && tzRegionId == regionId)
				{
 					regionMatches.add(cci);
				}
				// A raw offset match is only a fallback, taken when nothing has matched yet.
				if (match == null && defaultTimeZone.getRawOffset() == timezone.getRawOffset())
				{
					match = cci;
				}
			}
		}
		// A region match overrides the time zone choice only when exactly one city is in the
		// region; zero or several leave it unchanged.
		if(regionMatches.size() == 1)
		{
			match = regionMatches.get(0);
		}
		// match may be null when nothing matched.
		cityComboBox.setSelectedItem(match);
	}
	
	/**
	 * Returns null when nothing is selected or the selection is not a city.
	 */
	public CityComboItem getSelectedCity()
	{
		Object selectedItem = cityComboBox.getSelectedItem();
		if(selectedItem instanceof CityComboItem)
		{
			return (CityComboItem)selectedItem;
		}
		
		return null;
	}

	protected void setCityBoxEnabled(boolean enabled)
	{
		cityComboBox.setEnabled(enabled);
	}
  
}
