/*
 * A mutable pair of strings, name and value, read through several aliases, with a static lookup
 * over arrays of such pairs.
 */
package com.alrero.backupcmd;

/**
 * A name with a value (e.g. a backup type code with its label, an SQL instance with its path
 * version); also used as a holder that a callee fills in.
 */
public class ArrayUtil
{
  private String name;
  private String value;

  public ArrayUtil()
  {
    // Both fields start null, which toString shows as "null".
    this(null, null);
  }

  public ArrayUtil(String name)
  {
    this(name, null);
  }

  public ArrayUtil(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public final String getName() { return name; }

  public final String getKey() { return name; }

  /** The name, as a message a job stops with. */
  public final String getMessage() { return name; }

  public final void setName(String name) { this.name = name; }

  /** As a holder: the text held (the name). */
  public final String get() { return name; }

  /** As a holder: holds the text (as the name). */
  public final void set(String text) { this.name = text; }

  public final String getValue() { return value; }

  public final String getPathVersion() { return value; }

  public final void setValue(String value) { this.value = value; }

  /** Index of the entry of the given name (or value), or -1. */
  /** Clears the held name and value when the name equals s; true if cleared. */
  public final boolean remove(String s)
  {
    // A null s never clears anything, since a non-null name never equals null.
    if (name == null || !name.equals(s)) return false;
    name = null;
    value = null;
    return true;
  }

  public static int indexOf(ArrayUtil[] list, String s)
  {
    // A null array or null s gives -1, and null entries are skipped. The first entry whose name or
    // value equals s wins, so name "a" at index 0 and value "a" at index 1 gives 0.
    for (int i = 0; list != null && i < list.length; i++)
    {
      if (list[i] != null && s != null && (s.equals(list[i].name) || s.equals(list[i].value)))
      {
        return i;
      }
    }
    return -1;
  }

  public String toString()
  {
    // Prefers the value and falls back to the name.
    return value != null ? value : String.valueOf(name);
  }
}
