package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.alrero.backup.ByteBufferImpl;
import com.alrero.backup.Cache;
import com.alrero.backup.RowBuffer;

/**
 * <code>TableCache</code>. This class is to do caching of table rows.
 */
class TableCache
    implements IBptreeConstants
{
    private Cache cache;

    private int putCount = 0;

    private int removeCount = 0;

    private BlockDB db;

    static {
        new LoadMarker();
    }

    /**
     * Made once when TableCache is loaded; it holds nothing.
     */
    static class LoadMarker
    {
    }

    /**
     * Constructor.
     */
    TableCache(int cachesize, BlockDB blockDb)
    {
        // A negative size falls back to 256; zero is passed through unchanged.
        if (cachesize < 0) {
            cachesize = 256;
        }
        cache = new ByteBufferImpl(cachesize);
        db = blockDb;
    }

    /**
     * Add a value to the cache.
     *
     * @param value The value to be stored
     * @return int 0 = not added to cache; 1 = added
     */
    public final int put(IBptree.IKey key, IBptree.IValue value)
    {
        IBptree.IValue csvValue = (IBptree.IValue) value.copy();
        // Values are cached only when keys are unique. Otherwise nothing is stored and 0 is
        // returned.
        if (db.isUniqueKey()) {
            cache.put(key, csvValue);
            return 1;
        }
        return 0;
    }

    final void clear()
    {
        cache.clear();
    }

    /**
     * Remove a value from the cache with key as the input parameter.
     *
     * @param key The key pointing to the value to be removed
     */
    final boolean remove(IBptree.IKey key, IBptree.IValue csvValue)
    {
        if (db.isUniqueKey()) {
            Object value;
            if ((value = cache.remove(key)) != null) {
                return true;
            }
        }
        else {
            // With non-unique keys, the cache holds a RowBuffer per key, and only the matching
            // value is removed from it.
            RowBuffer csvBuffer;
            if ((csvBuffer = (RowBuffer) cache.get(key)) != null) {
                if (csvBuffer.remove(csvValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    final void reset()
    {
        cache.clear();
    }

}
