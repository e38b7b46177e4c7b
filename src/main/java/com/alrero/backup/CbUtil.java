/*
 * Holds one state code and licence flag of the client and offers static UI helpers: the profile's
 * backup sets, the help language, and sizing, centring and opening the browser.
 */
package com.alrero.backup;

import java.awt.Desktop;
import java.net.URI;

/**
 * Helpers of the client UI.
 */
public final class CbUtil
{
	private final int state;
	private final boolean licensed;

	/**
	 * Gives the default state: code 0, not licensed.
	 */
	private CbUtil()
	{
		this(0, false);
	}

	/**
	 * The client's state as the main panel loaded it: its state code and whether the
	 * installation is licensed.
	 */
	public CbUtil(int state, boolean licensed)
	{
		this.state = state;
		this.licensed = licensed;
	}

	public int getState()
	{
		return state;
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	/**
	 * The backup sets of the signed-in profile; null when no profile is loaded.
	 */
	public static java.util.ArrayList listWizards()
	{
		com.ixdaria.obc.core.ProjectInfo info = com.ixdaria.alrero.ui.ProjectContext.getProjectInfo();
		// Null either when there is no project info or when it has no profile.
		return info == null || info.getProfile() == null ? null : info.getProfile().getBackupSets();
	}

	/** The language of the help pages (en, zh_CN, ...). */
	public static String getHelpLocale()
	{
		// Locale.toString form, so a language with a country reads like "zh_CN".
		return com.ixdaria.alrero.ui.UiMessages.messages.getLocale().toString();
	}

	public static void setFrameSize(java.awt.Window w, int width, int height)
	{
		java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Clamps the window to the screen: 1200x900 asked on a 1024x768 screen gives 1024x768.
		w.setSize(Math.min(width, screen.width), Math.min(height, screen.height));
	}

	public static void centerOnScreen(java.awt.Window w)
	{
		// A null reference component centres the window on the screen.
		w.setLocationRelativeTo(null);
	}

	/**
	 * Opens the page in the system browser; returns false where no browser can be started
	 * (headless, or no desktop integration).
	 */
	public static boolean openUrl(String url)
	{
		try {
			// Headless is tested first, as the Desktop calls cannot work without a display.
			if (!java.awt.GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			// A malformed URI or a failed browse lands here as well; the failure is printed and
			// false is returned.
			System.out.println("[CbUtil.openUrl] Failed to open " + url + ": " + e.getMessage());
		}
		return false;
	}
}
