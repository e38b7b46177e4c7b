/*
 * The receipt request uses the common request fields with action name GetReceipt and adds one
 * receipt id.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestReceipt extends AbstractShopReqApi
{
    private String receiptId;

    public RequestReceipt()
    {
        super("com.ixdaria.afc.shop.bean.RequestReceipt");
    }

    public RequestReceipt(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String receiptId)
    {
        // The afcId goes through the base split, which applies only to a 40-character id.
        super("com.ixdaria.afc.shop.bean.RequestReceipt", "GetReceipt", product, afcId, uuid, pek,
                language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        this.receiptId = receiptId;
    }

    @Override
    protected void preWrite()
    {
        // The base values are written first, then receipt-id.
        super.preWrite();
        updateValue("receipt-id", receiptId);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        super.postRead();
        receiptId = getStringValue("receipt-id");
    }
}
