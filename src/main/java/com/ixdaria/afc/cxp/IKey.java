/*
 * Read-only view of a settings-tree key, with its name, typed values and sub-keys, implemented by
 * Key.
 */
package com.ixdaria.afc.cxp;

import java.util.List;

/** A key of the settings tree: its name, its values and its sub-keys. */
public interface IKey extends Node
{
    String getKeyName();

    /** Whether several sub-keys of this name may stand under one parent. */
    boolean isAllowMultiple();

    List<KeyValue> getValues();

    List<IKey> getSubKeys();
}
