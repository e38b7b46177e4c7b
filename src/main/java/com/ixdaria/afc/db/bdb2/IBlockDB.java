/*
 * Declares the operations on one table of the block database. Rows are added under a key, replaced
 * or removed through a value previously read from the table, and read back as iterators over key
 * ranges. Changes are made durable by commit, and close, closeClean and delete end the table's
 * use.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;

import java.io.IOException;
import java.util.Iterator;

/**
 * A table of the block database as its users see it: rows of (key, value) in key order.
 */
public interface IBlockDB
{
    public String getName();

    /** Adds a row. */
    public void put(IKey key, IValue value) throws DatabaseException;

    /** Replaces the row a value was read from (its key and row id) by another value. */
    public void put(IValue row, IValue value) throws DatabaseException;

    /** Deletes the row a value was read from. */
    public void remove(IValue value) throws DatabaseException;

    /** The values from min (null: the first) to max (IBptree.MAX_KEY: the last). */
    public Iterator list(IKey min, IKey max, boolean excludeMax);

    /**
     * Takes the same bounds as list, plus a flag byte for each end.
     */
    public Iterator listRange(IKey min, IKey max, boolean excludeMax, byte minFlag, byte maxFlag);

    /** Makes the changes since the last commit durable. */
    public void commit() throws DatabaseException;

    public void close() throws IOException;

    /** Commits, empties the journal and closes. */
    public void closeClean() throws IOException;

    /** Closes the table and deletes its files. */
    public void delete() throws IOException;
}
