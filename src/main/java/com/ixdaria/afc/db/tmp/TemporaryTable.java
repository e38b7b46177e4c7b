package com.ixdaria.afc.db.tmp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table of rows held for one job, ordered by the row class's {@link SortKey} field (or by the
 * rows' natural order when they are Comparable). A row is found by a probe row with the same key.
 */
public class TemporaryTable<T>
{
    private final Object database;
    private final Class<T> rowClass;
    private final TreeMap<T, T> rows;
    private final boolean unique;
    // Without unique: the insertion number of each stored row, which orders the rows of one key.
    private final java.util.IdentityHashMap<T, Long> added = new java.util.IdentityHashMap<T, Long>();
    private long next = 0;
    private String name;
    private boolean closed = false;

    /**
     * @param database the job's temporary database (kept for the caller)
     * @param rowClass class of the rows
     * @param unique   true: a row with the key of an existing row replaces it; false: both are kept,
     *                 in insertion order, and a probe finds or deletes one of them
     * @param cacheRows rows the caller expects to keep in memory (kept for the caller)
     */
    public TemporaryTable(Object database, Class<T> rowClass, boolean unique, int cacheRows)
    {
        this.database = database;
        this.rowClass = rowClass;
        this.unique = unique;
        final Comparator<T> byKey = comparatorOf(rowClass);
        this.rows = new TreeMap<T, T>(unique ? byKey : (a, b) -> {
            int c = byKey.compare(a, b);
            Long x = added.get(a), y = added.get(b);
            // a probe (not a stored row) matches every row of its key
            return c != 0 || x == null || y == null ? c : x.compareTo(y);
        });
        this.name = rowClass.getSimpleName();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static <T> Comparator<T> comparatorOf(Class<T> c)
    {
        SortKey key = c.getAnnotation(SortKey.class);
        if (key != null)
        {
            final Field f = fieldOf(c, key.field());
            final int sign = key.order() == TemporaryTable$SortOrder.DESCEND ? -1 : 1;
            return (a, b) -> {
                try
                {
                    Comparable x = (Comparable) f.get(a), y = (Comparable) f.get(b);
                    if (x == null || y == null)
                        return x == y ? 0 : x == null ? -sign : sign;
                    return sign * x.compareTo(y);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            };
        }
        if (Comparable.class.isAssignableFrom(c))
            return (a, b) -> ((Comparable) a).compareTo(b);
        throw new IllegalArgumentException(c.getName() + " has no @SortKey and is not Comparable");
    }

    private static Field fieldOf(Class<?> c, String name)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + c.getName());
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Object getDatabase()
    {
        return database;
    }

    /** A closed table fails its calls as a closed database does. */
    private void check() throws java.sql.SQLException
    {
        if (closed)
            throw new java.sql.SQLException(name + " is closed");
    }

    public synchronized void insert(T row) throws java.sql.SQLException
    {
        check();
        if (!unique && !added.containsKey(row))
            added.put(row, next++);
        rows.put(row, row);
    }

    /** The stored row with the key of the probe, or null. */
    public synchronized T find(T probe) throws java.sql.SQLException
    {
        check();
        return rows.get(probe);
    }

    /** Replaces the stored row (found by the key of old) with the new row. */
    public synchronized void update(T old, T row) throws java.sql.SQLException
    {
        check();
        added.remove(rows.remove(old));
        if (!unique && !added.containsKey(row))
            added.put(row, next++);
        rows.put(row, row);
    }

    public synchronized boolean delete(T probe) throws java.sql.SQLException
    {
        check();
        T row = rows.remove(probe);
        added.remove(row);
        return row != null;
    }

    public synchronized int size()
    {
        return rows.size();
    }

    /** Iterates over a snapshot of the rows in key order. */
    public synchronized TemporaryTableIterator<T> iterator() throws java.sql.SQLException
    {
        check();
        return new TemporaryTableIterator<T>(new ArrayList<T>(rows.values()));
    }

    public synchronized void close()
    {
        rows.clear();
        added.clear();
        closed = true;
    }
}
