package com.alrero.backupcmd;

/**
 * One serialized entry of a BinaryPropertyFile.
 */
public interface PropertyItem
{
    /**
     * Number of bytes the entry takes when serialized.
     */
    int getSize();
}
