/*
 * Checked, and it carries only a message; no cause is kept.
 */
package com.alrero.backupcmd;

/**
 * The files of a backup could not be listed.
 */
public class FileListException extends Exception
{
    public FileListException(String message)
    {
        super(message);
    }
}
