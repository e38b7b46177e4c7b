/*
 * A Key built with this class's full name and no fields of its own. preWrite only clears the key's
 * values, and postRead reads nothing back.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;

/**
 * The list of payment instructions.
 */
public class ResponsePaymentInstruction extends Key implements ShpConstant
{
	public ResponsePaymentInstruction()
	{
		super("com.ixdaria.afc.shop.bean.ResponsePaymentInstruction");
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
	}
	
	@Override
	protected void postRead()
	{
	}
}
