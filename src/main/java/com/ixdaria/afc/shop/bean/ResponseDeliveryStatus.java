package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * The response delivery status structure.
 */
public class ResponseDeliveryStatus extends AbstractShopRespApi
{
	/**
	 * The Delivery Status.
	 */
	private String deliveryStatus = null;

	public ResponseDeliveryStatus()
	{
		super("com.ixdaria.afc.shop.bean.ResponseDeliveryStatus");
	}
	
	/**
	 * Another Constructor.
	 * @param status The status of transaction.
	 * @param message The Message.
	 * @param fraudproofRandomNumber The Fraudproof Random Number.
	 * @param fraudproofTimestamp The Fraudproof Timestamp.
	 * @param deliveryStatus	The Delivery status.
	 */
	public ResponseDeliveryStatus(
			String status,
			String message,
			long fraudproofRandomNumber,
			long fraudproofTimestamp,
			String deliveryStatus)
	{
		// Status, message and both fraudproof values go to the base class. Only deliveryStatus is
		// held here.
		super("com.ixdaria.afc.shop.bean.ResponseDeliveryStatus", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		
		this.deliveryStatus = deliveryStatus;
	}
	
	@Override
	protected void preWrite()
	{
		// The base class handles its fields first. This class then adds only "delivery-status".
		super.preWrite();
		updateValue("delivery-status", deliveryStatus);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Reads in the same order as preWrite writes: base fields first, then delivery-status.
		super.postRead();
		deliveryStatus = getStringValue("delivery-status");
	}
}
