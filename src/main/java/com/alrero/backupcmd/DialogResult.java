/*
 * Four outcomes of a question dialog: accept, skip one, skip all, or cancel.
 */
package com.alrero.backupcmd;

/**
 * The button a question dialog was closed with.
 */
public enum DialogResult
{
    OK, SKIP, SKIP_ALL, CANCEL
}
