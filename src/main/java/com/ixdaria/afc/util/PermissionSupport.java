/*
 * Decides once, when the class loads, whether the default file system offers the "posix" attribute
 * view. The resulting flag never changes afterwards.
 */
package com.ixdaria.afc.util;

import java.nio.file.FileSystems;

/** Whether this file system keeps POSIX permissions, so they can be restored. */
public class PermissionSupport
{
    public static final boolean enabled = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    private PermissionSupport()
    {
    }
}
