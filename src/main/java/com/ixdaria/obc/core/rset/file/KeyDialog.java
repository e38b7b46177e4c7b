package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.DialogResult;

/**
 * Asks the user for an encryption key when none of the keys of the restore fits a file.
 */
public interface KeyDialog
{
    /** Shows the question for the file (name), the job that needs a key ("" when any) and the key tried last. */
    DialogResult prompt(String name, String job, String lastKey);

    /** The key entered at the last prompt. */
    String getKey();
}
