package com.ixdaria.cloudbackogo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The city list names each city by the place whose zone it carries. */
class CityZoneTest
{
	@Test
	void theElSalvadorZoneIsNamedForElSalvador()
	{
		for (CityComboItem c : JCityComboBoxPanel.cities)
			if ("America/El_Salvador".equals(c.getCode()))
				assertEquals("El Salvador", c.getName(), "not the Brazilian city Salvador, three hours off");
	}
}
