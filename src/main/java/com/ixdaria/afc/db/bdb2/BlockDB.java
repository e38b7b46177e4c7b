/*
 * Opens one table either on disk or in memory and routes every row operation to the matching
 * backend under one synchronized monitor. File tables pass inserts and deletes to the Bptree
 * tagged with the BlockFile's current sequence, replace rows by restaging their value node, and
 * use commit, close and closeClean to move the journal toward the data file. Memory tables keep
 * one value per key in a TreeMap ordered by IKey.compareTo. Reads, writes, size and commit first
 * call checkState, and a row's TableCache entry is dropped when the row is replaced or deleted.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbOpenException;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.db.bdb.RowId;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A table of the block database (version 2): a B+ tree in a BlockFile whose changes go through the
 * table's journal (see BlockFile). Changes made since the last commit() are staged under one
 * sequence number; commit() writes them to the journal and syncs it, and applies the commits before
 * it to the data file; close() applies all. A reopen replays what the journal holds beyond the last
 * applied sequence. A table without a folder and
 * configuration is a memory table: its rows (unique keys) live in a sorted map only.
 */
public class BlockDB implements IBlockDB, IBptreeConstants
{
    private final Object owner;
    private final BlockDBConfig config;
    private final String name;
    private final BlockFile blockFile;
    private final Bptree tree;
    private final TreeMap memoryMap;
    private final TableCache cache;
    private final boolean uniqueKey;
    private boolean closed;

    /**
     * @param owner       the object the table belongs to (may be null)
     * @param config      the table configuration (key and value classes, files); null with a null
     *                    dir for a memory table
     * @param dir         the folder of the table when the configuration names no data file
     * @param tableName   the table name
     * @param createNew   delete an existing table first
     * @param create      create the table when it does not exist
     * @param accessMode  "r" to read only, else read and write
     * @param cacheSize   rows kept in the row cache
     * @param blockSize   bytes of one physical block of the data file
     * @param nodeSize    keys of a tree node before it is split
     */
    public BlockDB(Object owner, BlockDBConfig config, File dir, String tableName, boolean createNew, boolean create,
                   String accessMode, int cacheSize, int blockSize, short nodeSize, int fileSizeExponent,
                   byte journalSizeExponent, int maxFiles, int journalFiles, int maxRows, int minRows, int cacheBlocks,
                   int threads) throws DatabaseException
    {
        this.owner = owner;
        this.config = config;
        this.name = tableName;
        // uniqueKey follows the mode: it is true only for memory tables, whose map holds one row
        // per key, and file tables pass false to BlockFile.
        this.uniqueKey = config == null;
        if (config == null)
        {
            // A folder without a configuration is refused, so a memory table is made only when
            // both are null.
            if (dir != null)
                throw new BdbOpenException("[BlockDB] Table '" + tableName + "' in '" + dir + "' has no configuration");
            blockFile = null;
            tree = null;
            memoryMap = new TreeMap(new java.util.Comparator()
            {
                public int compare(Object a, Object b)
                {
                    // Ordering delegates to the key's own compareTo, so stored keys must be
                    // mutually comparable IKey instances.
                    return ((IKey) a).compareTo(b);
                }
            });
        }
        else
        {
            // Existence is checked before the BlockFile is built, so isNew reflects the file as it
            // was before opening; createNew always counts as new.
            boolean isNew = createNew || !configuredFile(config, dir, tableName).exists();
            blockFile = new BlockFile(config, dir, tableName, createNew, create, !"r".equalsIgnoreCase(accessMode), blockSize,
                nodeSize, uniqueKey, cacheSize);
            // The configuration is written only for a new table opened writable, so read-only
            // opens never write it.
            if (isNew && blockFile.isWritable())
                saveConfig(config);
            tree = new Bptree(blockFile, false);
            memoryMap = null;
        }
        cache = new TableCache(cacheSize, this);
    }

    private static File configuredFile(BlockDBConfig config, File dir, String tableName)
    {
        String p = config.getDataFilePath();
        // An explicit data file path wins; otherwise the file is the table name plus the
        // configured extension inside dir.
        return p != null ? new File(p) : new File(dir, tableName + config.getFileExtension());
    }

    /** Writes a table configuration to its file. */
    public static void saveConfig(BlockDBConfig config) throws DatabaseException
    {
        config.save();
    }

    public final String getName()
    {
        return name;
    }

    public final Object getOwner()
    {
        return owner;
    }

    public final Bptree getTree()
    {
        return tree;
    }

    public final boolean isMemoryMode()
    {
        return memoryMap != null;
    }

    public final TreeMap getMemoryMap()
    {
        return memoryMap;
    }

    final TableCache getCache()
    {
        return cache;
    }

    public final boolean isUniqueKey()
    {
        return uniqueKey;
    }

    /** Throws when the table is closed or was left inconsistent. */
    public final void checkState()
    {
        if (closed)
            throw new IllegalStateException("[BlockDB.checkState] Table '" + name + "' is closed");
        // Consistency is checked only for file tables; a memory table fails here only when closed.
        if (blockFile != null && !blockFile.isConsistent())
            throw new IllegalStateException("[BlockDB.checkState] Table '" + name + "' is not consistent");
    }

    private long seq()
    {
        return blockFile.getCurrentSeq();
    }

    /** Adds a row. */
    public final synchronized void insert(IKey key, IValue value) throws DatabaseException
    {
        checkState();
        if (isMemoryMode())
        {
            // The value records its key before it is stored, and put on the map replaces any row
            // with an equal key.
            value.setKey(key);
            memoryMap.put(key, value);
            return;
        }
        tree.insert(key, value, seq());
    }

