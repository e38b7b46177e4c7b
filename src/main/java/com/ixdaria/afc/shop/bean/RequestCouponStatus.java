/*
 * The coupon check request is sent with action name VerifyCoupon and carries a coupon code and an
 * invoice id beside the common request fields.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestCouponStatus extends AbstractShopReqApi
{
    private String couponCode;
    private String invoiceId;
    
    public RequestCouponStatus()
    {
        super("com.ixdaria.afc.shop.bean.RequestCouponStatus");
    }
    
    public RequestCouponStatus (
        String product, String ctaId, String uuid, String pek, String language,
        byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
        String couponCode, String invoiceId)
    {
        // ctaId fills the base's afcId parameter, so only a 40-character value is split into
        // reseller, computer and location ids.
        super ("com.ixdaria.afc.shop.bean.RequestCouponStatus", "VerifyCoupon", product, ctaId, uuid,
            pek, language, respKey, fraudproofRandomNumber, fraudproofTimestamp);
        
        this.couponCode = couponCode;
        this.invoiceId = invoiceId;
    }
    
    @Override
    protected void preWrite()
    {
        // Common values are written first, then coupon-code and invoice-id.
        super.preWrite();
        
        updateValue ("coupon-code", couponCode);
        updateValue ("invoice-id", invoiceId);
    }
    
    @Override
    protected void postRead() throws ConfigException
    {
        super.postRead();
        
        // Both are read as strings once the base fields are set.
        couponCode = getStringValue ("coupon-code");
        invoiceId = getStringValue ("invoice-id");
    }
}
