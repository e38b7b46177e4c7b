/*
 * Reads the entry on disk through FileLinkInfo and adds nothing of its own.
 */
package com.ixdaria.ani.util;

import java.io.File;

/** {@link FileLinkInfo} under the name these callers use. */
public class LinkInfo extends FileLinkInfo
{
    public LinkInfo(File f)
    {
        super(f);
    }
}
