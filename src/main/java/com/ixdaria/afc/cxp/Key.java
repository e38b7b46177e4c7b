/*
 * Holds one node of a settings tree in memory: an ordered map of typed values and an ordered list
 * of child keys, with typed getters that parse the stored text and throw when it cannot be read.
 * The update methods all go through put, which keeps a replaced value's display attributes and
 * sets the modified flag. read and fromElement rebuild a tree from XML depth first, choosing each
 * child's class through createKey and newKey, and toElement writes it back after preWrite. copy
 * and clone reuse that round trip, so a copy runs preWrite on the source and postRead on the
 * target.
 */
package com.ixdaria.afc.cxp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.jdom.Element;

/**
 * A key of the settings tree: named by its ID (by custom the name of its class), it holds typed
 * values and sub-keys, and is written to and read from XML ({@code <Key name="ID">} with
 * {@code <Value>} and {@code <Key>} children).
 * <p>
 * Subclasses keep their settings in fields: preWrite puts the fields into values and sub-keys
 * before the key is written, postRead takes them back after the key (and all its sub-keys) has
 * been read. A sub-key is read as an instance of the class its ID names where there is one (with
 * a no-argument constructor), else as a plain Key (see createKey).
 * <p>
 * A value that is missing, or cannot be read as the type asked for, throws the exception
 * valueNotFound / invalidValue give (a ValueAccessException); getSubKeys(String) throws
 * subKeyNotFound's (an ElementNotFoundExpt) when there is no sub-key of that ID. Subclass
 * families may give their own, more specific unchecked exceptions there.
 */
public class Key implements IKey, Property, Cloneable, java.io.Serializable
{
    /**
     * The key's name, also the name attribute that toElement writes; read never changes it, and
     * copy keeps the target's own ID.
     */
    private String id;
    /**
     * Decides, when this key is passed to a parent's addSubKey, whether siblings of the same ID
     * are kept; the parent's own flag plays no part there.
     */
    private boolean allowMultiple;
    private boolean readOnly;
    /**
     * Set only by put with save true; read clears it, and removeValue, clearValues and setValue
     * leave it as it is.
     */
    private boolean modified;
    /**
     * Insertion order is the order in which values are written; putting a name that is already
     * there keeps its place, so updating a value does not move it in the XML.
     */
    private LinkedHashMap<String, KeyValue> values = new LinkedHashMap<String, KeyValue>();
    /**
     * May hold several keys of one ID: addSubKey and setSubKey remove same-ID keys first, but read
     * appends every child as it was written.
     */
    private ArrayList<Key> subKeys = new ArrayList<Key>();

    public Key(String id)
    {
        this(id, false, false);
    }

    public Key(String id, boolean allowMultiple, boolean readOnly)
    {
        this.id = id;
        this.allowMultiple = allowMultiple;
        this.readOnly = readOnly;
    }

    public String getID()
    {
        return id;
    }

    public String getKeyName()
    {
        return id;
    }

    public boolean isAllowMultiple()
    {
        return allowMultiple;
    }

