package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.FolderEntry;

/**
 * Common type for the cloud service classes.
 */
public interface CloudApi extends FolderEntry {

    /** Chunk size of the streamed request bodies (as 002's REST clients). */
    public static final int CHUNKED_ENCODING_SIZE = 64 * 1024;

    /** The debug flag under the name the services read. */
    public static final boolean debug = DEBUG;

}
