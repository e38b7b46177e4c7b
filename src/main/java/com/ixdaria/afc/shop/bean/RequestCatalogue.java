/*
 * The catalogue request uses the common request fields with action name GetCatalogue, and adds
 * currency code, version and coupon code.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestCatalogue extends AbstractShopReqApi
{
    private String currencyCode;
    private String version;
    private String couponCode;

    public RequestCatalogue()
    {
        // This builds an empty instance for reading; postRead fills every field, including the
        // inherited ones.
        super("com.ixdaria.afc.shop.bean.RequestCatalogue");
    }

    public RequestCatalogue(String product, String afcId, String uuid, String pek, String language,
            byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp, String currencyCode,
            String version, String couponCode)
    {
        // The afcId goes through the base split, which applies only to a 40-character id.
        super("com.ixdaria.afc.shop.bean.RequestCatalogue", "GetCatalogue", product, afcId, uuid, pek,
                language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        this.currencyCode = currencyCode;
        this.version      = version;
        this.couponCode   = couponCode;
    }

    @Override
    protected void preWrite()
    {
        // The common values go first, and the three catalogue values are added after them.
        super.preWrite();
        updateValue("currency-code", currencyCode);
        updateValue("version", version);
        updateValue("coupon-code", couponCode);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // The superclass reads the common fields before this class reads its three.
        super.postRead();
        currencyCode = getStringValue("currency-code");
        version      = getStringValue("version");
        couponCode   = getStringValue("coupon-code");
    }
}
