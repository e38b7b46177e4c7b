/*
 * Response keys are built on this base class. It holds a status, a message and the two fraudproof
 * numbers common to every shop response, and maps them to and from fixed value names. Subclasses
 * extend preWrite and postRead, calling the super method first. The one-argument constructor gives
 * an empty key for reading; the five-argument one builds a response ready to write.
 */
package com.ixdaria.afc.shop;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

public abstract class AbstractShopRespApi extends Key implements ShpConstant
{
	private String status;
	private String message;
	private long fraudproofRandomNumber;
	private long fraudproofTimestamp;

    public AbstractShopRespApi(String rootKeyName)
    {
        super(rootKeyName);
        setAllowMultiple(true);
    }

    public AbstractShopRespApi(String rootKeyName, String status, String message,
            long fraudproofRandomNumber, long fraudproofTimestamp)
    {
        // Delegating here means both constructors call setAllowMultiple(true).
        this(rootKeyName);
        this.status = status;
        this.message = message;
        this.fraudproofRandomNumber = fraudproofRandomNumber;
        this.fraudproofTimestamp = fraudproofTimestamp;
    }

    public final String getStatus()
    {
        return status;
    }

    public final String getMessage()
    {
        return message;
    }

    public final long getFraudproofRandomNumber()
    {
        return fraudproofRandomNumber;
    }

    public final long getFraudproofTimestamp()
    {
        return fraudproofTimestamp;
    }

    @Override
    protected void preWrite()
    {
        // Values are not cleared: the subclasses that keep their data as values (not fields)
        // would lose it. The fixed names below are simply overwritten.
        updateValue("status", status);
        updateValue("message", message);
        updateValue("fraudproof-random-number", fraudproofRandomNumber);
        updateValue("fraudproof-timestamp", fraudproofTimestamp);
    }

    @Override
    protected void postRead() throws ConfigException
    {
        // All four fields are replaced from the stored values, so getters return what was read and
        // not what a constructor set.
        status                      = getStringValue("status");
        message                     = getStringValue("message");
        fraudproofRandomNumber      = getLongValue("fraudproof-random-number");
        fraudproofTimestamp         = getLongValue("fraudproof-timestamp");
    }
}
