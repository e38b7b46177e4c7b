/*
 * Builds a Swing panel with a localized label over a combo box of cities grouped under heading
 * rows, and preselects the city that best fits the machine's default time zone and the configured
 * region. The constructor lays out the label and the box, then fills the box's model from the
 * static list and runs the matching pass over it. The nested combo box draws headings in bold
 * without highlight and turns a request to select a heading into selecting the row after it. The
 * static list is built once at class initialization and is public, so every panel instance and any
 * other reader see the same rows.
 */
package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.ani.util.RegionUtil;
import com.ixdaria.alrero.Environment;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.cloudbackogo.ui.CityComboItem.Rdr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Panel with a "CITY" label above a combo box of the shared city list; the initial selection is
 * derived from the default time zone.
 */
public class JCityComboBoxPanel extends JPanel
{
	/**
	 * Declared as JIxdariaComboBox but always holds a CityComboBox, so calls made through this
	 * field reach its setSelectedItem override and its renderer.
	 */
	private JIxdariaComboBox cityComboBox;
	/**
	 * Label drawn above the box and left enabled by setCityBoxEnabled, which only touches the box.
	 */
	private JIxdariaTextLabel cityLabel;

	/**
	 * Shared list that is also read by the login panel to pick a redirector server.
	 */
	public static final List<CityComboItem> cities = new CityList();

	/**
	 * The box must exist before populateCities runs, because that method replaces the box's model
	 * and then sets its selection.
	 */
	public JCityComboBoxPanel()
	{
		// Non-opaque, so the parent's background shows behind the label and the box.
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		cityLabel = new JIxdariaTextLabel();
		// Passes this panel in so the box holds a back reference, fixed for the box's lifetime.
		cityComboBox = new CityComboBox(this);
		// Four pixels of empty space below the label separate it from the box.
		cityLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		// The label text comes from the message bundle under the key "CITY", so it follows the
		// bundle's locale.
		cityLabel.setText(UiMessages.bundle.getMessage("CITY"));
		cityLabel.setLabelColor(new Color(255, 255, 255));
		this.add(cityLabel, BorderLayout.NORTH);
		// In BorderLayout the WEST slot gives the box its preferred width instead of stretching it
		// across the panel.
		this.add(cityComboBox, BorderLayout.WEST);
		
		// Every instance reads the same static list, so rows added to it before a panel is built
		// appear in that panel's box.
		populateCities(cities);
	}
	
