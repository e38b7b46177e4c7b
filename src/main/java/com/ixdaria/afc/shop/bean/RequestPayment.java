/*
 * The payment request uses the common request fields with action name SendPayment and adds invoice
 * id, payment method, currency code and VAT, all held and written as strings.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestPayment extends AbstractShopReqApi
{
    private String invoiceId;
    private String paymentMethod;
    private String currencyCode;
    private String vat;

    public RequestPayment()
    {
        super("com.ixdaria.afc.shop.bean.RequestPayment");
    }

    public RequestPayment(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String merchantId, String invoiceId, String paymentMethod, String currencyCode,
            String vat)
    {
        // This delegates to the twelve-argument constructor, so both forms build the same
        // SendPayment request with the same values.
        this(product, afcId, uuid, pek, language, respKey, fraudproofRandomNumber,
                fraudproofTimestamp, invoiceId, paymentMethod, currencyCode, vat);
    }

    public RequestPayment(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String invoiceId, String paymentMethod, String currencyCode, String vat)
    {
        // The afcId goes through the base split, which applies only to a 40-character id.
        super("com.ixdaria.afc.shop.bean.RequestPayment", "SendPayment", product, afcId, uuid, pek,
                language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        this.invoiceId = invoiceId;
        this.paymentMethod = paymentMethod;
        this.currencyCode = currencyCode;
        this.vat = vat;
    }

    @Override
    protected void preWrite()
    {
        // The common values go first, then the four payment values; vat is written as the string
        // given, with no number checks.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("payment-method", paymentMethod);
        updateValue("currency-code", currencyCode);
        updateValue("vat", vat);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // The base fields are read first, then the four payment values as strings.
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        paymentMethod = getStringValue("payment-method");
        currencyCode = getStringValue("currency-code");
        vat = getStringValue("vat");
    }
}
