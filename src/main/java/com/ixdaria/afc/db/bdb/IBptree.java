/*
 * Defines the key and value types that the B+tree tables of BlockDB store, each turning itself
 * into bytes and back. A key writes its bytes through getBytes and reads them with parseBytes,
 * where the caller supplies the stored length, except IntegerKey, which always takes four bytes. A
 * value writes itself with write, which also measures when given a null array (getBytesSize relies
 * on this), and parseBytes rebuilds it from a byte range, replacing earlier content. Each value
 * also carries a key and a row id that are set during key-value operations; neither is written,
 * but equals and hashCode depend on the row id.
 */
package com.ixdaria.afc.db.bdb;

import com.alrero.backup.FileTableException;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.StringUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The key and value types of the B+tree tables of BlockDB, as nested types (their binary names,
 * such as IBptree$SimpleKey, are the ones loaded by name).
 */
public interface IBptree
{
  /**
   * Upper bound that means "no upper bound"; compared by identity.
   */
  public static final IKey UNBOUNDED_KEY = new NullKey();

  /** Upper bound of a list over the whole table (= UNBOUNDED_KEY). */
  public static final IKey FULL_RANGE = UNBOUNDED_KEY;
  /**
   * A third name for the same NullKey object, so an identity comparison against any of
   * UNBOUNDED_KEY, FULL_RANGE or MAX_KEY gives the same answer.
   */
  public static final IKey MAX_KEY = UNBOUNDED_KEY;

  /**
   * The implementor must implement compareTo(IKey) method.
   */
  public interface IKey<T> extends Comparable<T>
  {
    /**
     * Get the suggested byte array based on this object.
     * 
     * @return byte array representative of this object
     */
    public byte[] getBytes();

    /**
     * Get the memory size needed to cache this value inside memory.
     * 
     * @return byte size needed to cache this object
     */
    public int getBytesSize();

    /**
     * Parse the provided bytes into this object.
     * 
     * @param val
     *          bytes of which to be interpreted under this class type
     */
    public int parseBytes(byte[] val, int pos, int len);

    /**
     * Get the copy of this object to be stored in Java container object like HashTable
     */
    public Object copy();
  }

  /**
   * The i-value interface of B+tree. A container which hold values.
   */
  public interface IValue
  {
    /**
     * Parse the bytes to get its content.
     * 
     * @param bytes
     *          the byte array given
     * @param offset
     *          the offset where the parsing started
     * @param len
     *          the amount of bytes to be checked
     * @return offset right after the segment of bytes belonged to the value
     */
    public int parseBytes(byte[] bytes, int offset, int len) throws DatabaseException;

    /**
     * Write this object into the bytes array.
     * 
     * @param destBytes
     *          the destination byte array where this object is to be written
     * @param offset
     *          the offset position where this object is to be appended into the destBytes
     * @param len
     *          the number of bytes the object is allowed to write onto the destBytes from the offset
     * @return offset right after the segment of bytes belonged to the object
     */
    public int write(byte[] destBytes, int offset, int len);

    /**
     * Get this object size that is expected to be used by write method.
     * 
     * @return estimated or exact size needed by the write method
     */
    public int getBytesSize();

    /**
     * Each i-value object requires to be associated with an row-id. This method is to be called during
     * key-value retrieval.
     * 
     * @param rowID
     *          Row-id of the i-value within the database
     */
    public void setRowID(RowId rowID);

    /**
     * Get the associated row-id of this i-value object.
     * 
     * @return i-value associated row of the i-value
     */
    public RowId getRowID();

    /**
     * Each i-value object contains an associated key object which from which the i-value is associated.
     * 
     * @param key i-key associated during key-value operation
     */
    public void setKey(IKey key);

    /**
     * Get the associated key
     * 
     * @return the associated i-key
     */
    public IKey getKey();

    /**
     * Get copy clone of this object to be stored cache
     */
    public Object copy();
  }

