package com.alrero.backupcmd;

/**
 * Marks the top-level settings objects of the configuration tree (a backup set, its in-file delta
 * settings) that are copied and compared as a whole.
 */
public interface ConfigObject
{
}
