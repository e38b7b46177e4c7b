/*
 * A typed view over the base tree that also carries the set's Exchange option.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of an Exchange Server backup set, with the set's Exchange option (which databases
 * and logs it holds).
 */
public class ExchangeServerFileSystem extends TypedFileSystem
{
    /**
     * Kept as given, without a type, and only returned by the getter.
     */
    private final Object exchangeOption;

    public ExchangeServerFileSystem(BaseBackupFileSystem base, Object exchangeOption)
    {
        super(base);
        this.exchangeOption = exchangeOption;
    }

    public final Object getExchangeOption()
    {
        return exchangeOption;
    }
}
