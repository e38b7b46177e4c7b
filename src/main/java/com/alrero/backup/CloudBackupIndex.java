/*
 * Gives access to where a cloud set's data folder lies.
 */
package com.alrero.backup;

/**
 * An index of a backup set whose data lies on cloud destinations: the files folder of the set
 * (its home followed by "/files") holds the data the index lists.
 */
public interface CloudBackupIndex
{
    String getFilesDir();
}