    public final void put(IKey key, IValue value) throws DatabaseException
    {
        insert(key, value);
    }

    public final synchronized void put(IValue row, IValue value) throws DatabaseException
    {
        checkState();
        if (isMemoryMode())
        {
            // Removing first makes the map store row's own key object, even when an equal key was
            // already present.
            memoryMap.remove(row.getKey());
            memoryMap.put(row.getKey(), value);
            value.setKey(row.getKey());
            return;
        }
        RowId id = row.getRowID();
        // A file row is located by its row id, so only a value read from the table, carrying key
        // and row id, can be replaced.
        if (id == null || row.getKey() == null)
            throw new DatabaseException("[BlockDB.put] The row to replace carries no key or row id: " + row);
        // The node at the row's position is reused: the new value takes over the old key and row
        // id before the node is staged.
        TreeValueNode vn = tree.readValueNode(id.getPosition(), row.getKey(), (byte) 0);
        value.setKey(row.getKey());
        value.setRowID(id);
        vn.setValue(value);
        // DatabaseException is caught first and rethrown unchanged, so only other IOExceptions are
        // wrapped.
        try
        {
            blockFile.stage(vn);
        }
        catch (DatabaseException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new DatabaseException("[BlockDB.put] " + e.getMessage(), e);
        }
        // The cached copy is dropped only after a successful stage, so a failed write leaves the
        // cache as it was.
        cache.remove(row.getKey(), row);
    }

    /** The first row of a key, or null. */
    public final synchronized IValue getFirst(IKey key)
    {
        checkState();
        // With unique keys, the map lookup is the only row; for file tables, the first match the
        // tree finds is returned.
        if (isMemoryMode())
            return (IValue) memoryMap.get(key);
        TreeValueNode vn = tree.find(key);
        return vn == null ? null : vn.getValue();
    }

    /** Deletes the row a value was read from. */
    public final synchronized void delete(IValue value) throws DatabaseException
    {
        checkState();
        // The cache entry is dropped before the branch, so both modes forget it even if the tree
        // removal then throws.
        cache.remove(value.getKey(), value);
        if (isMemoryMode())
        {
            memoryMap.remove(value.getKey());
            return;
        }
        tree.removeValue(value, seq());
    }

    /** Deletes every row of a key; false when there was none. */
    public final synchronized boolean delete(IKey key)
    {
        checkState();
        if (isMemoryMode())
            return memoryMap.remove(key) != null;
        return tree.remove(key, -1);
    }

    public final void remove(IValue value) throws DatabaseException
    {
        delete(value);
    }

    public final Iterator list(IKey min, IKey max, boolean excludeMax)
    {
        return new RowIterator(this, min, max, excludeMax, (byte) 0, (byte) 0);
    }

    public final Iterator listRange(IKey min, IKey max, boolean excludeMax, byte minFlag, byte maxFlag)
    {
        return new RowIterator(this, min, max, excludeMax, minFlag, maxFlag);
    }

    /** Every row in key order. */
    public final Iterator iterator()
    {
        // A null min with the unbounded key as max and excludeMax false covers every row.
        return list(null, com.ixdaria.afc.db.bdb.IBptree.UNBOUNDED_KEY, false);
    }

    public final synchronized int size()
    {
        checkState();
        return isMemoryMode() ? memoryMap.size() : tree.size();
    }

    public final synchronized void commit() throws DatabaseException
    {
        checkState();
        // Memory tables have no journal, so commit does nothing beyond checkState.
        if (isMemoryMode())
            return;
        // As in put, DatabaseException passes through and other IOExceptions are wrapped with the
        // table name.
        try
        {
            blockFile.commitSeq();
        }
        catch (DatabaseException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new DatabaseException("[BlockDB.commit] Cannot commit '" + name + "': " + e.getMessage(), e);
        }
    }

    /** Commits and closes. */
    public final synchronized void close() throws IOException
    {
        // Closing twice is a no-op.
        if (closed)
            return;
        try
        {
            // Read-only or inconsistent files are closed without committing or applying.
            if (blockFile != null && blockFile.isWritable() && blockFile.isConsistent())
            {
                commit();
                blockFile.applyAll();
            }
        }
        finally
        {
            // The finally block marks the table closed, clears the cache and closes the file even
            // when commit or applyAll throws.
            closed = true;
            cache.clear();
            if (blockFile != null)
                blockFile.close();
        }
    }

    /** Commits, empties the journal and closes. */
    public final synchronized void closeClean() throws IOException
    {
        // Uses the same guards as close; resetJournal runs only after applyAll has moved every
        // commit into the data file.
        if (!closed && blockFile != null && blockFile.isWritable() && blockFile.isConsistent())
        {
            commit();
            blockFile.applyAll();
            blockFile.resetJournal();
        }
        // close then finds the table still open and commits again before closing the file.
        close();
    }

    /** Closes the table and deletes its files and configuration. */
    public final synchronized void delete() throws IOException
    {
        // Marked closed first so any later row operation fails in checkState.
        closed = true;
        if (blockFile != null)
        {
            blockFile.close();
            // Files are deleted only after the BlockFile has been closed.
            blockFile.deleteFiles(true);
        }
        else
            memoryMap.clear();
    }

    @Override
    public String toString()
    {
        // Memory tables show "memory" in place of a file path.
        return "BlockDB[" + name + (blockFile == null ? ", memory" : ", " + blockFile.getFile().getPath()) + "]";
    }
}
