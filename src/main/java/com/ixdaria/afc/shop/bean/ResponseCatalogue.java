/*
 * The catalogue response keeps the common status, message and fraudproof values and adds seven
 * strings: invoice id, total and local total amounts, VAT, total discount, coupon code and coupon
 * note. Amounts stay strings here; nothing in this class parses or checks them. The values are
 * written in preWrite and read back in postRead, always after the base class handles its own.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

public class ResponseCatalogue extends AbstractShopRespApi
{
    private String invoiceId;
    private String totalAmount;
    private String localTotalAmount;
    private String vat;
    private String totalDiscount;
    private String couponCode;
    private String couponNote;

    public ResponseCatalogue()
    {
        // This builds an empty instance for reading; postRead fills all eleven fields.
        super("com.ixdaria.afc.shop.bean.ResponseCatalogue");
    }

    public ResponseCatalogue(String status, String message, long fraudproofRandomNumber,
            long fraudproofTimestamp, String invoiceId, String totalAmount, String localTotalAmount,
            String vat, String totalDiscount, String couponCode, String couponNote)
    {
        // Status, message and both fraudproof numbers go to the base, which stores and writes
        // them.
        super("com.ixdaria.afc.shop.bean.ResponseCatalogue", status, message, fraudproofRandomNumber,
                fraudproofTimestamp);

        this.invoiceId = invoiceId;
        this.totalAmount = totalAmount;
        this.localTotalAmount = localTotalAmount;
        this.vat = vat;
        this.totalDiscount = totalDiscount;
        this.couponCode = couponCode;
        this.couponNote = couponNote;
    }

    @Override
    protected void preWrite()
    {
        // The base writes status, message and fraudproof values first, then the seven catalogue
        // values follow.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("total-amount", totalAmount);
        updateValue("local-total-amount", localTotalAmount);
        updateValue("vat", vat);
        updateValue("total-discount", totalDiscount);
        updateValue("coupon-code", couponCode);
        updateValue("coupon-note", couponNote);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // The base fields are read first, then the seven catalogue values, each as a string.
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        totalAmount = getStringValue("total-amount");
        localTotalAmount = getStringValue("local-total-amount");
        vat = getStringValue("vat");
        totalDiscount = getStringValue("total-discount");
        couponCode = getStringValue("coupon-code");
        couponNote = getStringValue("coupon-note");
    }
}
