/*
 * Carries the key dialog from whoever builds the restore command to the restore; the reference is
 * fixed at construction and may be null.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.rset.file.KeyDialog;

/**
 * The dialogs through which a restore command asks its user: the encryption-key question when the
 * set's own key does not open a file (none in the service: the restore then stops at that file).
 */
public class DialogControllers
{
    private final KeyDialog keyDialog;

    public DialogControllers(KeyDialog keyDialog)
    {
        this.keyDialog = keyDialog;
    }

    public KeyDialog getKeyDialog()
    {
        return keyDialog;
    }
}
