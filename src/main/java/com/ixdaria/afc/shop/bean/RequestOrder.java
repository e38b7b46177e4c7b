/*
 * The order request uses the common request fields with action name GetOrder and adds invoice id,
 * currency code, coupon code and version.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestOrder extends AbstractShopReqApi
{
    private String invoiceId;
    private String currencyCode;
    private String couponCode;
    private String version;

    public RequestOrder()
    {
        super("com.ixdaria.afc.shop.bean.RequestOrder");
    }

    public RequestOrder(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String invoiceId, String currencyCode, String couponCode, String version)
    {
        // The trailing parameters run invoiceId, currencyCode, couponCode, version, an order
        // unlike RequestCatalogue's currencyCode, version, couponCode. All are Strings, so a
        // swapped call still compiles.
        super("com.ixdaria.afc.shop.bean.RequestOrder", "GetOrder", product, afcId, uuid, pek,
                language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        this.invoiceId = invoiceId;
        this.currencyCode = currencyCode;
        this.couponCode = couponCode;
        this.version = version;
    }

    @Override
    protected void preWrite()
    {
        // The common values go first, then the four order values.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
        updateValue("currency-code", currencyCode);
        updateValue("coupon-code", couponCode);
        updateValue("version", version);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // The inherited fields are read first, then the four order values, each as a string.
        super.postRead();
        invoiceId = getStringValue("invoice-id");
        currencyCode = getStringValue("currency-code");
        couponCode = getStringValue("coupon-code");
        version = getStringValue("version");
    }
}
