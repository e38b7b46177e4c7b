/*
 * Shop requests are built on this base class. It holds the fields every request carries: the
 * action name, product, three identifiers, language, response key and two fraudproof numbers. It
 * stores them under fixed value names and reads them back again. Subclasses pass up a root key
 * name and an action name, then extend preWrite and postRead, calling the super method first so
 * their own values follow the common ones. The one-argument constructor gives an empty key that
 * postRead fills; the ten-argument one builds a request ready to write.
 */
package com.ixdaria.afc.shop;

import com.alrero.backupcmd.ByteCodec;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public abstract class AbstractShopReqApi extends Key implements ShpConstant
{
	/**
	 * Each subclass fixes this to one action, e.g. GetCatalogue or SendPayment, and it is written
	 * as action-name.
	 */
	private String actionName;
	private String product;
	private String uuid;
	private String pek;
	private String resellerId;
	private String computerId;
	private String locationId;
	private String language;
	private String respKey;
	/**
	 * Both fraudproof values are copied into the request unchanged and read back with
	 * getLongValue; this class neither creates nor checks them.
	 */
	private long fraudproofRandomNumber;
	private long fraudproofTimestamp;

    public AbstractShopReqApi(String rootKeyName)
    {
        // Every constructor path passes through here, so each request key is created with
        // setAllowMultiple(true).
        super(rootKeyName);
        setAllowMultiple(true);
    }

    /**
     * Used for reading a request of a known action: the other fields stay unset until postRead
     * fills them.
     */
    public AbstractShopReqApi(String rootKeyName, String actionName)
    {
        this(rootKeyName);
        this.actionName = actionName;
    }

    public AbstractShopReqApi(String rootKeyName, String actionName, String product, String afcId,
            String uuid, String pek, String language, byte[] respKey, long fraudproofRandomNumber,
            long fraudproofTimestamp)
    {
        this(rootKeyName);
        this.actionName = actionName;
        this.product = product;

        // a 40-character id holds the reseller, computer and location ids
        if (afcId.length() == 40)
        {
            // This goes through the overridable setter, so a subclass that overrides it
            // (RequestResellerInfo) receives this 8-character slice instead of the resellerId
            // field.
            setResellerId(afcId.substring(0, 8));
            computerId = afcId.substring(8, 32);
            locationId = afcId.substring(32);
        }

        this.uuid                     = uuid;
        this.pek                      = pek;
        this.language                 = language;
        // The raw key bytes are kept only in ByteCodec-encoded form.
        this.respKey                  = ByteCodec.encode(respKey);
        this.fraudproofRandomNumber   = fraudproofRandomNumber;
        this.fraudproofTimestamp      = fraudproofTimestamp;
    }

    public final void setActionName(String actionName)
    {
        this.actionName = actionName;
    }

    public final String getUUID()
    {
        return uuid;
    }

    public final void setUUID(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * The key the shop encrypts its response with, in the ByteCodec-encoded form the request
     * carries.
     */
    public final String getRespEncryptKey()
    {
        return respKey;
    }

    public final long getFraudproofRandomNumber()
    {
        return fraudproofRandomNumber;
    }

    public void setResellerId(String resellerId)
    {
        this.resellerId = resellerId;
    }

    @Override
    protected void preWrite()
    {
        // Values are not cleared: the subclasses that keep their data as values (not fields)
        // would lose it. The fixed names below are simply overwritten.
        updateValue("action-name", actionName);
        updateValue("product", product);
        updateValue("uuid", uuid);
        updateValue("pek", pek);
        updateValue("reseller-id", resellerId);
        updateValue("computer-id", computerId);
        updateValue("location-id", locationId);
        updateValue("language", language);
        updateValue("resp-key", respKey);
        updateValue("fraudproof-random-number", fraudproofRandomNumber);
        updateValue("fraudproof-timestamp", fraudproofTimestamp);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // Every field is overwritten from the stored values, so a key read this way replaces
        // whatever a constructor set.
        actionName                   = getStringValue("action-name");
        product                      = getStringValue("product");
        uuid                         = getStringValue("uuid");
        pek                          = getStringValue("pek");
        resellerId                   = getStringValue("reseller-id");
        computerId                   = getStringValue("computer-id");
        locationId                   = getStringValue("location-id");
        language                     = getStringValue("language");
        respKey                      = getStringValue("resp-key");
        fraudproofRandomNumber       = getLongValue("fraudproof-random-number");
        fraudproofTimestamp          = getLongValue("fraudproof-timestamp");
    }
}
