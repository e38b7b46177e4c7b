/*
 * The invoice request uses the common request fields with action name GetInvoice and adds one
 * invoice id.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestInvoice extends AbstractShopReqApi
{
    private String invoiceId;
    
    public RequestInvoice()
    {
        // This builds an empty instance for reading; the fields stay unset until postRead.
        super("com.ixdaria.afc.shop.bean.RequestInvoice");
    }
    
    public RequestInvoice (
        String product, String ctaId, String uuid, String pek, String language,
        byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
        String invoiceId)
    {
        // ctaId fills the base's afcId parameter, so only a 40-character value is split into the
        // three ids.
        super ("com.ixdaria.afc.shop.bean.RequestInvoice", "GetInvoice", product, ctaId, uuid,
            pek, language, respKey, fraudproofRandomNumber, fraudproofTimestamp);
        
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
