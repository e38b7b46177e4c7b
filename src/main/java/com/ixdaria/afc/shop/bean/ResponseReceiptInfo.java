package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * The response receipt info structure.
 */
public class ResponseReceiptInfo extends Key implements ShpConstant
{
	/**
	 * The Paid Date.
	 */
	private String paidDate = null;

	/**
	 * The Invoice ID.
	 */
	private String invoiceId = null;

	/**
	 * The Delivery Status.
	 */
	private String deliveryStatus = null;

	public ResponseReceiptInfo()
	{
		super("com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
	}
	
	/**
	 * For subclasses, which are keys of their own name.
	 */
	protected ResponseReceiptInfo(String keyName)
	{
		super(keyName);
	}

	/**
	 * Another Constructor
	 * @param paidDate		The paid date.
	 * @param invoiceId		The invoice ID
	 * @param deliveryStatus The delivery status.
	 */
	public ResponseReceiptInfo(
			String paidDate,
			String invoiceId,
			String deliveryStatus)
	{
		super("com.ixdaria.afc.shop.bean.ResponseReceiptInfo");
		
		// All three values are kept as given strings. No date parsing or status check happens
		// here.
		this.paidDate = paidDate;
		this.invoiceId = invoiceId;
		this.deliveryStatus = deliveryStatus;
	}
	
	public String getPaidDate()
	{
		return paidDate;
	}

	public String getInvoiceId()
	{
		return invoiceId;
	}

	@Override
	protected void preWrite()
	{
		clearValues();
		// These key names match those used for the same data in ResponseInvoice and
		// ResponseDeliveryStatus. Changes here apply to this class only.
		updateValue("paid-date", paidDate);
		updateValue("invoice-id", invoiceId);
		updateValue("delivery-status", deliveryStatus);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		paidDate = getStringValue("paid-date");
		invoiceId = getStringValue("invoice-id");
		deliveryStatus = getStringValue("delivery-status");
	}
}
