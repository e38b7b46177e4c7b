package com.alrero.backupcmd;

/**
 * Options of a file stream (BaseFileStream); the tar restore uses the defaults.
 */
public class StreamOptions
{
}
