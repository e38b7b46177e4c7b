/*
 * A nested key holding card details as six plain string values: holder names, number, security
 * code, type and expiry date. It does not extend the request base, so it carries no action or
 * fraudproof values.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public class RequestCreditCard extends Key implements ShpConstant
{
	private String cardFirstName;
	private String cardLastName;
	private String cardNumber;
	private String securityCode;
	private String cardType;
	private String expirationDate;

	public RequestCreditCard()
	{
		super("com.ixdaria.afc.shop.bean.RequestCreditCard");
	}

	public RequestCreditCard(String cardFirstName, String cardLastName, String cardNumber, String securityCode,
	                         String cardType, String expirationDate)
	{
		// This uses the same root key name as the no-argument constructor, which builds the empty
		// key that postRead fills.
		super("com.ixdaria.afc.shop.bean.RequestCreditCard");
		this.cardFirstName = cardFirstName;
		this.cardLastName = cardLastName;
		this.cardNumber = cardNumber;
		this.securityCode = securityCode;
		this.cardType = cardType;
		this.expirationDate = expirationDate;
	}

	@Override
	protected void preWrite()
	{
		// clearValues() runs before the six updates, unlike the request base classes.
		clearValues();
        updateValue("card-first-name", cardFirstName);
		updateValue("card-last-name", cardLastName);
		updateValue("card-number", cardNumber);
		updateValue("security-code", securityCode);
		updateValue("card-type", cardType);
		updateValue("expiration-date", expirationDate);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		cardFirstName           = getStringValue("card-first-name");
		cardLastName            = getStringValue("card-last-name");
		cardNumber              = getStringValue("card-number");
		securityCode            = getStringValue("security-code");
		cardType                = getStringValue("card-type");
		// The expiration date stays a string; no format is checked when it is read.
		expirationDate          = getStringValue("expiration-date");
	}
}
