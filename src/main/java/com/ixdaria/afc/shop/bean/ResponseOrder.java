package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * The response order structure.
 */
public class ResponseOrder extends AbstractShopRespApi
{
	/**
	 * The Invoice ID.
	 */
	private String invoiceId = null;

	/**
	 * The Coupon Note.
	 */
	private String couponNote = null;

	/**
	 * The Total Discount.
	 */
	private String totalDiscount = null;

	/**
	 * The Local Total Discount.
	 */
	private String localTotalDiscount = null;
	
	/**
	 * The Total Amount.
	 */
	private String totalAmount = null;

	/**
	 * The Local Total Amount.
	 */
	private String localTotalAmount = null;

	/**
	 * The Payment Note.
	 */
	private String paymentNote = null;
	
	/**
	 * Whether payment is skipped.
	 */
	private boolean skipPayment;
	
	public ResponseOrder()
	{
		super("com.ixdaria.afc.shop.bean.ResponseOrder");
	}
	
	/**
	 * Another Constructor.
	 * @param status 					The status of transaction
	 * @param message 					The message.
	 * @param fraudproofRandomNumber 	The Fraudproof Random Number.
	 * @param fraudproofTimestamp 		The Fraudproof Timestamp.
	 * @param invoiceId 				The Invoice ID.
	 * @param couponNote 				The Coupon Note.
	 * @param totalDiscount 			The Total Discount.
	 * @param localTotalDiscount 		The Local Total Discount.
	 * @param totalAmount 				The Total Amount.
	 * @param localTotalAmount 			The Local Total Amount in this currency.
	 * @param paymentNote 				The Payment Note.
	 * @param skipPayment 				true or false.
	 */
	public ResponseOrder(
			String status,
			String message,
			long fraudproofRandomNumber,
			long fraudproofTimestamp,
			String invoiceId,
			String couponNote,
			String totalDiscount,
			String localTotalDiscount,
			String totalAmount,
			String localTotalAmount,
			String paymentNote,
			boolean skipPayment)
	{
		// The common response values go to the base class. The eight order values are held here.
		super("com.ixdaria.afc.shop.bean.ResponseOrder", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		
		this.invoiceId = invoiceId;
		this.couponNote = couponNote;
		// The parameter order is totalDiscount, localTotalDiscount, totalAmount, localTotalAmount.
		// All are Strings, so a swapped call still compiles.
		this.totalDiscount = totalDiscount; 
		this.localTotalDiscount = localTotalDiscount; 
		this.totalAmount = totalAmount;
		this.localTotalAmount = localTotalAmount;
		this.paymentNote = paymentNote;
		this.skipPayment = skipPayment;
	}
	
	@Override
	protected void preWrite()
	{
		// Base fields are written first, then the order keys.
		super.preWrite();
		
		// Amounts are written as given strings, with no parsing or rounding.
		updateValue("invoice-id", invoiceId);
		updateValue("coupon-note", couponNote);
		updateValue("total-discount", totalDiscount);
		updateValue("local-total-discount", localTotalDiscount);
		updateValue("total-amount", totalAmount);
		updateValue("local-total-amount", localTotalAmount);
		updateValue("payment-note", paymentNote);
		// skipPayment is written as a boolean and read back with getBooleanValue. Before either
		// constructor sets it, it is false.
		updateValue("skip-payment", skipPayment);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Reads base fields first, mirroring the write order in preWrite.
		super.postRead();
		
		invoiceId = getStringValue("invoice-id");
		couponNote = getStringValue("coupon-note");
		totalDiscount = getStringValue("total-discount");
		localTotalDiscount = getStringValue("local-total-discount");
		totalAmount = getStringValue("total-amount");
		localTotalAmount = getStringValue("local-total-amount");
		paymentNote = getStringValue("payment-note");
		skipPayment = getBooleanValue("skip-payment");
	}
}
