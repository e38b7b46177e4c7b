package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * The response receipt structure.
 */
public class ResponseReceipt extends AbstractShopRespApi
{
	/**
	 * The Receipt ID.
	 */
	private String receiptId = null;

	/**
	 * The Paid Date.
	 */
	private String paidDate = null;

	/**
	 * The UUID.
	 */
	private String uuid = null;

	/**
	 * The Payment Method.
	 */
	private String paymentMethod = null;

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
	 * The Local Total Amount
	 */
	private String localTotalAmount = null;

	/**
	 * The VAT.
	 */
	private String vat = null;

	public ResponseReceipt()
	{
		super("com.ixdaria.afc.shop.bean.ResponseReceipt");
	}
	
	/**
	 * Another Constructor.
	 * @param status The status of transaction.
	 * @param message The Message.
	 * @param fraudproofRandomNumber The Fraudproof Random Number.
	 * @param fraudproofTimestamp The Fraudproof Timestamp.
	 * @param receiptId The Receipt ID.
	 * @param paidDate The Paid Date.
	 * @param uuid The UUID.
	 * @param paymentMethod The Payment Method.
	 * @param couponNote The Coupon Note.
	 * @param totalDiscount The Total Discount.
	 * @param localTotalDiscount The Local Total Discount.
	 * @param totalAmount The Total Amount.
	 * @param localTotalAmount The Local Total Amount.
	 * @param vat The VAT.
	 */
	public ResponseReceipt(
			String status,
			String message,
			long fraudproofRandomNumber,
			long fraudproofTimestamp,
			String receiptId,
			String paidDate,
			String uuid,
			String paymentMethod,
			String couponNote,
			String totalDiscount,
			String localTotalDiscount,
			String totalAmount,
			String localTotalAmount,
			String vat)
	{
		// Status, message and both fraudproof values are passed to the base class. The remaining
		// ten values are held here.
		super("com.ixdaria.afc.shop.bean.ResponseReceipt", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		
		this.receiptId = receiptId;
		this.paidDate = paidDate;
		this.uuid = uuid;
		this.paymentMethod = paymentMethod;
		this.couponNote = couponNote;
		// Assigned in a different order than the parameters. Discounts come before totals in the
		// parameter list, and all are Strings, so a swapped call still compiles.
		this.totalAmount = totalAmount;
		this.localTotalAmount = localTotalAmount;
		this.totalDiscount = totalDiscount;
		this.localTotalDiscount = localTotalDiscount;
		this.vat = vat;
	}
	
	@Override
	protected void preWrite()
	{
		// Base fields are written before the receipt keys.
		super.preWrite();
		
		// Dates, amounts and VAT are kept as the given strings. Nothing here parses, rounds or
		// checks them.
		updateValue("receipt-id", receiptId);
		updateValue("paid-date", paidDate);
		updateValue("uuid", uuid);
		updateValue("payment-method", paymentMethod);
		updateValue("coupon-note", couponNote);
		updateValue("total-discount", totalDiscount);
		updateValue("local-total-discount", localTotalDiscount);
		updateValue("total-amount", totalAmount);
		updateValue("local-total-amount", localTotalAmount);
		updateValue("vat", vat);
	}
	
	@Override
	protected void postRead() throws ConfigException
	{
		// Reads base fields first. Each receipt key must match one written in preWrite.
		super.postRead();
		
		receiptId = getStringValue("receipt-id");
		paidDate = getStringValue("paid-date");
		uuid = getStringValue("uuid");
		paymentMethod = getStringValue("payment-method");
		couponNote = getStringValue("coupon-note");
		totalAmount = getStringValue("total-amount");
		localTotalAmount = getStringValue("local-total-amount");
		totalDiscount = getStringValue("total-discount");
		localTotalDiscount = getStringValue("local-total-discount");
		vat = getStringValue("vat");
	}
}
