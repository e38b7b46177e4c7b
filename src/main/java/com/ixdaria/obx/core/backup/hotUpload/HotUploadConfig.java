/*
 * Boolean.getBoolean reads the property once, at class load; the public field stays writable at
 * runtime.
 */
package com.ixdaria.obx.core.backup.hotUpload;

/** Settings of the backup's upload side: debug logging (system property com.ixdaria.obx.hotupload.debug). */
public class HotUploadConfig
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.obx.hotupload.debug");
}