  /**
   * A value made of several IValue entries. They are kept in a map keyed by each entry's toString(),
   * so entries with the same string form replace each other.
   */
  public static abstract class AbstractValueSet implements IValue, Tagged {
      /**
       * Entries keyed by their toString() text; the whole map is replaced by parseBytes and
       * setValueSet rather than cleared.
       */
      private HashMap<String, IValue> values;

      /**
       * Key attached during key-value operations; write never emits it, so it does not survive a
       * write and parseBytes round trip.
       */
      private IKey key;

      /**
       * Row id attached during key-value operations; equals returns false without it and hashCode
       * reads it directly.
       */
      private RowId rowID;

      /**
       * Construct a 0-byte object.
       */
      protected AbstractValueSet() {
          // Starts with an empty map and no key or row id, so write returns pos unchanged and
          // getBytesSize gives 0 until entries are added.
          this(null, new HashMap<String, IValue>(), null);
      }

      /**
       * Copies the key and row id, and builds a new map that holds the same entry objects. The
       * entries themselves are shared with valSet.
       */
      public AbstractValueSet(AbstractValueSet valSet) {
          // The new HashMap is a shallow copy: adding or removing entries in one set leaves the
          // other's map alone, while the key is duplicated through its copy().
          this(new RowId(valSet.rowID), new HashMap<String,
                  IValue>(valSet.values), (IKey) ((valSet.key == null) ? null : valSet.key.copy()));
      }

      /**
       * Shared by both constructors; it stores its arguments as given, without copying the map or
       * the row id.
       */
      private AbstractValueSet(RowId rowID, HashMap<String, IValue> valueSet,
              IKey key) {
          this.rowID = rowID;
          this.values = valueSet;
          this.key = key;
      }

      /**
       * Supplies the empty entry that parseBytes fills. Each call must return a fresh object,
       * because every parsed entry is kept in the map.
       */
      public abstract IValue newIValue();

      /**
       * Returns the live map, so changes made through it change this set.
       */
      public HashMap getValue() {
          // The map is returned raw, so callers can put entries under any key, but addValue and
          // removeValue only find entries stored under their toString() text.
          return values;
      }

      /**
       * Stores the caller's map itself; its entries must be keyed by toString() for removeValue
       * and addValue to locate them.
       */
      public void setValueSet(HashMap<String, IValue> valueSet) {
          this.values = valueSet;
      }

      public RowId getRowID() {
          return rowID;
      }

      public void setRowID(RowId rowID) {
          this.rowID = rowID;
      }

      public IKey getKey() {
          return key;
      }

      public void setKey(IKey key) {
          this.key = key;
      }

      // IBptree.IValue method
      public int write(byte[] dest, int pos, int maxLen) {
          try {
              // lets the handler below catch an IOException passed up undeclared
              if (false) {
                  throw (IOException) null;
              }
              // Entries go back to back in map iteration order, each with no length limit, so the
              // byte order of entries is not fixed; for example, at pos 4, entries of 3 and 5
              // bytes end at 12.
              for (IValue value:values.values()) {
                  pos = value.write(dest, pos, Integer.MAX_VALUE);
              }
          } catch (IOException ioex) {
              // Wraps the failure in a DatabaseException and throws it unchecked, so callers of
              // write, which declares nothing, can still receive a checked DatabaseException.
              throw rethrow(new DatabaseException(
                      "[IBptree.AbstractValueSet.write] " + "Error=" + ioex.getMessage(), ioex));
          }
          // Offset just past the last entry written; an empty set returns pos unchanged.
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
          this.values = new HashMap<String, IValue>();

          // For example, pos 10 and len 20 loop until pos reaches 30 or more; if an entry reads
          // past that end, the larger offset is what gets returned.
          int end = pos + len;
          while (pos < end) {
              IValue v;
              // Each entry is offered the rest of the array rather than just up to end, so an entry
              // must find its own length.
              pos = (v=newIValue()).parseBytes(bytes, pos, bytes.length - pos);
              // A parsed entry whose string form matches an earlier one overwrites it, so the set
              // can hold fewer entries than were stored.
              values.put(v.toString(),v);
          }
          // Offset after the last entry read, which callers use to continue parsing whatever
          // follows.
          return pos;
      }

