package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * The response reseller info structure.
 */
public class ResponseResellerInfo extends AbstractShopRespApi
{
	/**
	 * The Reseller ID.
	 */
	private String resellerId = null;

	/**
	 * The Email.
	 */
	private String email = null;

	/**
	 * The URL.
	 */
	private String url = null;

	public ResponseResellerInfo()
	{
		super("com.ixdaria.afc.shop.bean.ResponseResellerInfo");
	}
	
	/**
	 * Another Constructor.
	 * @param status The status of transaction.
	 * @param message The Message.
	 * @param fraudproofRandomNumber The Fraudproof Random Number.
	 * @param fraudproofTimestamp The Fraudproof Timestamp.
	 * @param resellerId The Reseller ID.
	 * @param email The Reseller Email.
	 * @param url The Reseller Url.
	 */
	public ResponseResellerInfo(
			String status,
			String message,
			long fraudproofRandomNumber,
			long fraudproofTimestamp,
			String resellerId,
			String email,
			String url)
	{
		// Status, message and fraudproof values go to the base class. Only the reseller fields are
		// held here.
		super("com.ixdaria.afc.shop.bean.ResponseResellerInfo", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		
		this.resellerId = resellerId;
		this.email = email;
		this.url = url;
	}
	
	/**
	 * Returns null until the field constructor or postRead sets the value. Declared final, so
	 * subclasses cannot override it.
	 */
	public final String getResellerId()
	{
		return resellerId;
	}
	
	@Override
	protected void preWrite()
	{
		// Base fields are written first, then the reseller keys.
		super.preWrite();
		
		updateValue("reseller-id", resellerId);
		updateValue("email", email);
		updateValue("url", url);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Base fields are read first. The keys below must match those written in preWrite.
		super.postRead();
		
		resellerId = getStringValue("reseller-id");
		email = getStringValue("email");
		url = getStringValue("url");
	}
}
