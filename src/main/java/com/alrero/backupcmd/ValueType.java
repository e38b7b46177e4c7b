/*
 * Value tags whose ordinal is written, so reordering the constants changes the stored tags.
 */
package com.alrero.backupcmd;

/**
 * Type tag written before a value by Serializer.writeValue2; the ordinal is the stored tag.
 */
public enum ValueType {
    Null, Boolean, Byte, Char, Double, Float, Integer, Long, Short, String;
}
