package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * The response invoice structure.
 */
public class ResponseInvoice extends AbstractShopRespApi
{
	/**
	 * The Invoice ID.
	 */
	private String invoiceId = null;

	/**
	 * The Expiration Date.
	 */
	private String expirationDate = null;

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
	 * The Local Total Amount.
	 */
	private String localTotalAmount = null;

	/**
	 * The vat.
	 */
	private String vat = null;

	public ResponseInvoice()
	{
		super("com.ixdaria.afc.shop.bean.ResponseInvoice");
	}
	
	/**
	 * Another Constructor.
	 * @param status The status of transaction.
	 * @param message The Message.
	 * @param fraudproofRandomNumber The Fraudproof Random Number.
	 * @param fraudproofTimestamp The Fraudproof Timestamp.
	 * @param invoiceId The Invoice ID.
	 * @param expirationDate The Expiration Date.
	 * @param uuid The UUID.
	 * @param paymentMethod The Payment Method.
	 * @param couponNote The Coupon Note.
	 * @param totalDiscount The Total Discount.
	 * @param localTotalDiscount The Local Total Discount.
	 * @param totalAmount The Total Amount.
	 * @param localTotalAmount The Local Total Amount.
	 * @param vat The VAT.
	 */
	public ResponseInvoice(
			String status,
			String message,
			long fraudproofRandomNumber,
			long fraudproofTimestamp,
			String invoiceId,
			String expirationDate,
			String uuid,
			String paymentMethod,
			String couponNote,
			String totalDiscount,
			String localTotalDiscount,
			String totalAmount,
			String localTotalAmount,
			String vat)
	{
		// Status, message, fraudproof number and timestamp are passed to the base class. The
		// remaining ten values are held here.
		super("com.ixdaria.afc.shop.bean.ResponseInvoice", status, message, fraudproofRandomNumber, fraudproofTimestamp);
		
		this.invoiceId = invoiceId;
		this.expirationDate = expirationDate;
		this.uuid = uuid;
		this.paymentMethod = paymentMethod;
		this.couponNote = couponNote;
		// Assignment order differs from parameter order. The parameters run totalDiscount,
		// localTotalDiscount, totalAmount, localTotalAmount, all Strings, so a swapped call still
		// compiles.
		this.totalAmount = totalAmount;
		this.localTotalAmount = localTotalAmount;
		this.totalDiscount = totalDiscount;
		this.localTotalDiscount = localTotalDiscount;
		this.vat = vat;
	}
	
	@Override
	protected void preWrite()
	{
		// Base fields are written before this class's own keys.
		super.preWrite();

		// Dates, amounts and VAT are written as the strings given. Nothing here parses, rounds or
		// checks their format.
		updateValue("invoice-id", invoiceId);
		updateValue("expiration-date", expirationDate);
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
		// Base fields are read first. Each key below must match one written in preWrite.
		super.postRead();
		
		invoiceId = getStringValue("invoice-id");
		expirationDate = getStringValue("expiration-date");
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