	// Selects the city matching the default time zone, preferring a single match of the current region
	private void populateCities(List<CityComboItem> cities)
	{
		// The model is built from an array taken from the list at this moment, heading rows
		// included. Later changes to the list do not reach this box.
		cityComboBox.setModel(new DefaultComboBoxModel(cities.toArray()));
		
		// Read once, so all rows are compared against the same default zone even if it changes
		// during the loop.
		TimeZone defaultTimeZone = TimeZone.getDefault();
		// A plain int, compared below with the Integer from the region map after unboxing.
		int regionId = Environment.REGION_ID;
		CityComboItem match = null;
		// Collects every city whose zone maps to the current region, whether or not its zone also
		// matched the default.
		List<CityComboItem> regionMatches = new LinkedList<CityComboItem>();
		for(CityComboItem cci : cities)
		{
			// Group entries are never matched or selected.
			if (!cci.isGroup)
			{
				// TimeZone.getTimeZone returns GMT for an ID it does not know, so a row with an
				// unknown code behaves like GMT in both tests below.
				TimeZone timezone = TimeZone.getTimeZone(cci.getCode());
				Integer tzRegionId = null;
				// Without region lookup, tzRegionId stays null, so no region matches are
				// collected.
				if(Environment.REGION_LOOKUP)
				{
					// Returns null for a code the map does not hold, and such a row is then never
					// a region match.
					tzRegionId = RegionUtil.TIMEZONE_REGIONS.get(cci.getCode());
				}
				// An exact time zone match always overwrites, so the last exact match in the list
				// wins.
				if (defaultTimeZone.equals(timezone))
				{
					// TimeZone.equals also compares the zone ID, so two rows with the same rules
					// but different IDs are not both exact matches.
					match = cci;
				}
				// The null test must come first, because comparing a null Integer with an int
				// unboxes it and would throw.
				if(tzRegionId != null && tzRegionId == regionId)
				{
 					// Ignores the time zone outcome, so a city can be a region match while another
 					// city is the time zone match.
 					regionMatches.add(cci);
				}
				// A raw offset match is only a fallback, taken when nothing has matched yet.
				if (match == null && defaultTimeZone.getRawOffset() == timezone.getRawOffset())
				{
					// Runs after the exact test in the same pass, so a row that matched exactly is
					// not retested here. Raw offsets ignore daylight saving. With a default of one
					// hour (3600000 ms) and an ID that no row holds, the first city whose zone has
					// that raw offset is kept. A later exact match still replaces it, while later
					// offset ties do not.
					match = cci;
				}
			}
		}
		// A region match overrides the time zone choice only when exactly one city is in the
		// region; zero or several leave it unchanged.
		if(regionMatches.size() == 1)
		{
			// This override applies even over an exact time zone match. With one city in the
			// region, that city is chosen whatever the default zone is.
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
		// Null when the model has no selection.
		Object selectedItem = cityComboBox.getSelectedItem();
		// instanceof is false for null, so an empty selection falls through to the null return.
		if(selectedItem instanceof CityComboItem)
		{
			// The box's setSelectedItem never stores a heading, so a selection made through the
			// box is a city row here.
			return (CityComboItem)selectedItem;
		}
		
		// Also reached for a model entry that is not a CityComboItem.
		return null;
	}

	/**
	 * Enables or disables only the box, and the label stays as it is.
	 */
	protected void setCityBoxEnabled(boolean enabled)
	{
		cityComboBox.setEnabled(enabled);
	}

	/**
	 * City combo box of JCityComboBoxPanel: group headings are shown in bold and cannot be chosen;
	 * choosing one selects the first city under it.
	 */
	@SuppressWarnings("serial")
	static class CityComboBox extends JIxdariaComboBox
	{
		/**
		 * Back reference set once in the constructor.
		 */
		final JCityComboBoxPanel panel;

		/**
		 * Gives the box its row limit and a renderer that styles headings apart from cities.
		 */
		CityComboBox(JCityComboBoxPanel panel)
		{
			this.panel = panel;
			// Shows up to 15 rows in the popup before it scrolls.
			setMaximumRowCount(15);
			// One renderer component is reused for every row, so its font style is set again on
			// each call.
			setRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// Values that are not CityComboItem count as non-headings and render plainly.
					boolean group = value instanceof CityComboItem && ((CityComboItem) value).isGroup;
					// Passing false for a heading's isSelected and cellHasFocus keeps headings
					// from being highlighted or drawn with a focus border, even under the mouse.
					Component c = super.getListCellRendererComponent(list, value, index, isSelected && !group, cellHasFocus && !group);
					// Font.BOLD and Font.PLAIN are ints, so this calls the style overload of
					// deriveFont rather than the size overload.
					c.setFont(c.getFont().deriveFont(group ? Font.BOLD : Font.PLAIN));
					// Returns the reused component with its text and colors from the default
					// renderer and the style set just above.
					return c;
				}
			});
		}

		/**
		 * Headings are never stored as the selection through this method, and all other values,
		 * null included, pass through unchanged.
		 */
		@Override
		public void setSelectedItem(Object item)
		{
			// A row counts as a heading only by its boolean, not by its id or zone.
			if (item instanceof CityComboItem && ((CityComboItem) item).isGroup)
			{
				// Stops one short of the end so i + 1 is always a valid index, and a heading in
				// last place is found by no pass and changes nothing. Choosing "Asia" at index 0
				// selects Almaty at index 1.
				for (int i = 0, n = getItemCount(); i < n - 1; i++)
				{
					// Compares by identity, which tells headings apart even though they all share
					// id -1.
					if (getItemAt(i) == item)
					{
						// In the shown list every heading is followed by a city, so the redirect
						// always lands on one.
						Object next = getItemAt(i + 1);
						if (next instanceof CityComboItem && !((CityComboItem) next).isGroup)
						{
							// Calls the superclass directly so the selected row skips the heading
							// test above.
							super.setSelectedItem(next);
						}
						// Returns after the first identity hit, and if the next row is another
						// heading the selection stays as it was.
						return;
					}
				}
				// A heading object that is not in the model is ignored, leaving the selection
				// unchanged.
				return;
			}
			// Cities and null take the standard JComboBox path, where null clears the selection.
			super.setSelectedItem(item);
		}
	}

	/**
	 * The city list of JCityComboBoxPanel, in display order: a group row (id -1, no zone, no Rdr)
	 * heads the cities that follow it. The rows are those of the city table kept beside the 004 copy
	 * of JCityComboBoxPanel.
	 */
	@SuppressWarnings("serial")
	static class CityList extends LinkedList<CityComboItem>
	{
		/**
		 * The order of the add calls is both the display order and the only link between a city
		 * and the heading above it.
		 */
		CityList()
		{
			// Group rows all share id -1, an empty zone string and a null Rdr. Code reading the list
			// has to test the boolean before using the zone or the Rdr. The id -1 cannot tell one
			// group from another.
			add( new CityComboItem ( -1, "Asia", true, "", null ) );
			// City ids run from 1 to 269 with no gaps, in list order, and each is used once. A new
			// city would take 270. The ids are literals, so inserting or moving a row does not
			// renumber any other row.
			add( new CityComboItem (  1, "Almaty", false, "Asia/Almaty", Rdr.ASIA ) );
			// The Rdr is set per row and does not follow the group heading. Amman sits under Asia but
			// carries EUROPE, and Anadyr carries AMERICA. Do not derive it from the group.
			add( new CityComboItem (  2, "Amman", false, "Asia/Amman", Rdr.EUROPE ) );
			add( new CityComboItem (  3, "Anadyr", false, "Asia/Anadyr", Rdr.AMERICA ) );
			// An Indian/ zone listed under the Asia heading, since grouping follows position.
			add( new CityComboItem (  4, "Antananarivo", false, "Indian/Antananarivo", Rdr.ASIA ) );
			add( new CityComboItem (  5, "Ashgabat", false, "Asia/Ashgabat", Rdr.EUROPE ) );
			add( new CityComboItem (  6, "Baghdad", false, "Asia/Baghdad", Rdr.EUROPE ) );
			add( new CityComboItem (  7, "Bahrain", false, "Asia/Bahrain", Rdr.EUROPE ) );
			add( new CityComboItem (  8, "Baku", false, "Asia/Baku", Rdr.EUROPE ) );
			add( new CityComboItem (  9, "Bangkok", false, "Asia/Bangkok", Rdr.ASIA ) );
			add( new CityComboItem (  10, "Beirut", false, "Asia/Beirut", Rdr.EUROPE ) );
			add( new CityComboItem (  11, "Bishkek", false, "Asia/Bishkek", Rdr.ASIA ) );
			add( new CityComboItem (  12, "Chita", false, "Asia/Chita", Rdr.ASIA ) );
			add( new CityComboItem (  13, "Chongqing", false, "Asia/Chongqing", Rdr.ASIA ) );
			add( new CityComboItem (  14, "Colombo", false, "Asia/Colombo", Rdr.ASIA ) );
			add( new CityComboItem (  15, "Damascus", false, "Asia/Damascus", Rdr.EUROPE ) );
			add( new CityComboItem (  16, "Dhaka", false, "Asia/Dhaka", Rdr.ASIA ) );
			// The shown name and the zone ID are separate arguments, and nothing here checks that they
			// agree.
			add( new CityComboItem (  17, "Dili", false, "Asia/Dili", Rdr.ASIA ) );
			add( new CityComboItem (  18, "Dubai", false, "Asia/Dubai", Rdr.EUROPE ) );
			add( new CityComboItem (  19, "Dushanbe", false, "Asia/Dushanbe", Rdr.ASIA ) );
			add( new CityComboItem (  20, "Gaza", false, "Asia/Gaza", Rdr.EUROPE ) );
			add( new CityComboItem (  21, "Harbin", false, "Asia/Harbin", Rdr.ASIA ) );
			add( new CityComboItem (  22, "Ho Chi Minh", false, "Asia/Ho_Chi_Minh", Rdr.ASIA ) );
			add( new CityComboItem (  23, "Hong Kong", false, "Asia/Hong_Kong", Rdr.ASIA ) );
			add( new CityComboItem (  24, "Irkutsk", false, "Asia/Irkutsk", Rdr.ASIA ) );
			add( new CityComboItem (  25, "Jakarta", false, "Asia/Jakarta", Rdr.ASIA ) );
			add( new CityComboItem (  26, "Jayapura", false, "Asia/Jayapura", Rdr.ASIA ) );
			add( new CityComboItem (  27, "Jerusalem", false, "Asia/Jerusalem", Rdr.EUROPE ) );
			add( new CityComboItem (  28, "Kabul", false, "Asia/Kabul", Rdr.ASIA ) );
			add( new CityComboItem (  29, "Karachi", false, "Asia/Karachi", Rdr.ASIA ) );
			add( new CityComboItem (  30, "Kashgar Prefecture", false, "Asia/Kashgar", Rdr.ASIA ) );
			// populateCities looks the zone up by this ID string exactly, so the spelling of the
			// ID, not the shown name, decides which zone the row matches.
			add( new CityComboItem (  31, "Kathmandu", false, "Asia/Katmandu", Rdr.ASIA ) );
			add( new CityComboItem (  32, "Kerguelen Archipelago", false, "Indian/Kerguelen", Rdr.ASIA ) );
			add( new CityComboItem (  33, "Kolkata", false, "Asia/Kolkata", Rdr.ASIA ) );
			add( new CityComboItem (  34, "Krasnoyarsk", false, "Asia/Krasnoyarsk", Rdr.ASIA ) );
			add( new CityComboItem (  35, "Kuala Lumpur", false, "Asia/Kuala_Lumpur", Rdr.ASIA ) );
			add( new CityComboItem (  36, "Kuching", false, "Asia/Kuching", Rdr.ASIA ) );
			add( new CityComboItem (  37, "Kuwait", false, "Asia/Kuwait", Rdr.EUROPE ) );
			add( new CityComboItem (  38, "Magadan", false, "Asia/Magadan", Rdr.ASIA ) );
			add( new CityComboItem (  39, "Makassar", false, "Asia/Makassar", Rdr.ASIA ) );
			add( new CityComboItem (  40, "Manila", false, "Asia/Manila", Rdr.ASIA ) );
			add( new CityComboItem (  41, "Muscat", false, "Asia/Muscat", Rdr.EUROPE ) );
			add( new CityComboItem (  42, "Novokuznetsk", false, "Asia/Novokuznetsk", Rdr.ASIA ) );
			add( new CityComboItem (  43, "Novosibirsk", false, "Asia/Novosibirsk", Rdr.ASIA ) );
			// Carries EUROPE while the rows around it carry ASIA.
			add( new CityComboItem (  44, "Omsk", false, "Asia/Omsk", Rdr.EUROPE ) );
			add( new CityComboItem (  45, "Phnom Penh", false, "Asia/Phnom_Penh", Rdr.ASIA ) );
			add( new CityComboItem (  46, "Pontianak", false, "Asia/Pontianak", Rdr.ASIA ) );
			add( new CityComboItem (  47, "Pyongyang", false, "Asia/Pyongyang", Rdr.ASIA ) );
			// The shown name and the zone ID are spelled differently here, and only the ID reaches
			// TimeZone.
			add( new CityComboItem (  48, "Kostanay", false, "Asia/Qostanay", Rdr.EUROPE ) );
			add( new CityComboItem (  49, "Riyadh", false, "Asia/Riyadh", Rdr.EUROPE ) );
			// A second row next to Ho Chi Minh (id 22). If neither ID equals the default, the raw
			// offset fallback keeps whichever row with that offset comes first in the list.
			add( new CityComboItem (  50, "Saigon", false, "Asia/Saigon", Rdr.ASIA ) );
			add( new CityComboItem (  51, "Sakhalin", false, "Asia/Sakhalin", Rdr.ASIA ) );
			add( new CityComboItem (  52, "Samarkand", false, "Asia/Samarkand", Rdr.EUROPE ) );
			add( new CityComboItem (  53, "Seoul", false, "Asia/Seoul", Rdr.ASIA ) );
			add( new CityComboItem (  54, "Shanghai", false, "Asia/Shanghai", Rdr.ASIA ) );
			add( new CityComboItem (  55, "Singapore", false, "Asia/Singapore", Rdr.ASIA ) );
			add( new CityComboItem (  56, "Taipei", false, "Asia/Taipei", Rdr.ASIA ) );
			add( new CityComboItem (  57, "Tashkent", false, "Asia/Tashkent", Rdr.EUROPE ) );
			add( new CityComboItem (  58,  "Tbilisi", false, "Asia/Tbilisi", Rdr.EUROPE ) );
			add( new CityComboItem (  59, "Tehran", false, "Asia/Tehran", Rdr.EUROPE ) );
			// Listed apart from Jerusalem (id 27), so the two rows can differ in zone matching and
			// in Rdr only through their own arguments.
			add( new CityComboItem (  60, "Tel Aviv-Yafo", false, "Asia/Tel_Aviv", Rdr.EUROPE ) );
			add( new CityComboItem (  61, "Thimphu", false, "Asia/Thimphu", Rdr.ASIA ) );
			add( new CityComboItem (  62, "Tokyo", false, "Asia/Tokyo", Rdr.ASIA ) );
			add( new CityComboItem (  63, "Tomsk", false, "Asia/Tomsk", Rdr.ASIA ) );
			add( new CityComboItem (  64, "Ulaanbaatar", false, "Asia/Ulaanbaatar", Rdr.ASIA ) );
			add( new CityComboItem (  65, "\u00dcr\u00fcmqi", false, "Asia/Urumqi", Rdr.ASIA ) );
			add( new CityComboItem (  66, "Vientiane Capital", false, "Asia/Vientiane", Rdr.ASIA ) );
			add( new CityComboItem (  67, "Vladivostok", false, "Asia/Vladivostok", Rdr.ASIA ) );
			add( new CityComboItem (  68, "Yakutsk", false, "Asia/Yakutsk", Rdr.ASIA ) );
			add( new CityComboItem (  69, "Yangon", false, "Asia/Yangon", Rdr.ASIA ) );
			add( new CityComboItem (  70, "Yekaterinburg", false, "Asia/Yekaterinburg", Rdr.EUROPE ) );
			add( new CityComboItem (  71, "Yerevan", false, "Asia/Yerevan", Rdr.EUROPE ) );
			// Pacific rows also mix Rdr values: Honolulu, Christmas Island and Marquesas Islands carry
			// AMERICA, and the rest carry ASIA.
			add( new CityComboItem (  -1, "Pacific", true, "", null ) );
			add( new CityComboItem (  72, "Apia", false, "Pacific/Apia", Rdr.ASIA ) );
			add( new CityComboItem (  73, "Auckland", false, "Pacific/Auckland", Rdr.ASIA ) );
			add( new CityComboItem (  74, "Enderbury Island", false, "Pacific/Enderbury", Rdr.ASIA ) );
			add( new CityComboItem (  75, "Funafuti", false, "Pacific/Funafuti", Rdr.ASIA ) );
			add( new CityComboItem (  76, "Honolulu", false, "Pacific/Honolulu", Rdr.AMERICA ) );
			add( new CityComboItem (  77, "Kanton Island", false, "Pacific/Kanton", Rdr.ASIA ) );
			add( new CityComboItem (  78, "Christmas Island", false, "Pacific/Kiritimati", Rdr.AMERICA ) );
			add( new CityComboItem (  79, "Majuro", false, "Pacific/Majuro", Rdr.ASIA ) );
			add( new CityComboItem (  80, "Marquesas Islands", false, "Pacific/Marquesas", Rdr.AMERICA ) );
			add( new CityComboItem (  81, "Noumea", false, "Pacific/Noumea", Rdr.ASIA ) );
			add( new CityComboItem (  82, "Pago Pago", false, "Pacific/Pago_Pago", Rdr.ASIA ) );
			add( new CityComboItem (  83, "Port Moresby", false, "Pacific/Port_Moresby", Rdr.ASIA ) );
			add( new CityComboItem (  84, "Saipan", false, "Pacific/Saipan", Rdr.ASIA ) );
			add( new CityComboItem (  85, "Tongatapu", false, "Pacific/Tongatapu", Rdr.ASIA ) );
			// Headings come in the order Asia, Pacific, Europe, Africa, America, Antarctica,
			// Australia, Atlantic, which is the order the popup shows.
			add( new CityComboItem (  -1, "Europe", true, "", null ) );
			add( new CityComboItem (  86, "Amsterdam", false, "Europe/Amsterdam", Rdr.EUROPE ) );
			add( new CityComboItem (  87, "Andorra la Vella", false, "Europe/Andorra", Rdr.EUROPE ) );
			add( new CityComboItem (  88, "Athens", false, "Europe/Athens", Rdr.EUROPE ) );
			add( new CityComboItem (  89, "Belfast", false, "Europe/Belfast", Rdr.EUROPE ) );
			add( new CityComboItem (  90, "Belgrade", false, "Europe/Belgrade", Rdr.EUROPE ) );
			add( new CityComboItem (  91, "Berlin", false, "Europe/Berlin", Rdr.EUROPE ) );
			add( new CityComboItem (  92, "Bratislava", false, "Europe/Bratislava", Rdr.EUROPE ) );
			add( new CityComboItem (  93, "Brussels", false, "Europe/Brussels", Rdr.EUROPE ) );
			add( new CityComboItem (  94, "Bucharest", false, "Europe/Bucharest", Rdr.EUROPE ) );
			add( new CityComboItem (  95, "Budapest", false, "Europe/Budapest", Rdr.EUROPE ) );
			add( new CityComboItem (  96, "Chi\u0219in\u0103u", false, "Europe/Chisinau", Rdr.EUROPE ) );
			add( new CityComboItem (  97, "Copenhagen", false, "Europe/Copenhagen", Rdr.EUROPE ) );
			add( new CityComboItem (  98, "Dublin", false, "Europe/Dublin", Rdr.EUROPE ) );
			add( new CityComboItem (  99, "Frankfurt", false, "Europe/Frankfurt", Rdr.EUROPE ) );
			add( new CityComboItem (  100,  "Gibraltar", false, "Europe/Gibraltar", Rdr.EUROPE ) );
			add( new CityComboItem (  101, "Helsinki", false, "Europe/Helsinki", Rdr.EUROPE ) );
			add( new CityComboItem (  102, "Isle of Man", false, "Europe/Isle_of_Man", Rdr.EUROPE ) );
			add( new CityComboItem (  103, "Istanbul", false, "Europe/Istanbul", Rdr.EUROPE ) );
			add( new CityComboItem (  104, "Jersey", false, "Europe/Jersey", Rdr.EUROPE ) );
			add( new CityComboItem (  105, "Kaliningrad", false, "Europe/Kaliningrad", Rdr.EUROPE ) );
			// The ID spelling differs from the shown name, and only the ID string is passed to the
			// time zone lookup.
			add( new CityComboItem (  106, "Kyiv", false, "Europe/Kiev", Rdr.EUROPE ) );
			add( new CityComboItem (  107, "Kirov", false, "Europe/Kirov", Rdr.EUROPE ) );
			add( new CityComboItem (  108, "Lisbon", false, "Europe/Lisbon", Rdr.EUROPE ) );
			add( new CityComboItem (  109, "Ljubljana", false, "Europe/Ljubljana", Rdr.EUROPE ) );
			add( new CityComboItem (  110, "London", false, "Europe/London", Rdr.EUROPE ) );
			add( new CityComboItem (  111, "Luxembourg", false, "Europe/Luxembourg", Rdr.EUROPE ) );
			add( new CityComboItem (  112, "Madrid", false, "Europe/Madrid", Rdr.EUROPE ) );
			add( new CityComboItem (  113, "Mariehamn", false, "Europe/Mariehamn", Rdr.EUROPE ) );
			add( new CityComboItem (  114, "Minsk", false, "Europe/Minsk", Rdr.EUROPE ) );
			add( new CityComboItem (  115, "Monaco", false, "Europe/Monaco", Rdr.EUROPE ) );
			// One row among many Europe rows, and the region lookup decides on its own whether it
			// is a region match.
			add( new CityComboItem (  116, "Moscow", false, "Europe/Moscow", Rdr.EUROPE ) );
			add( new CityComboItem (  117, "Nicosia", false, "Europe/Nicosia", Rdr.EUROPE ) );
			add( new CityComboItem (  118, "Oslo", false, "Europe/Oslo", Rdr.EUROPE ) );
			add( new CityComboItem (  119, "Paris", false, "Europe/Paris", Rdr.EUROPE ) );
			add( new CityComboItem (  120, "Podgorica", false, "Europe/Podgorica", Rdr.EUROPE ) );
			add( new CityComboItem (  121, "Prague", false, "Europe/Prague", Rdr.EUROPE ) );
			add( new CityComboItem (  122, "Riga", false, "Europe/Riga", Rdr.EUROPE ) );
			add( new CityComboItem (  123, "Rome", false, "Europe/Rome", Rdr.EUROPE ) );
			add( new CityComboItem (  124, "Samara", false, "Europe/Samara", Rdr.EUROPE ) );
			add( new CityComboItem (  125, "San Marino", false, "Europe/San_Marino", Rdr.EUROPE ) );
			add( new CityComboItem (  126, "Sarajevo", false, "Europe/Sarajevo", Rdr.EUROPE ) );
			add( new CityComboItem (  127, "Saratov", false, "Europe/Saratov", Rdr.EUROPE ) );
			add( new CityComboItem (  128, "Simferopol", false, "Europe/Simferopol", Rdr.EUROPE ) );
			add( new CityComboItem (  129, "Skopje", false, "Europe/Skopje", Rdr.EUROPE ) );
			add( new CityComboItem (  130, "Sofia", false, "Europe/Sofia", Rdr.EUROPE ) );
			add( new CityComboItem (  131, "Stockholm", false, "Europe/Stockholm", Rdr.EUROPE ) );
			add( new CityComboItem (  132, "Tallinn", false, "Europe/Tallinn", Rdr.EUROPE ) );
			add( new CityComboItem (  133,  "Tiraspol", false, "Europe/Tiraspol", Rdr.EUROPE ) );
			add( new CityComboItem (  134, "Ulyanovsk", false, "Europe/Ulyanovsk", Rdr.EUROPE ) );
			// Another row whose shown name and zone ID are spelled differently.
			add( new CityComboItem (  135, "Uzhhorod", false, "Europe/Uzhgorod", Rdr.EUROPE ) );
			add( new CityComboItem (  136, "Vaduz", false, "Europe/Vaduz", Rdr.EUROPE ) );
			add( new CityComboItem (  137, "Vatican", false, "Europe/Vatican", Rdr.EUROPE ) );
			add( new CityComboItem (  138, "Vienna", false, "Europe/Vienna", Rdr.EUROPE ) );
			add( new CityComboItem (  139, "Vilnius", false, "Europe/Vilnius", Rdr.EUROPE ) );
			add( new CityComboItem (  140, "Volgograd", false, "Europe/Volgograd", Rdr.EUROPE ) );
			add( new CityComboItem (  141, "Warsaw", false, "Europe/Warsaw", Rdr.EUROPE ) );
			add( new CityComboItem (  142, "Zagreb", false, "Europe/Zagreb", Rdr.EUROPE ) );
			add( new CityComboItem (  143, "Zaporizhzhia", false, "Europe/Zaporozhye", Rdr.EUROPE ) );
			add( new CityComboItem (  144, "Zurich", false, "Europe/Zurich", Rdr.EUROPE ) );
			// Heading rows use an empty zone string and are never looked up, because
			// populateCities skips rows whose boolean is true.
			add( new CityComboItem (  -1, "Africa", true, "", null ) );
			add( new CityComboItem (  145, "Abidjan", false, "Africa/Abidjan", Rdr.EUROPE ) );
			add( new CityComboItem (  146, "Accra", false, "Africa/Accra", Rdr.EUROPE ) );
			add( new CityComboItem (  147, "Addis Ababa", false, "Africa/Addis_Ababa", Rdr.EUROPE ) );
			add( new CityComboItem (  148, "Algiers", false, "Africa/Algiers", Rdr.EUROPE ) );
			add( new CityComboItem (  149, "Asmara", false, "Africa/Asmara", Rdr.EUROPE ) );
			add( new CityComboItem (  150, "Bamako", false, "Africa/Bamako", Rdr.EUROPE ) );
			add( new CityComboItem (  151, "Bangui", false, "Africa/Bangui", Rdr.EUROPE ) );
			add( new CityComboItem (  152, "Bissau", false, "Africa/Bissau", Rdr.EUROPE ) );
			add( new CityComboItem (  153, "Blantyre", false, "Africa/Blantyre", Rdr.EUROPE ) );
			add( new CityComboItem (  154, "Brazzaville", false, "Africa/Brazzaville", Rdr.EUROPE ) );
			add( new CityComboItem (  155, "Bujumbura", false, "Africa/Bujumbura", Rdr.EUROPE ) );
			add( new CityComboItem (  156, "Cairo", false, "Africa/Cairo", Rdr.EUROPE ) );
			add( new CityComboItem (  157, "Casablanca", false, "Africa/Casablanca", Rdr.EUROPE ) );
			add( new CityComboItem (  158, "Ceuta", false, "Africa/Ceuta", Rdr.EUROPE ) );
			add( new CityComboItem (  159, "Conakry", false, "Africa/Conakry", Rdr.EUROPE ) );
			add( new CityComboItem (  160, "Dakar", false, "Africa/Dakar", Rdr.EUROPE ) );
			add( new CityComboItem (  161, "Dar es Salaam", false, "Africa/Dar_es_Salaam", Rdr.EUROPE ) );
			add( new CityComboItem (  162, "Djibouti", false, "Africa/Djibouti", Rdr.EUROPE ) );
			// The shown name and the zone ID differ entirely. Matching uses the ID and the popup
			// shows the name.
			add( new CityComboItem (  163, "Laayoune", false, "Africa/El_Aaiun", Rdr.EUROPE ) );
			add( new CityComboItem (  164, "Freetown", false, "Africa/Freetown", Rdr.EUROPE ) );
			add( new CityComboItem (  165, "Gaborone", false, "Africa/Gaborone", Rdr.EUROPE ) );
			add( new CityComboItem (  166, "Harare", false, "Africa/Harare", Rdr.EUROPE ) );
			add( new CityComboItem (  167, "Johannesburg", false, "Africa/Johannesburg", Rdr.EUROPE ) );
			add( new CityComboItem (  168, "Juba", false, "Africa/Juba", Rdr.EUROPE ) );
			add( new CityComboItem (  169, "Kampala", false, "Africa/Kampala", Rdr.EUROPE ) );
			add( new CityComboItem (  170, "Khartoum", false, "Africa/Khartoum", Rdr.EUROPE ) );
			add( new CityComboItem (  171, "Kigali", false, "Africa/Kigali", Rdr.EUROPE ) );
			add( new CityComboItem (  172, "Kinshasa", false, "Africa/Kinshasa", Rdr.EUROPE ) );
			add( new CityComboItem (  173, "Lagos", false, "Africa/Lagos", Rdr.EUROPE ) );
			add( new CityComboItem (  174, "Libreville", false, "Africa/Libreville", Rdr.EUROPE ) );
			add( new CityComboItem (  175, "Lom\u00e9", false, "Africa/Lome", Rdr.EUROPE ) );
			add( new CityComboItem (  176, "Luanda", false, "Africa/Luanda", Rdr.EUROPE ) );
			add( new CityComboItem (  177, "Lubumbashi", false, "Africa/Lubumbashi", Rdr.EUROPE ) );
			add( new CityComboItem (  178, "Lusaka", false, "Africa/Lusaka", Rdr.EUROPE ) );
			add( new CityComboItem (  179, "Malabo", false, "Africa/Malabo", Rdr.EUROPE ) );
			add( new CityComboItem (  180, "Maputo", false, "Africa/Maputo", Rdr.EUROPE ) );
			add( new CityComboItem (  181, "Maseru", false, "Africa/Maseru", Rdr.EUROPE ) );
			add( new CityComboItem (  182, "Mbabane", false, "Africa/Mbabane", Rdr.EUROPE ) );
			add( new CityComboItem (  183, "Mogadishu", false, "Africa/Mogadishu", Rdr.EUROPE ) );
			add( new CityComboItem (  184, "Monrovia", false, "Africa/Monrovia", Rdr.EUROPE ) );
			// Shown names are not unique. "Argentina" appears with id 201 and again with id 244, each
			// with its own zone. Select rows by id or zone, never by the shown text.
			add( new CityComboItem (  185, "Nairobi", false, "Africa/Nairobi", Rdr.EUROPE ) );
			add( new CityComboItem (  186, "N'Djamena", false, "Africa/Ndjamena", Rdr.EUROPE ) );
			add( new CityComboItem (  187, "Niamey", false, "Africa/Niamey", Rdr.EUROPE ) );
			add( new CityComboItem (  188, "Nouakchott", false, "Africa/Nouakchott", Rdr.EUROPE ) );
			add( new CityComboItem (  189, "Ouagadougou", false, "Africa/Ouagadougou", Rdr.EUROPE ) );
			add( new CityComboItem (  190, "S\u00e3o Tom\u00e9", false, "Africa/Sao_Tome", Rdr.EUROPE ) );
			add( new CityComboItem (  191, "Timbuktu", false, "Africa/Timbuktu", Rdr.EUROPE ) );
			add( new CityComboItem (  192, "Tripoli", false, "Africa/Tripoli", Rdr.EUROPE ) );
			add( new CityComboItem (  193, "Tunis", false, "Africa/Tunis", Rdr.EUROPE ) );
			add( new CityComboItem (  194, "Windhoek", false, "Africa/Windhoek", Rdr.EUROPE ) );
			// Opens the longest group, and the rows that follow stay under it until the Antarctica
			// heading.
			add( new CityComboItem (  -1, "America", true, "", null ) );
			// America rows do not all carry AMERICA. This one and several Brazilian rows carry EUROPE.
			add( new CityComboItem (  195, "Anchorage", false, "America/Anchorage", Rdr.AMERICA ) );
			add( new CityComboItem (  196, "Aragua\u00edna", false, "America/Araguaina", Rdr.AMERICA ) );
			add( new CityComboItem (  197, "Asuncion", false, "America/Asuncion", Rdr.AMERICA ) );
			// Carries EUROPE while most rows in this group carry AMERICA.
			add( new CityComboItem (  198, "Belem", false, "America/Belem", Rdr.EUROPE ) );
			add( new CityComboItem (  199, "Boa Vista", false, "America/Boa_Vista", Rdr.AMERICA ) );
			add( new CityComboItem (  200, "Bogota", false, "America/Bogota", Rdr.AMERICA ) );
			// The first of two rows shown as "Argentina", told apart by id and zone.
			add( new CityComboItem (  201, "Argentina", false, "America/Argentina/Buenos_Aires", Rdr.AMERICA ) );
			add( new CityComboItem (  202, "Campo Grande", false, "America/Campo_Grande", Rdr.AMERICA ) );
			add( new CityComboItem (  203, "Caracas", false, "America/Caracas", Rdr.AMERICA ) );
			add( new CityComboItem (  204, "Cayenne", false, "America/Cayenne", Rdr.AMERICA ) );
			add( new CityComboItem (  205, "Chicago", false, "America/Chicago", Rdr.AMERICA ) );
			add( new CityComboItem (  206, "Cordoba", false, "America/Cordoba", Rdr.AMERICA ) );
			add( new CityComboItem (  207, "Cuiab\u00e1", false, "America/Cuiaba", Rdr.AMERICA ) );
			add( new CityComboItem (  208, "Denver", false, "America/Denver", Rdr.AMERICA ) );
			add( new CityComboItem (  209, "Detroit", false, "America/Detroit", Rdr.AMERICA ) );
			add( new CityComboItem (  210, "El Salvador", false, "America/El_Salvador", Rdr.AMERICA ) );
			add( new CityComboItem (  211, "Fort Wayne", false, "America/Fort_Wayne", Rdr.AMERICA ) );
			// This row and the next carry EUROPE within the America group.
			add( new CityComboItem (  212, "Fortaleza", false, "America/Fortaleza", Rdr.EUROPE ) );
			add( new CityComboItem (  213, "Grenada", false, "America/Grenada", Rdr.EUROPE ) );
			add( new CityComboItem (  214, "Guatemala", false, "America/Guatemala", Rdr.AMERICA ) );
			add( new CityComboItem (  215, "Havana", false, "America/Havana", Rdr.AMERICA ) );
			add( new CityComboItem (  216, "Indianapolis", false, "America/Indianapolis", Rdr.AMERICA ) );
			add( new CityComboItem (  217, "Juneau", false, "America/Juneau", Rdr.AMERICA ) );
			add( new CityComboItem (  218, "La Paz", false, "America/La_Paz", Rdr.AMERICA ) );
			add( new CityComboItem (  219, "Lima", false, "America/Lima", Rdr.AMERICA ) );
			add( new CityComboItem (  220, "Los Angeles", false, "America/Los_Angeles", Rdr.AMERICA ) );
			add( new CityComboItem (  221, "Macei\u00f3", false, "America/Maceio", Rdr.EUROPE ) );
			add( new CityComboItem (  222, "Managua", false, "America/Managua", Rdr.AMERICA ) );
			add( new CityComboItem (  223, "Manaus", false, "America/Manaus", Rdr.AMERICA ) );
			add( new CityComboItem (  224, "Marigot", false, "America/Marigot", Rdr.AMERICA ) );
			add( new CityComboItem (  225, "Merida", false, "America/Merida", Rdr.AMERICA ) );
			add( new CityComboItem (  226, "Mexico", false, "America/Mexico_City", Rdr.AMERICA ) );
			add( new CityComboItem (  227, "Monterrey", false, "America/Monterrey", Rdr.AMERICA ) );
			add( new CityComboItem (  228, "Montevideo", false, "America/Montevideo", Rdr.AMERICA ) );
			add( new CityComboItem (  229, "Montreal", false, "America/Montreal", Rdr.AMERICA ) );
			// Group membership comes only from position in the list, not from the zone prefix. This
			// row and the Newfoundland row sit under America with US/ and Canada/ IDs.
			add( new CityComboItem (  230, "Mountain", false, "US/Mountain", Rdr.AMERICA ) );
			add( new CityComboItem (  231, "Nassau", false, "America/Nassau", Rdr.AMERICA ) );
			add( new CityComboItem (  232, "New York", false, "America/New_York", Rdr.AMERICA ) );
			add( new CityComboItem (  233, "Island of Newfoundland", false, "Canada/Newfoundland", Rdr.AMERICA ) );
			add( new CityComboItem (  234, "Nuuk", false, "America/Nuuk", Rdr.AMERICA ) );
			add( new CityComboItem (  235, "Panama", false, "America/Panama", Rdr.AMERICA ) );
			add( new CityComboItem (  236, "Paramaribo", false, "America/Paramaribo", Rdr.AMERICA ) );
			// Carries EUROPE, with a shown name that is broader than its zone ID.
			add( new CityComboItem (  237, "Indiana", false, "America/Indiana/Petersburg", Rdr.EUROPE ) );
			add( new CityComboItem (  238, "Phoenix", false, "America/Phoenix", Rdr.AMERICA ) );
			add( new CityComboItem (  239, "Port of Spain", false, "America/Port_of_Spain", Rdr.AMERICA ) );
			add( new CityComboItem (  240, "Porto Velho", false, "America/Porto_Velho", Rdr.AMERICA ) );
			add( new CityComboItem (  241, "Recife", false, "America/Recife", Rdr.EUROPE ) );
			add( new CityComboItem (  242, "Rio Branco", false, "America/Rio_Branco", Rdr.AMERICA ) );
			add( new CityComboItem (  243, "Rosario", false, "America/Rosario", Rdr.AMERICA ) );
			// The second "Argentina" row, with its own id and zone.
			add( new CityComboItem (  244, "Argentina", false, "America/Argentina/San_Juan", Rdr.AMERICA ) );
			add( new CityComboItem (  245, "Santo Domingo", false, "America/Santo_Domingo", Rdr.AMERICA ) );
			add( new CityComboItem (  246, "S\u00e3o Paulo", false, "America/Sao_Paulo", Rdr.AMERICA ) );
			add( new CityComboItem (  247, "Saint Barth\u00e9lemy", false, "America/St_Barthelemy", Rdr.AMERICA ) );
			add( new CityComboItem (  248, "St. John's", false, "America/St_Johns", Rdr.AMERICA ) );
			add( new CityComboItem (  249, "Saint Kitts", false, "America/St_Kitts", Rdr.AMERICA ) );
			add( new CityComboItem (  250, "Tegucigalpa", false, "America/Tegucigalpa", Rdr.AMERICA ) );
			add( new CityComboItem (  251, "Tijuana", false, "America/Tijuana", Rdr.AMERICA ) );
			add( new CityComboItem (  252, "Vancouver", false, "America/Vancouver", Rdr.AMERICA ) );
			add( new CityComboItem (  253, "Yellowknife", false, "America/Yellowknife", Rdr.AMERICA ) );
			// This group holds a single row, so the next heading follows right after it.
			add( new CityComboItem (  -1, "Antarctica", true, "", null ) );
			// The only city under Antarctica, so choosing that heading selects this row through
			// the box's redirect.
			add( new CityComboItem (  254, "Macquarie Island", false, "Antarctica/Macquarie", Rdr.ASIA ) );
			add( new CityComboItem (  -1, "Australia", true, "", null ) );
			add( new CityComboItem (  255, "Adelaide", false, "Australia/Adelaide", Rdr.ASIA ) );
			add( new CityComboItem (  256, "Brisbane", false, "Australia/Brisbane", Rdr.ASIA ) );
			add( new CityComboItem (  257, "Canberra", false, "Australia/Canberra", Rdr.ASIA ) );
			add( new CityComboItem (  258, "Darwin", false, "Australia/Darwin", Rdr.ASIA ) );
			add( new CityComboItem (  259, "Hobart", false, "Australia/Hobart", Rdr.ASIA ) );
			add( new CityComboItem (  260, "Lindeman", false, "Australia/Lindeman", Rdr.ASIA ) );
			add( new CityComboItem (  261, "Melbourne", false, "Australia/Melbourne", Rdr.ASIA ) );
			// The Rdr here differs from the other Australia rows, which carry ASIA.
			add( new CityComboItem (  262, "Northern Territory", false, "Australia/North", Rdr.EUROPE ) );
			add( new CityComboItem (  263, "Perth", false, "Australia/Perth", Rdr.ASIA ) );
			add( new CityComboItem (  264, "South Australia", false, "Australia/South", Rdr.ASIA ) );
			// The last heading, whose group runs to the end of the list.
			add( new CityComboItem (  -1, "Atlantic", true, "", null ) );
			add( new CityComboItem (  265, "Faroe Islands", false, "Atlantic/Faroe", Rdr.EUROPE ) );
			add( new CityComboItem (  266, "Jan Mayen", false, "Atlantic/Jan_Mayen", Rdr.EUROPE ) );
			add( new CityComboItem (  267, "Reykjavik", false, "Atlantic/Reykjavik", Rdr.EUROPE ) );
			add( new CityComboItem (  268, "Saint Helena", false, "Atlantic/St_Helena", Rdr.EUROPE ) );
			// Last row with the highest id, 269. Since the list ends on a city and not a heading,
			// the heading redirect never has to skip a last-place heading. This row carries
			// AMERICA while the other Atlantic rows carry EUROPE.
			add( new CityComboItem (  269, "Stanley", false, "Atlantic/Stanley", Rdr.AMERICA ) );
		}
	}
}
