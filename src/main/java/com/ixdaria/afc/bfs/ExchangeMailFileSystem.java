/*
 * A typed view that adds nothing of its own to the wrapped base tree.
 */
package com.ixdaria.afc.bfs;

/**
 * The files of a Exchange mailbox backup set.
 */
public class ExchangeMailFileSystem extends TypedFileSystem
{
    public ExchangeMailFileSystem(BaseBackupFileSystem base)
    {
        super(base);
    }
}
