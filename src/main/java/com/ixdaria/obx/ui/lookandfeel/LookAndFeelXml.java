/*
 * A plain Key under a fixed name; Key itself stores the values and sub-keys.
 */
package com.ixdaria.obx.ui.lookandfeel;

import com.ixdaria.afc.cxp.Key;

/**
 * The look-and-feel settings of a branded client (colours, logos, texts of the screens) as one
 * settings key; the web UI hands its values and sub-keys to the browser as they are.
 */
public class LookAndFeelXml extends Key
{
	/**
	 * Public so other code can find the key by the same name the constructor uses.
	 */
	public static final String KEY_NAME = "com.ixdaria.obx.ui.lookandfeel.LookAndFeelXml";

	public LookAndFeelXml()
	{
		super(KEY_NAME);
	}
}
