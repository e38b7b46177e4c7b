package com.ixdaria.afc.db.bdb;

import com.alrero.backup.FileTableException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A value made of several IValue entries. They are kept in a map keyed by each entry's toString(),
 * so entries with the same string form replace each other.
 */
public abstract class IBptree$AbstractValueSet implements IBptree$IValue, Tagged {
    private HashMap<String, IBptree$IValue> values;

    private IBptree$IKey key;

    private RowId rowID;

    /**
     * Construct a 0-byte object.
     */
    protected IBptree$AbstractValueSet() {
        this(null, new HashMap<String, IBptree$IValue>(), null);
    }

    /**
     * Copies the key and row id, and builds a new map that holds the same entry objects. The
     * entries themselves are shared with valSet.
     */
    public IBptree$AbstractValueSet(IBptree$AbstractValueSet valSet) {
        this(new RowId(valSet.rowID), new HashMap<String,
                IBptree$IValue>(valSet.values), (IBptree$IKey) ((valSet.key == null) ? null : valSet.key.copy()));
    }

    private IBptree$AbstractValueSet(RowId rowID, HashMap<String, IBptree$IValue> valueSet,
            IBptree$IKey key) {
        this.rowID = rowID;
        this.values = valueSet;
        this.key = key;
    }

    /**
     * Supplies the empty entry that parseBytes fills. Each call must return a fresh object,
     * because every parsed entry is kept in the map.
     */
    public abstract IBptree$IValue newIValue();

    /**
     * Returns the live map, so changes made through it change this set.
     */
    public HashMap getValue() {
        return values;
    }

    public void setValueSet(HashMap<String, IBptree$IValue> valueSet) {
        this.values = valueSet;
    }

    public RowId getRowID() {
        return rowID;
    }

    public void setRowID(RowId rowID) {
        this.rowID = rowID;
    }

    public IBptree$IKey getKey() {
        return key;
    }

    public void setKey(IBptree$IKey key) {
        this.key = key;
    }

    // IBptree.IValue method
    public int write(byte[] dest, int pos, int maxLen) {
        try {
            // lets the handler below catch an IOException passed up undeclared
            if (false) {
                throw (IOException) null;
            }
            for (IBptree$IValue value:values.values()) {
                pos = value.write(dest, pos, Integer.MAX_VALUE);
            }
        } catch (IOException ioex) {
            throw rethrow(new DatabaseException(
                    "[IBptree.AbstractValueSet.write] " + "Error=" + ioex.getMessage(), ioex));
        }
        return pos;
    }

    // IBptree.IValue method
    @Override
    public int getBytesSize() {
        // Sizes the set by running write with no destination, so every entry's write must accept a
        // null array. For example, entries of 3 and 5 bytes give 8.
        return write(null, 0, Integer.MAX_VALUE);
    }

    // IBptree.IValue method
    public int parseBytes(byte[] bytes, int pos, int len) throws DatabaseException {
        // Discards any previous entries. Entries are then read until len bytes have been consumed.
        this.values = new HashMap<String, IBptree$IValue>();

        int end = pos + len;
        while (pos < end) {
            IBptree$IValue v;
            // Each entry is offered the rest of the array rather than just up to end, so an entry
            // must find its own length.
            pos = (v=newIValue()).parseBytes(bytes, pos, bytes.length - pos);
            // A parsed entry whose string form matches an earlier one overwrites it, so the set
            // can hold fewer entries than were stored.
            values.put(v.toString(),v);
        }
        return pos;
    }

    /**
     * Remove a value
     *
     * @param val
     *            The value to remove
     * @return true if the value existed and was removed
     */
    public boolean removeValue(IBptree$IValue val) {
        // Looks up by string form, so a different object that prints the same text is also
        // removed.
        if (values.remove(val == null ? null : val.toString()) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add a value, keyed by its string form
     *
     * @param val
     *            The value to add
     * @return true if a value with the same string form was replaced
     */
    public boolean addValue(IBptree$IValue val) {
        // toString() is called on val, so val must not be null.
        if (values.put(val.toString(),val) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check the value exists or not
     *
     * @param val
     *            The value to check
     * @return true if the values contain this value
     */
    public boolean containsValue(IBptree$IValue val) {
        // Matches by the entries' equals, not by their string form.
        return values.containsValue(val);
    }

    @Override
    public boolean equals(Object other) {
        try {
            // lets the handler below catch a FileTableException passed up undeclared
            if (false) {
                throw (FileTableException) null;
            }
            if (!(other instanceof IBptree$AbstractValueSet)) {
                throw new RuntimeException(
                        "[IBptree.AbstractValueSet.compareTo] " + "other is not of "
                                + "SimpleRow type!");
            }

            IBptree$AbstractValueSet oR;
            oR = (IBptree$AbstractValueSet) other;

            // A set without a row id never equals anything, not even itself.
            if (rowID == null || oR.rowID == null) {
                return false;
            }

            if ((rowID.equals(oR.getRowID())) && (key.equals(oR.key)) && (isContentEqual(other))) {
                return true;
            } else {
                return false;
            }
        } catch (FileTableException cre) {
            throw new RuntimeException("[IBptree.AbstractValueSet.equals] "
                    + "Unknow FileTableExpt", cre);
        }
    }

    @Override
    public int hashCode() {
        // Equal sets share a row id, so hashing the row id agrees with equals. A row id must be
        // set before this is called.
        return rowID.hashCode();
    }

    /**
     * Print the object
     *
     * @return String format representative of this value
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer(1024);
        if (values != null) {
            Iterator<IBptree$IValue> iter = values.values().iterator();
            while (iter.hasNext()) {
                if (b.length() != 0) {
                    b.append(iter.next().toString());
                }
                b.append(",");
            }
        }
        return MessageFormat.format("[IBptree.AbstractValueSet] "
                        + "IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''",
                (new String[]{((key == null) ? "null" : key.toString()),
                        ((rowID == null) ? "null" : rowID.toString()),
                        b.toString()}));
    }

    /**
     * If the content of the two values are equals. This method can be used to check the
     * inclusion of a set instead of single value at a time using the equals method
     *
     * @param other
     *            the other AbstractValueSet
     */
    private boolean isContentEqual(Object other) {
        if (!(other instanceof IBptree$AbstractValueSet)) {
            throw new RuntimeException("[IBptree.AbstractValueSet.isContentEqual] "
                    + "other is not of " + "AbstractValueSet type!");
        }

        IBptree$AbstractValueSet objSet = (IBptree$AbstractValueSet) other;
        if (values == null) {
            if (objSet.values == null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (objSet.values == null) {
                return false;
            }
        }

        if (values.size() != objSet.values.size()) {
            return false;
        }

        // Entries are matched pairwise by position in each map's iteration order.
        Iterator<IBptree$IValue> iterD = objSet.values.values().iterator();

        for (Object o:values.values()) {
            if (!o.equals(iterD.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Throw a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged. The
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
