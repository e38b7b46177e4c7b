package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;

/** The command of an Exchange mail (MAPI) backup set, which a cloud backup set command is given as its callback. */
public interface MapiBackupCmd extends Callback
{
}