      /**
       * Remove a value
       *
       * @param val
       *            The value to remove
       * @return true if the value existed and was removed
       */
      public boolean removeValue(IValue val) {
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
      public boolean addValue(IValue val) {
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
      public boolean containsValue(IValue val) {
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
              // Any argument of another type, null included, throws a RuntimeException rather than
              // returning false.
              if (!(other instanceof AbstractValueSet)) {
                  throw new RuntimeException(
                          "[IBptree.AbstractValueSet.compareTo] " + "other is not of "
                                  + "SimpleRow type!");
              }

              AbstractValueSet oR;
              oR = (AbstractValueSet) other;

              // A set without a row id never equals anything, not even itself.
              if (rowID == null || oR.rowID == null) {
                  return false;
              }

              // All three must match: the row ids, the keys by their own equals, and the entries
              // through isContentEqual.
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
              Iterator<IValue> iter = values.values().iterator();
              while (iter.hasNext()) {
                  if (b.length() != 0) {
                      b.append(iter.next().toString());
                  }
                  b.append(",");
              }
          }
          // Formats key, row id and the built text into one line; the doubled quotes in the
          // pattern print as single quotes.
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
          // Repeats the type check of equals, which has already passed before this method is
          // called from there.
          if (!(other instanceof AbstractValueSet)) {
              throw new RuntimeException("[IBptree.AbstractValueSet.isContentEqual] "
                      + "other is not of " + "AbstractValueSet type!");
          }

          AbstractValueSet objSet = (AbstractValueSet) other;
          // Two null maps count as equal; a null map never equals a non-null one.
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

          // Different sizes end the check before any entry is compared.
          if (values.size() != objSet.values.size()) {
              return false;
          }

          // Entries are matched pairwise by position in each map's iteration order.
          Iterator<IValue> iterD = objSet.values.values().iterator();

          // Each entry is compared with its own equals, so for SimpleValue entries a missing row
          // id on either side makes the whole set unequal.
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

  /**
   * The most simple key to be used containing one single String field.
   */
  public static class SimpleKey<T extends SimpleKey> implements IKey<T>, Tagged
  {
    /**
     * The string field.
     */
    private String f_key;

    /**
     * Create a key without a value; use setKey(String) to set it.
     */
    public SimpleKey()
    {}

    /**
     * Stores k without checks; compareTo treats a null string as the smallest key.
     */
    public SimpleKey(String k)
    {
      f_key = k;
    }

    /**
     * Copies the string reference; strings are immutable, so a later setKey on k does not change
     * this key.
     */
    public SimpleKey(SimpleKey k)
    {
      f_key = k.f_key;
    }

    public void setKey(String key)
    {
      // Replaces the string, so hashCode, equals and compareTo all follow the new value from here
      // on.
      f_key = key;
    }

    public String getKey()
    {
      // Returns the stored string, which is null when the key was built with no value and never
      // set.
      return f_key;
    }

    /**
     * IKey.getBytes method
     * 
     * @return byte representative of this value
     */
    public byte[] getBytes()
    {
      try
      {
        // Every JVM supports UTF-8, so the catch below is not expected to run.
        return (f_key.getBytes("UTF8"));
      }
      catch (UnsupportedEncodingException ioe)
      {
        throw (new RuntimeException("[IBptree.SimpleKey.init] "
                                    + "UnsupportedEncodingException=" + ioe.getMessage()));
      }
    }
  
    public int getBytesSize()
    {
      // Encodes the string on every call. The result is the UTF-8 byte count, not the character
      // count; for example, "é" gives 2.
      return getBytes().length;
    }
  
    /**
     * IBptree.IKey method
     * 
     * @param bytes
     *          the bytes holding the UTF-8 encoded key
     * @param pos
     *          the offset where the key starts
     * @param len
     *          the number of bytes of the key
     */
    public int parseBytes(byte[] bytes, int pos, int len)
    {
      try
      {
        // Takes exactly len bytes, so the caller must know the stored key's length.
        f_key = new String(bytes, pos, len, "UTF8");
      }
      catch (UnsupportedEncodingException ioe)
      {
        throw (new RuntimeException("[IBptree.SimpleKey.parseBytes] "
                                    + "UnsupportedEncodingException=" + ioe.getMessage()));
      }
      // Offset just after the key; for example, pos 4 and len 6 return 10.
      return pos + len;
    }

    public boolean equals(Object other)
    {
      try
      {
        // Only SimpleKey instances can match. Any other type is caught as a ClassCastException and
        // gives false.
        SimpleKey otherKey = (SimpleKey) other;
        // Equality goes through compareTo, so two keys are equal exactly when they order as equal:
        // the same string, or both null.
        if (compareTo((T) otherKey) == 0) return true;
        else return false;
      }
      catch (ClassCastException cce)
      {
        // Reached when the cast fails, so an argument of another type answers false instead of
        // throwing.
        return false;
      }
    }

    /**
     * Compare another string key to this key.
     * 
     * @param other
     *          The other object compared.
     * @return 0 if they are equal. -1 if this value is less than the other key, 1 if this value is larger
     *         than the other
     */
    public int compareTo(T other)
    {
      // The cast lets compareTo accept any SimpleKey subclass, and only the string field takes
      // part in the comparison.
      SimpleKey actualOther = (SimpleKey) other;
      // A null string sorts before any non-null string, and two nulls compare equal.
      if (f_key == null)
      {
        if (actualOther.f_key == null) return 0;
        else return -1;
      }

      // With both strings present, String.compareTo may return any negative or positive number,
      // not just -1 or 1; for example, "a" against "c" gives -2.
      if (actualOther.f_key == null) return (1);
      else return (f_key.compareTo(actualOther.f_key));
    }

    /**
     * Get copy clone of this object to be stored cache
     */
    public Object copy()
    {
      // Strings are immutable, so sharing f_key keeps the copy independent.
      return new SimpleKey<T>(f_key);
    }

    @Override
    public int hashCode()
    {
      // Hashes the string, which matches equals, since equal keys hold equal strings.
      return f_key.hashCode();
    }

    /**
     * Print the objects
     * 
     * @return String format representative of this value
     */
    public String toString()
    {
      // Shows the raw string inside quotes; a key with no string prints as null.
      return ("[IBptree.SimpleKey] Key='" + f_key + "'");
    }
  }

  /**
   * The most simple value to be used containing one single byte array field.
   */
  public static class SimpleValue implements IValue, Tagged
  {
    /**
     * The value bytes.
     */
    private byte[] bytes;

    /**
     * The key and row id are attached during key-value operations and are not part of the written
     * bytes.
     */
    private IKey key;

    /**
     * Row id attached during key-value operations; equals needs it on both sides to return true.
     */
    private RowId rowID;

    /**
     * Create a value without content.
     */
    public SimpleValue()
    {}

    /**
     * Encodes v as UTF-8 into a new array; for example, "ab" gives 2 bytes and "é" gives 2 bytes.
     */
    public SimpleValue(String v)
    {
      try
      {
        // A null string leaves bytes null. write, getBytesSize and getStringValue then fail until
        // bytes are set.
        if (v == null)
        {
          bytes = null;
          // Returns early so the encoding call is never made on a null string.
          return;
        }
        bytes = (v.getBytes("UTF8"));
      }
      catch (UnsupportedEncodingException ioe)
      {
        throw (new RuntimeException("[IBptree.SimpleRow.init] UnsupportedEncodingException="
                                    + ioe.getMessage()));
      }
    }

    public SimpleValue(SimpleValue v)
    {
      // The private constructor copies the byte array, so the new value does not share bytes with v.
      this(new RowId(v.rowID), v.bytes, (IKey) ((v.key == null) ? null : v.key.copy()));
    }

    /**
     * Goes through the private constructor, which copies the array, and leaves key and row id
     * null.
     */
    public SimpleValue(byte[] bytes)
    {
      this(null, bytes, null);
    }

    /**
     * Shared by the byte-array and copy constructors; null bytes stay null instead of becoming an
     * empty array.
     */
    private SimpleValue(RowId rowID, byte[] bytes, IKey key)
    {
      this.rowID = rowID;
      this.key = key;
      if (bytes == null)
      {
        this.bytes = null;
        return;
      }
      // Keeps a private copy, so later changes to the caller's array do not reach this value.
      this.bytes = new byte[bytes.length];
      System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
    }

    /**
     * Decodes the whole array as UTF-8; String's constructor replaces malformed sequences with the
     * replacement character rather than failing.
     */
    public String getStringValue()
    {
      try
      {
        return new String(bytes, "UTF8");
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleValue.getStringValue] "
                                   + "Unexpected UnsupportedEncodingException", ex);
      }
    }

    /**
     * Get the raw bytes of this value
     * @return byte[] representation, null if no bytes 
     */
    public byte[] getValue() {
      // Returns the array itself, not a copy, so writes into it change this value.
      return bytes;
    }
  
    public void setValue(byte[] bytes)
    {
      // Stores the caller's array itself without copying it. getValue likewise returns the live
      // array.
      this.bytes = bytes;
    }

    public RowId getRowID()
    {
      return rowID;
    }

    public void setRowID(RowId rowID)
    {
      this.rowID = rowID;
    }

    public IKey getKey()
    {
      return key;
    }

    public void setKey(IKey key)
    {
      this.key = key;
    }

    public int write(byte[] bytes, int pos, int maxLen)
    {
      // Ignores maxLen. A null destination only measures the value. For example, 5 bytes at pos 10
      // return 15.
      if (bytes != null) System.arraycopy(this.bytes, 0, bytes, pos, this.bytes.length);
      return pos + this.bytes.length;
    }

    public int getBytesSize()
    {
      // Matches how far write advances pos, because write always copies the whole array.
      return bytes.length;
    }

    public int parseBytes(byte[] bytes, int pos, int len) throws DatabaseException
    {
      // Takes exactly len bytes, because the value has no length of its own. Inside an
      // AbstractValueSet, which passes the rest of the array, it consumes everything up to the end.
      this.bytes = new byte[len];
      System.arraycopy(bytes, pos, this.bytes, 0, len);

      return pos + len;
    }

    @Override
    public boolean equals(Object other)
    {
      // Any other type, including null, throws a RuntimeException instead of returning false.
      if (!(other instanceof SimpleValue))
      {
        throw new RuntimeException("[IBptree.SimpleValue.compareTo] " + "other is not of "
                                   + "SimpleRow type!");
      }
      SimpleValue oR = (SimpleValue) other;

      // Values without a row id are never equal, not even to themselves.
      if (rowID == null || oR.rowID == null)
      {
        return false;
      }
      else
      {
        // Row ids, keys and byte contents must all match; Arrays.equals compares contents, not
        // array identity.
        if ((rowID.equals(oR.getRowID())) && (key.equals(oR.key))
            && (Arrays.equals(bytes, oR.bytes)))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }

    @Override
    public int hashCode()
    {
      // All values without a row id hash to -1, which agrees with equals because such values never
      // match.
      if (rowID == null) return -1;
      return rowID.hashCode();
    }

    /**
     * Print the objects
     * 
     * @return String format representative of this value
     */
    public String toString()
    {
      try
      {
        // Content is decoded as UTF-8 only for display, so binary values can print as replacement
        // characters.
        return MessageFormat.format("[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' "
                                    + "Content=''{2}''", (new String[]{(key == null) ? "null"
            : key.toString(), (rowID == null) ? "null" : rowID.toString(),
            (bytes == null) ? "null" : new String(bytes, "UTF8")}));
      }
      catch (UnsupportedEncodingException ioe)
      {
        throw (new RuntimeException("[IBptree.SimpleValue.toString] "
                                    + "UnsupportedEncodingException=" + ioe.getMessage()));
      }
    }

    /**
     * Clone object to be stored.
     */
    public Object clone()
    {
      // Delegates to copy(), so the result is a new SimpleValue with its own byte array;
      // Object.clone is never called.
      return (copy());
    }

    public Object copy()
    {
      // Goes through the copy constructor, so the result has its own bytes and a copied key.
      return new SimpleValue(this);
    }
  }

  /**
   * A value holding a set of String values.
   */
  public static class SimpleValueSet implements IValue, Tagged
  {
    /**
     * The string values.
     */
    private HashSet<String> values;

    /**
     * The strings are kept in a HashSet, so duplicates collapse and the written order follows the
     * set's iteration order.
     */
    private IKey key;

    /**
     * Row id attached during key-value operations; equals and hashCode depend on it.
     */
    private RowId rowID;

    /**
     * Create a value with an empty set.
     */
    public SimpleValueSet()
    {
      // Starts empty with initial capacity 16, so write returns pos unchanged and getBytesSize
      // gives 0.
      values = new HashSet<String>(16);
    }

    public SimpleValueSet(SimpleValueSet v)
    {
      // Builds a new set holding the same strings. Because strings are immutable, later adds or
      // removes on v do not affect the copy.
      this(new RowId(v.rowID), new HashSet<String>(v.values), (IKey) ((v.key == null) ? null : v.key.copy()));
    }

    /**
     * Stores the given set as is; the copy constructor passes a freshly built set, so the copy
     * owns its own.
     */
    private SimpleValueSet(RowId rowID, HashSet<String> values, IKey key)
    {
      this.rowID = rowID;
      this.key = key;
      this.values = values;
    }

    /**
     * Returns the live set, so changes made through it change this value.
     */
    public HashSet getValueSet()
    {
      return values;
    }

    /**
     * Stores the caller's set without copying it, so later changes the caller makes to that set
     * show in this value.
     */
    public void setValueSet(HashSet<String> values)
    {
      this.values = values;
    }

    public RowId getRowID()
    {
      return rowID;
    }

    public void setRowID(RowId rowID)
    {
      this.rowID = rowID;
    }

    public IKey getKey()
    {
      return key;
    }

    public void setKey(IKey key)
    {
      this.key = key;
    }

    public int write(byte[] dest, int pos, int maxLen)
    {
      try
      {
        // lets the handler below catch an IOException passed up undeclared
        // Each string is written with the same encoding and flag that parseBytes gives readString,
        // so both sides must change together. maxLen is not checked.
        for (Object o:values)
        pos = StringUtil.writeString(o.toString(),"UTF8",
                           dest,
                           pos,
                           true);
      }
      catch (IOException ioex)
      {
        throw rethrow(new DatabaseException("[IBptree.SimpleValueSet.getBytes] Error=" + ioex.getMessage(), ioex));
      }
      // Offset after the last string written; for an empty set, pos unchanged.
      return pos;
    }

    public int getBytesSize()
    {
      // Measures by writing with no destination, so write must accept a null array.
      return write(null,0, Integer.MAX_VALUE);
    }

    public int parseBytes(byte[] bytes, int pos, int len) throws DatabaseException
    {
      try
      {
        // lets the handler below catch an UnsupportedEncodingException passed up undeclared
        // Discards previous strings. Strings are then read one after another until len bytes have
        // been consumed, each ending where readString says.
        values = new HashSet<String>(16);

        // For example, pos 0 and len 12 read strings until pos reaches 12; a string that ends past
        // 12 still stops the loop, and its end offset is returned.
        int end = pos + len;
        while (pos < end)
        {
          StringBuffer v = new StringBuffer(256);
          // The return value becomes pos, so each pass starts where the previous string ended, and
          // the text read is collected in v.
          pos = StringUtil.readString(bytes, pos, true, "UTF8", v);
          // Duplicate strings in the stored bytes collapse into one.
          values.add(v.toString());
        }
      }
      catch (UnsupportedEncodingException ioe)
      {
        // Rethrows the encoding failure as a checked DatabaseException, which parseBytes declares.
        throw new DatabaseException("[IBptree.SimpleValueSet.parseBytes] "
                                    + "UnsupportedEncodingException", ioe);
      }

      // Offset after the last string read, used by callers to continue with the next field.
      return pos;
    }

    /**
     * Remove a value<String>
     * 
     * @param val
     *          The string to remove
     * @return true if the value existed and was removed
     */
    public boolean removeValue(String val)
    {
      // Returns false when the string was absent, leaving the set unchanged.
      return values.remove(val);
    }

    /**
     * Add a value<String>
     * 
     * @param val
     *          The string to add
     * @return true if the value not exists and added successfully
     */
    public boolean addValue(String val)
    {
      // Returns false when the string is already present, and the set stays unchanged.
      return values.add(val);
    }

    /**
     * Check the value<String> exists or not
     * 
     * @param val
     *          The string to check
     * @return true if the values contain this value
     */
    public boolean containsValue(String val)
    {
      return values.contains(val);
    }

    @Override
    public boolean equals(Object other)
    {
      try
      {
        // lets the handler below catch a FileTableException passed up undeclared
        if (false)
        {
          throw (FileTableException) null;
        }
        // Any other type, including null, throws instead of returning false.
        if (!(other instanceof SimpleValueSet))
        {
          throw new RuntimeException("[IBptree.SimpleValueSet.compareTo] "
                                     + "other is not of " + "SimpleRow type!");
        }

        SimpleValueSet oR;
        oR = (SimpleValueSet) other;

        // A set without a row id never equals anything, not even itself.
        if (rowID == null || oR.rowID == null)
        {
          return false;
        }

        // Row ids, keys by their own equals, and the string sets must all match.
        if ((rowID.equals(oR.getRowID())) && (key.equals(oR.key)) && (isContentEqual(other)))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (FileTableException cre)
      {
        throw new RuntimeException("[IBptree.SimpleValueSet.equals] " + "Unknow FileTableExpt",
                                   cre);
      }
    }

    @Override
    public int hashCode()
    {
      // Equal sets share a row id, so hashing the row id agrees with equals. A row id must be set
      // first.
      return rowID.hashCode();
    }

    /**
     * Print the object
     * 
     * @return String format representative of this value
     */
    public String toString()
    {
      StringBuffer b = new StringBuffer(1024);

      if (values != null)
      {
        java.util.Iterator<String> iter = values.iterator();
        while (iter.hasNext())
        {
          if (b.length() != 0) b.append(iter.next().toString());
          b.append(",");
        }
      }
      // Builds one display line; the doubled quotes in the pattern print as single quotes.
      return MessageFormat.format("[IBptree.SimpleValueSet] " + "IKey=''{0}'' RowID=''0x{1}'' "
                                  + "Content=''{2}''", (new String[]{(key == null) ? "null"
          : key.toString(), (rowID == null) ? "null" : rowID.toString(), b.toString()}));
    }

    /**
     * Clone object to be stored.
     */
    public Object clone()
    {
      // Delegates to copy(), so the result holds a separate set; Object.clone is never called.
      return (copy());
    }

    public Object copy()
    {
      // The copy holds a new set with the same strings and a key duplicated through its copy().
      return new SimpleValueSet(this);
    }

    /**
     * If the content of the two values are equals. This method can be used to check the inclusion of a set
     * instead of single value at a time using the equals method
     * 
     * @param other
     *          the other SimpleValueSet
     */
    private boolean isContentEqual(Object other)
    {
      if (!(other instanceof SimpleValueSet))
      {
        throw new RuntimeException("[IBptree.SimpleValueSet.isContentEqual] "
                                   + "other is not of " + "SimpleValueSet type!");
      }

      SimpleValueSet objSet = (SimpleValueSet) other;
      // Null sets equal only each other; a null set never equals a non-null one.
      if (values == null)
      {
        if (objSet.values == null) return true;
        else return false;
      }
      else
      {
        if (objSet.values == null) return false;
      }

      if (values.size() != objSet.values.size()) return false;

      // Sizes match, so the sets are equal when every string of this set is in the other set.
      Iterator<String> iterO = values.iterator();
      while (iterO.hasNext())
      {
        if (!objSet.values.contains(iterO.next())) return false;
      }
      return true;
    }

    /**
     * Throw a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
      // The cast to T is erased, so the original checked exception propagates unchanged. The return
      // type only lets callers write "throw rethrow(...)".
      throw (T) thrown;
    }
  }

  /**
   * The key to be used containing a java wrapper integer value.
   */
  public static class IntegerKey implements IKey<IntegerKey>
  {
    /**
     * The integer field.
     */
    private int f_i = 0;

    /**
     * Create 0-value integer key.
     */
    public IntegerKey()
    {
      // Delegates to the int constructor, so the default key holds 0.
      this(0);
    }

    /**
     * Create new integer value.
     * 
     * @param i
     *          The integer value given
     */
    public IntegerKey(int i)
    {
      // Any int is accepted, negatives included; compareTo orders them numerically, so -1 sorts
      // before 0.
      f_i = i;
    }

    /**
     * IKey.getBytes method
     * 
     * @return byte representative of this value
     */
    public byte[] getBytes()
    {
      // Uses the same byte-order flag as parseBytes, so a key read back equals the key written.
      return ByteOrderUtils.toBytes(f_i, true);
    }

    @Override
    public int getBytesSize()
    {
      // Always 4, the width of the int written by getBytes.
      return 4;
    }

    /**
     * IKey.parseBytes method
     * 
     * @param val
     *          Bytes of which an integer key is embedded
     */
    public int parseBytes(byte[] val, int start, int len)
    {
      // Reads exactly 4 bytes from start and ignores len, so start + 4 must fit in val. For example,
      // start 10 returns 14.
      f_i = ByteOrderUtils.toInt(val, start, true);
      // Offset right after the four bytes, so the caller can read the next field from there.
      return start + 4;
    }

    /**
     * Get the integer value of this object
     * 
     * @return the int wrapped by this object
     */
    public int getValue()
    {
      return f_i;
    }

    public Object copy()
    {
      // A new key holding the same int; the int is copied by value, so the copy is independent.
      return new IntegerKey(f_i);
    }

    /**
     * Compare another integer key to this key.
     * 
     * @param other
     *          The other object which should be of this integer instance
     * @return 0 if they are equal. -1 if this value is less than the other key, 1 if this value is larger
     *         than the other
     */
    public int compareTo(IntegerKey other)
    {
      // A null key sorts below every integer key.
      if (other == null) return (1);
      else if (f_i < other.f_i) return (-1);
      else if (f_i > other.f_i) return (1);
      else return (0);
    }

    @Override
    public boolean equals(Object o)
    {
      try
      {
        // A non-IntegerKey argument ends in the ClassCastException branch and gives false. A null
        // argument compares as greater, which also gives false.
        if (compareTo((IntegerKey) o) == 0) return true;
        else return false;
      }
      catch (ClassCastException cce)
      {
        return false;
      }
    }

    @Override
    public int hashCode()
    {
      // Equal keys hold equal ints, so hashing the int agrees with equals.
      return f_i;
    }
  }
}
