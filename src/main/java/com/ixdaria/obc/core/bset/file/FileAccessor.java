package com.ixdaria.obc.core.bset.file;

/**
 * The set's own access to the application's data, which an application command is handed to read
 * it with (a MySQL set's connection, the Lotus set's backup); the command casts it to the kind it
 * needs.
 */
public interface FileAccessor
{
}
