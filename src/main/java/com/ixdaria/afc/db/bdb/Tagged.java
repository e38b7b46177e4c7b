package com.ixdaria.afc.db.bdb;

/**
 * Marks the key and value classes whose rows a BlockDB table stores.
 */
public interface Tagged
{
}
