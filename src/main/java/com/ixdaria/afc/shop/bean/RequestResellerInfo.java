/*
 * The reseller info request uses action name GetResellerInfo and keeps its own reseller id in
 * resellerId2, which it writes under the same reseller-id name the base uses.
 */
package com.ixdaria.afc.shop.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.alrero.backupcmd.ConfigException;

public class RequestResellerInfo extends AbstractShopReqApi
{
    private String resellerId2;

    public RequestResellerInfo()
    {
        super("com.ixdaria.afc.shop.bean.RequestResellerInfo");
    }

    public RequestResellerInfo(String product, String afcId, String uuid, String pek,
            String language, byte[] respKey, long fraudproofRandomNumber, long fraudproofTimestamp,
            String resellerId)
    {
        super("com.ixdaria.afc.shop.bean.RequestResellerInfo", "GetResellerInfo", product, afcId,
                uuid, pek, language, respKey, fraudproofRandomNumber, fraudproofTimestamp);

        // The base constructor's setResellerId call already put the afcId slice here through the
        // override; this line replaces it with the explicit argument.
        this.resellerId2 = resellerId;
    }

    @Override
    public final void setResellerId(String resellerId)
    {
        // Redirects every reseller id set, including the base constructor's, into resellerId2, so
        // the base field stays unset.
        this.resellerId2 = resellerId;
    }

    @Override
    protected void preWrite()
    {
        super.preWrite();
        // Written after super.preWrite, so this value replaces the base's reseller-id.
        updateValue("reseller-id", resellerId2);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        super.postRead();
        resellerId2 = getStringValue("reseller-id");
    }
}
