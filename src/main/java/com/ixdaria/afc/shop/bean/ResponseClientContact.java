/*
 * Holds a client's name, company, address and email and maps them to and from the values of a Key.
 * preWrite copies the fields in under fixed value names, and postRead reads the same names back
 * into the fields.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The Client Contact Info structure.
 */
public class ResponseClientContact extends Key implements ShpConstant
{
	/**
	 * The Client Name
	 */
	private String clientName = null;
	
	/**
	 * The Company 
	 */
	private String companyName = null;

	/**
	 * The Address
	 */
	private String address = null;

	/**
	 * The Email
	 */
	private String email = null;
	
	public ResponseClientContact()
	{
		super("com.ixdaria.afc.shop.bean.ResponseClientContact");
	}
	
	/**
	 * Lets a caller give the key a name other than the class name; all four fields stay null until
	 * postRead fills them.
	 */
	public ResponseClientContact(String keyName)
	{
		super(keyName);
	}
	
	/**
	 * Constructor
	 * @param clientName
	 * @param companyName
	 * @param address
	 * @param email
	 */
	public ResponseClientContact(
			String clientName, 
			String companyName,
			String address,
			String email)
	{
		super("com.ixdaria.afc.shop.bean.ResponseClientContact");
		
		this.clientName = clientName;
		this.companyName = companyName;
		this.address = address;
		this.email = email;
	}
	
	@Override
	protected void preWrite()
	{
		clearValues();
		updateValue("name", clientName);
		updateValue("company-name", companyName);
		updateValue("address", address);
		updateValue("email", email);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// The names read here must match those written in preWrite.
		clientName = getStringValue("name");
		companyName = getStringValue("company-name");
		address = getStringValue("address");
		email = getStringValue("email");
	}
}
