/*
 * The delivery status request uses the common request fields with action name GetDeliveryStatus
 * and adds one invoice id.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestDeliveryStatus extends AbstractShopReqApi
{
    private String invoiceId;

    public RequestDeliveryStatus()
    {
        // This builds an empty instance for reading; the fields stay unset until postRead.
        super("com.ixdaria.afc.shop.bean.RequestDeliveryStatus");
    }

    public RequestDeliveryStatus(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String invoiceId)
    {
        // The afcId goes through the base split, which applies only to a 40-character id.
        super("com.ixdaria.afc.shop.bean.RequestDeliveryStatus", "GetDeliveryStatus", product,
                afcId, uuid, pek, language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        this.invoiceId = invoiceId;
    }

    @Override
    protected void preWrite()
    {
        // The base values are written first, then invoice-id.
        super.preWrite();
        updateValue("invoice-id", invoiceId);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        super.postRead();
        invoiceId = getStringValue("invoice-id");
    }
}