    public void setAllowMultiple(boolean allowMultiple)
    {
        this.allowMultiple = allowMultiple;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /** Whether a value was changed with save since the key was built or read. */
    public boolean isModified()
    {
        return modified;
    }

    // ---- the exceptions of this key family

    protected RuntimeException valueNotFound(String name)
    {
        // These factories return rather than throw, so callers write throw valueNotFound(..) and
        // subclasses can override them to supply their own exception types; each message starts
        // with the key's ID in brackets.
        return new ValueAccessException("[" + id + "] value not found: " + name);
    }

    protected RuntimeException invalidValue(String name, String type, String data)
    {
        // Example: reading value port, holding abc, as an integer on key Net gives the message
        // [Net] value port is not a integer: abc.
        return new ValueAccessException("[" + id + "] value " + name + " is not a " + type + ": " + data);
    }

    protected RuntimeException subKeyNotFound(String keyName)
    {
        return new SettingRuntimeException.ElementNotFoundExpt("[" + id + "] sub-key not found: " + keyName);
    }

    // ---- values

    public List<KeyValue> getValues()
    {
        // A snapshot in insertion order: adding to or removing from the list does not change the
        // key, though its elements are the key's own objects.
        return new ArrayList<KeyValue>(values.values());
    }

    public KeyValue getValue(String name)
    {
        // Returns null when there is no value of that name; unlike the typed getters it does not
        // throw.
        return values.get(name);
    }

    public boolean hasValue(String name)
    {
        return values.containsKey(name);
    }

    public void removeValue(String name)
    {
        values.remove(name);
    }

    public void clearValues()
    {
        values.clear();
    }

    /** Removes all values and sub-keys. */
    public void clear()
    {
        values.clear();
        subKeys.clear();
    }

    /** Sets a value as it is (used when reading). */
    public void setValue(KeyValue value)
    {
        // Stores the given object under its name, replacing any value of that name, and does not
        // mark the key modified.
        values.put(value.getName(), value);
    }

    private void put(String name, String type, String data, boolean save)
    {
        // A replaced value keeps its visibility, attributes, inherit flag, read-only flag, alias
        // and comment; only the type and data change. A value first read as a string and then
        // updated with an int therefore becomes an integer value with the same attributes.
        // String-typed values are built as StringValue, as KeyValue.read does.
        KeyValue old = values.get(name);
        KeyValue kv = old == null ? (KeyValue.STRING.equals(type) ? new StringValue(name, data) : new KeyValue(name, type, data))
            : KeyValue.STRING.equals(type)
                ? new StringValue(name, old.isVisible(), old.getAttributes(), old.isInheritParentAttribs(), old.isReadOnly(), old.getValueAlias(), old.getComment(), data)
                : new KeyValue(name, type, old.isVisible(), old.getAttributes(), old.isInheritParentAttribs(), old.isReadOnly(), old.getValueAlias(), old.getComment(), data);
        values.put(name, kv);
        // With save false the value changes without marking the key modified.
        if (save)
        {
            modified = true;
        }
    }

    public void updateValue(String name, String value)
    {
        // The overloads without save pass true, so an ordinary update marks the key modified.
        updateValue(name, value, true);
    }

    public void updateValue(String name, String value, boolean save)
    {
        put(name, KeyValue.STRING, value, save);
    }

    public void updateValue(String name, boolean value)
    {
        updateValue(name, value, true);
    }

    public void updateValue(String name, boolean value, boolean save)
    {
        put(name, KeyValue.BOOLEAN, String.valueOf(value), save);
    }

    public void updateValue(String name, int value)
    {
        updateValue(name, value, true);
    }

    public void updateValue(String name, int value, boolean save)
    {
        put(name, KeyValue.INTEGER, String.valueOf(value), save);
    }

    public void updateValue(String name, long value)
    {
        updateValue(name, value, true);
    }

    public void updateValue(String name, long value, boolean save)
    {
        put(name, KeyValue.LONG, String.valueOf(value), save);
    }

    public void updateValue(String name, double value)
    {
        updateValue(name, value, true);
    }

    public void updateValue(String name, double value, boolean save)
    {
        // String.valueOf(double) gives text that Double.parseDouble reads back to the same double,
        // e.g. 1e20 is written as 1.0E20.
        put(name, KeyValue.DOUBLE, String.valueOf(value), save);
    }

    private KeyValue find(String name)
    {
        // Used by every getter without a default, so a missing name always fails through
        // valueNotFound, which subclasses may override.
        KeyValue kv = values.get(name);
        if (kv == null)
        {
            throw valueNotFound(name);
        }
        return kv;
    }

    public String getStringValue(String name)
    {
        return find(name).getString();
    }

    public String getStringValue(String name, String defaultValue)
    {
        KeyValue kv = values.get(name);
        // The default stands both for a missing value and for one whose data is null, such as a
        // Value element written without data.
        return kv == null || kv.getString() == null ? defaultValue : kv.getString();
    }

    private boolean toBoolean(KeyValue kv)
    {
        // The text is trimmed and compared ignoring case: " Yes " gives true and "n" gives false,
        // while "1", an empty text or null data throws invalidValue's exception.
        String s = kv.getString() == null ? "" : kv.getString().trim();
        if ("true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s))
        {
            return true;
        }
        if ("false".equalsIgnoreCase(s) || "N".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s))
        {
            return false;
        }
        throw invalidValue(kv.getName(), KeyValue.BOOLEAN, kv.getString());
    }

    public boolean getBooleanValue(String name)
    {
        return toBoolean(find(name));
    }

    public boolean getBooleanValue(String name, boolean defaultValue)
    {
        KeyValue kv = values.get(name);
        // The default applies only when the name is missing; a present value that is not a boolean
        // still throws.
        return kv == null ? defaultValue : toBoolean(kv);
    }

    private long toLong(KeyValue kv, String type)
    {
        try
        {
            // Null data makes trim throw a NullPointerException, which the catch turns into the
            // same invalid-value error as unparsable text.
            return Long.parseLong(kv.getString().trim());
        }
        catch (RuntimeException e)
        {
            throw invalidValue(kv.getName(), type, kv.getString());
        }
    }

    public int getIntegerValue(String name)
    {
        KeyValue kv = find(name);
        // The text is parsed as a long first, so that an out-of-range number can be told apart:
        // 3000000000 parses, but casting it to int gives -1294967296, which differs, so it is
        // rejected as not an integer.
        long l = toLong(kv, KeyValue.INTEGER);
        if (l != (int) l)
        {
            throw invalidValue(name, KeyValue.INTEGER, kv.getString());
        }
        return (int) l;
    }

    public int getIntegerValue(String name, int defaultValue)
    {
        // As with the other defaults, a present value that does not parse still throws rather than
        // returning defaultValue.
        return values.containsKey(name) ? getIntegerValue(name) : defaultValue;
    }

    public long getLongValue(String name)
    {
        return toLong(find(name), KeyValue.LONG);
    }

    public long getLongValue(String name, long defaultValue)
    {
        return values.containsKey(name) ? getLongValue(name) : defaultValue;
    }

    public double getDoubleValue(String name)
    {
        KeyValue kv = find(name);
        try
        {
            // Double.parseDouble also accepts forms such as NaN, Infinity or 1e3, so these pass as
            // valid doubles.
            return Double.parseDouble(kv.getString().trim());
        }
        catch (RuntimeException e)
        {
            throw invalidValue(name, KeyValue.DOUBLE, kv.getString());
        }
    }

    public double getDoubleValue(String name, double defaultValue)
    {
        return values.containsKey(name) ? getDoubleValue(name) : defaultValue;
    }

    // ---- sub-keys

    public List<IKey> getSubKeys()
    {
        // A snapshot: changing the list leaves the key's sub-keys as they are.
        return new ArrayList<IKey>(subKeys);
    }

    /** The sub-keys of an ID, in order; throws subKeyNotFound's exception when there is none. */
    public List<Key> getSubKeys(String keyName)
    {
        // A null keyName never matches here, so it always throws; removeSubKeys, by contrast,
        // matches keys whose ID is null.
        List<Key> list = new ArrayList<Key>();
        for (Key k : subKeys)
        {
            if (k.id != null && k.id.equals(keyName))
            {
                list.add(k);
            }
        }
        if (list.isEmpty())
        {
            throw subKeyNotFound(keyName);
        }
        return list;
    }

    /** The sub-keys that are instances of a class, in order (an empty list when there is none). */
    public <T> List<T> getSubKeys(Class<T> type)
    {
        // Matches by class, not by ID, so keys of subclasses of type are included.
        List<T> list = new ArrayList<T>();
        for (Key k : subKeys)
        {
            if (type.isInstance(k))
            {
                list.add(type.cast(k));
            }
        }
        return list;
    }

    /**
     * The first sub-key of an ID, or null; typed as the caller's key type (a key family's own Key
     * subclass), which the sub-keys read into that family have.
     */
    @SuppressWarnings("unchecked")
    public <K extends Key> K getSubKey(String keyName)
    {
        // The cast is not checked here; if the first match is not of the caller's type, a
        // ClassCastException arises where the caller assigns the result.
        for (Key k : subKeys)
        {
            if (k.id != null && k.id.equals(keyName))
            {
                return (K) k;
            }
        }
        return null;
    }

    /**
     * Adds a sub-key (a null key is ignored). A key that does not allow multiples replaces the
     * sub-keys of its ID.
     */
    public void addSubKey(Key key)
    {
        if (key == null)
        {
            return;
        }
        // The added key's own flag decides, not the parent's. For example, adding a second Color
        // key that does not allow multiples removes the first, and the new key goes to the end of
        // the list.
        if (!key.isAllowMultiple())
        {
            removeSubKeys(key.id);
        }
        subKeys.add(key);
    }

    /** Puts a sub-key in place of all the sub-keys of its ID. */
    public void setSubKey(Key key)
    {
        if (key == null)
        {
            return;
        }
        // Unlike addSubKey, this replaces the same-ID keys whatever allowMultiple says.
        removeSubKeys(key.id);
        subKeys.add(key);
    }

    public void removeSubKeys(String keyName)
    {
        for (Iterator<Key> i = subKeys.iterator(); i.hasNext();)
        {
            Key k = i.next();
            // Null-aware: a null keyName removes the sub-keys whose ID is null.
            if (k.id == null ? keyName == null : k.id.equals(keyName))
            {
                i.remove();
            }
        }
    }

    public void removeSubKey(Key key)
    {
        // Matches by equals, which Key itself does not override, so for a plain Key only that very
        // object is removed, first occurrence only.
        subKeys.remove(key);
    }

    // ---- writing and reading

    /** Puts the fields of a subclass into values and sub-keys; called before the key is written. */
    protected void preWrite()
    {
    }

    /** Takes the fields of a subclass from the values and sub-keys read; called after reading. */
    protected void postRead() throws SettingException
    {
    }

    /** Writes one value into the element of this key. */
    protected void writeValue(KeyValue value, Element keyElement)
    {
        value.write(keyElement);
    }

    /** This key (after preWrite) and its sub-keys as an element. */
    public Element toElement()
    {
        // preWrite runs first so a subclass's fields are in the values before they are written;
        // each sub-key's toElement runs its own preWrite in turn.
        preWrite();
        Element e = new Element("Key");
        // A null ID is written as an empty name, which fromElement reads back as a plain key with
        // ID "".
        e.setAttribute("name", id == null ? "" : id);
        // Flags are written only when set, which matches read: a missing attribute leaves the flag
        // unchanged.
        if (allowMultiple)
        {
            e.setAttribute("allow-multiple", "Y");
        }
        if (readOnly)
        {
            e.setAttribute("read-only", "Y");
        }
        for (KeyValue v : values.values())
        {
            writeValue(v, e);
        }
        for (Key k : subKeys)
        {
            e.addContent(k.toElement());
        }
        return e;
    }

    /** Reads a key written by toElement, as an instance of the class its ID names where there is one. */
    public static Key fromElement(Element e) throws SettingException
    {
        // The name attribute is tried as a class name, so an element named after a concrete Key
        // subclass is read into that subclass. A missing name gives null, which newKey turns into
        // a plain Key with a null ID.
        Key k = newKey(e.getAttributeValue("name"));
        k.read(e);
        return k;
    }

    /**
     * Replaces the values and sub-keys of this key by those of the element (the key's own ID
     * stays), then calls postRead.
     */
    public void read(Element e) throws SettingException
    {
        // Everything is cleared first, so reading into a key that already has values leaves none
        // of the old ones behind.
        values.clear();
        subKeys.clear();
        // ORed with the current flag: a set attribute turns it on, and a missing one never turns
        // it off, so a subclass constructed with allowMultiple true keeps it. For this reason copy
        // sets the flags before calling read.
        allowMultiple = "Y".equals(e.getAttributeValue("allow-multiple")) || allowMultiple;
        readOnly = "Y".equals(e.getAttributeValue("read-only")) || readOnly;
        // Children other than Value and Key elements are skipped.
        for (Iterator i = e.getChildren().iterator(); i.hasNext();)
        {
            Element c = (Element) i.next();
            if ("Value".equals(c.getName()))
            {
                // When a value name appears twice, the later one is kept, in the place of the
                // first.
                setValue(KeyValue.read(c));
            }
            else if ("Key".equals(c.getName()))
            {
                // createKey lets a subclass family choose the class of its sub-keys. Each sub-key
                // is fully read, including its own postRead, before it is added, so a parent's
                // postRead sees finished children.
                Key k = createKey(c.getAttributeValue("name"));
                k.read(c);
                // Added directly, not through addSubKey, so several children of one ID are all
                // kept even when they do not allow multiples.
                subKeys.add(k);
            }
        }
        // Cleared before postRead, so an update with save true inside postRead still marks the key
        // modified.
        modified = false;
        postRead();
    }

    /** A new, empty sub-key of an ID, to be read into. */
    protected Key createKey(String keyName)
    {
        return newKey(keyName);
    }

    private static Key newKey(String keyName)
    {
        try
        {
            // not initialized before it is known to be a key class
            Class<?> c = Class.forName(keyName, false, Key.class.getClassLoader());
            // Only concrete subclasses of Key are built; their no-argument constructor may be
            // private, since it is made accessible. Any failure falls through to a plain Key: an
            // unknown class, a missing constructor, a constructor that throws, or a LinkageError
            // while loading.
            if (Key.class.isAssignableFrom(c) && !java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
            {
                java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                return (Key) ctor.newInstance();
            }
        }
        catch (Exception ex)
        {
            // no class of that name to read it as
        }
        catch (LinkageError ex)
        {
            // no class of that name to read it as
        }
        // The fallback for every name that is not such a class, including null and ordinary IDs
        // such as Colors, which then keep the name as their ID.
        return new Key(keyName);
    }

    // ---- copying

    /** A deep copy, as an instance of this key's class. */
    public Object clone()
    {
        // Tries this key's class by name; for a class newKey cannot build, it returns a plain Key,
        // which the class check below catches.
        Key k = newKey(getClass().getName());
        if (k.getClass() != getClass())
        {
            // The copy is then a plain Key, not an instance of this key's class.
            k = new Key(id);
        }
        // Needed because the instance came from a constructor: Key has no no-argument constructor,
        // so cloning a plain Key goes through newKey's fallback and starts with the class name as
        // its ID.
        k.id = id;
        return clone(k);
    }

    /** Makes target a deep copy of this key (values, sub-keys and the fields read from them) and returns it. */
    public Key clone(Key target)
    {
        target.copy(this);
        return target;
    }

    /** Makes this key a deep copy of orig (values, sub-keys and the fields read from them) and returns it. */
    public Key copy(IKey orig)
    {
        // Copying from itself, or from an IKey that is not a Key, changes nothing.
        if (orig == this || !(orig instanceof Key))
        {
            return this;
        }
        Key o = (Key) orig;
        // The round trip through an element makes the copy deep: read rebuilds every value and
        // sub-key, with createKey choosing the sub-key classes. Along the way orig's preWrite and
        // this key's postRead both run.
        Element e = o.toElement();
        // Set before read because read only ORs the flags in; this way the target ends with orig's
        // flags even when its own were set.
        allowMultiple = o.allowMultiple;
        readOnly = o.readOnly;
        try
        {
            read(e);
        }
        catch (SettingException ex)
        {
            // postRead may throw a checked SettingException; here it becomes unchecked, so copy
            // and clone need no throws clause.
            throw new SettingRuntimeException("[" + id + "] copy failed: " + ex.getMessage(), ex);
        }
        return this;
    }

    /** copy, for callers holding the key by its interface. */
    public IKey copy_2(IKey orig)
    {
        return copy(orig);
    }

    // ---- helpers for subclasses

    /** Null-safe equality of two settings. */
    protected boolean isEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** The text of a setting; "null" for null. */
    protected String toString(Object o)
    {
        return String.valueOf(o);
    }

    public String toString()
    {
        // Example: a key Net with value port=8080 and no sub-keys gives Net[port=8080]; any
        // sub-keys are appended in the same bracket form.
        return id + values.values() + (subKeys.isEmpty() ? "" : subKeys.toString());
    }
}
