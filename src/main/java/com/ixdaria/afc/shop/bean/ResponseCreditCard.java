/*
 * Carries a card number and card type as two string values of a Key. preWrite clears the key and
 * writes them under card-number and card-type, and postRead reads those names back.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The CreditCard Info structure.
 */
public class ResponseCreditCard extends Key implements ShpConstant
{
	/**
	 * The Card Number.
	 */
	private String cardNumber = null;

	/**
	 * The Card Type.
	 */
	private String cardType = null;
	
	/**
	 * Leaves both fields null until postRead fills them from the key.
	 */
	public ResponseCreditCard()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCreditCard");
	}
	
	/**
	 * Constructor
	 * @param cardNumber
	 * @param cardType
	 */
	public ResponseCreditCard(
			String cardNumber,
			String cardType)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCreditCard");
		
		this.cardNumber = cardNumber;
		this.cardType = cardType;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		updateValue("card-number", cardNumber);
		updateValue("card-type", cardType);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Reads the two names written in preWrite.
		cardNumber = getStringValue("card-number");
		cardType = getStringValue("card-type");
	}
}
