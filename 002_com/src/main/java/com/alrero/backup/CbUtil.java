package com.alrero.backup;

import java.awt.Desktop;
import java.net.URI;

/**
 * Helpers of the client UI.
 */
public final class CbUtil
{
	private CbUtil()
	{
	}

	/**
	 * Opens the page in the system browser; returns false where no browser can be started
	 * (headless, or no desktop integration).
	 */
	public static boolean openUrl(String url)
	{
		try {
			if (!java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			System.out.println("[CbUtil.openUrl] Failed to open " + url + ": " + e.getMessage());
		}
		return false;
	}
}
