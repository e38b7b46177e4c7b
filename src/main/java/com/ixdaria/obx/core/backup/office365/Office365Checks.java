/*
 * Both checks are exact, case-sensitive lookups in fixed lists; null gives false.
 */
package com.ixdaria.obx.core.backup.office365;

import java.util.Arrays;
import java.util.List;

/**
 * What the restore browser offers for a backed-up Microsoft 365 item, by its item type (the
 * extension of its name, lower case): a preview of what the client can show itself, or opening
 * an Office document.
 */
public final class Office365Checks
{
	private static final List<String> PREVIEW_TYPES = Arrays.asList("txt", "csv", "log", "xml", "htm", "html", "pdf", "png", "jpg", "jpeg", "gif", "bmp", "eml");
	private static final List<String> OPEN_TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "one", "vsdx", "msg");

	private Office365Checks()
	{
	}

	public static boolean supportsPreview(String itemType)
	{
		// The type must already be lower case and without a dot: "pdf" passes, "PDF" and ".pdf" do
		// not. A type in neither list gives false from both methods.
		return itemType != null && PREVIEW_TYPES.contains(itemType);
	}

	public static boolean supportsOpen(String itemType)
	{
		return itemType != null && OPEN_TYPES.contains(itemType);
	}
}
