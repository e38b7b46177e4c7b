/*
 * Carries a company's name, address, city, country code and phone, and maps them to and from a
 * Key's values under names prefixed "company-". preWrite copies the five fields in and postRead
 * reads the same names back, so a name changed in one must be changed in the other.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response Company info structure.
 */
public class ResponseCompany extends Key implements ShpConstant
{
	/**
	 * The Company Name.
	 */
	private String companyName = null;

	/**
	 * The Company Address.
	 */
	private String companyAddress = null;

	/**
	 * The Company City.
	 */
	private String companyCity = null;

	/**
	 * The Company Country Code.
	 */
	private String companyCountry = null;

	/**
	 * The Company Phone.
	 */
	private String companyPhone = null;

	public ResponseCompany()
	{
		super("com.ixdaria.afc.shop.bean.ResponseCompany");
	}
	
	/**
	 * Builds the key under a caller-given name, with every field left null.
	 */
	public ResponseCompany(String keyName)
	{
		super(keyName);
	}
	
	/**
	 * Constructor
	 * @param companyName
	 * @param companyAddress
	 * @param companyCity
	 * @param companyCountry
	 * @param companyPhone
	 */
	public ResponseCompany(
			String companyName,
            String companyAddress,
            String companyCity,
            String companyCountry,
            String companyPhone)
	{
		super("com.ixdaria.afc.shop.bean.ResponseCompany");
		
		this.companyName = companyName;
		this.companyAddress = companyAddress;
		this.companyCity = companyCity;
		this.companyCountry = companyCountry;
		this.companyPhone = companyPhone;
	}
	
	@Override
	protected void preWrite()
	{
		// Unlike ResponseClientContact and ResponseCreditCard, no clearValues call comes first
		// here, so only these five names are set on write.
		updateValue("company-name", companyName);
		updateValue("company-address", companyAddress);
		updateValue("company-city", companyCity);
		updateValue("company-country", companyCountry);
		updateValue("company-phone", companyPhone);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Reads each field back from the value name that preWrite used for it.
		companyName = getStringValue("company-name");
		companyAddress = getStringValue("company-address");
		companyCity = getStringValue("company-city");
		companyCountry = getStringValue("company-country");
		companyPhone = getStringValue("company-phone");
	}
}
