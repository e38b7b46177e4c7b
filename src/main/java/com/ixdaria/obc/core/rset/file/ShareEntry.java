/*
 * Contract between a downloading worker and a list item that reuses the download: getSourceFile
 * names the file it waits for, and setTargetFile hands it over.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.ListItem;

import java.io.File;

/**
 * An entry of a restore's work list that restores the same downloaded file to another target: the
 * worker that downloads its source file hands the file to it (setTargetFile) instead of moving it.
 */
public interface ShareEntry extends ListItem
{
    File getSourceFile();

    void setTargetFile(File target);
}
