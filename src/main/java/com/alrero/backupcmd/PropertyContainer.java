package com.alrero.backupcmd;

/**
 * Marks a holder of named request or event properties.
 */
public interface PropertyContainer
{
}
