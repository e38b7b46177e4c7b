/*
 * A Key built with this class's full name, adding no fields and no read or write overrides.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;

/**
 * The list of Items structure.
 */
public class ResponseItemRow extends Key implements ShpConstant
{
	public ResponseItemRow()
	{
		super("com.ixdaria.afc.shop.bean.ResponseItemRow");
	}
}
