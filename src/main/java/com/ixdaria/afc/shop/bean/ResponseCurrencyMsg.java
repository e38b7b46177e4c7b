/*
 * A Key built with this class's full name, adding no fields and no read or write overrides.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;

/**
 * The list of Currency structure.
 */
public class ResponseCurrencyMsg extends Key implements ShpConstant
{
	public ResponseCurrencyMsg()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCurrencyMsg");
	}
}
