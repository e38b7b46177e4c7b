package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.FolderEntry;

/**
 * Common type for the cloud service classes; it adds nothing to FolderEntry.
 */
public interface CloudApi extends FolderEntry {

}
