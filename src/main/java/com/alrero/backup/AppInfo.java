/*
 * Static accessors for what the window shows. The product name comes from BackupOptions and the
 * edition from the loaded project's product type. The title joins the two with a space, or is the
 * name alone while no edition is known. clearSession blanks the current profile's login token.
 */
package com.alrero.backup;

import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * What the client window shows of the application: its name, edition, title, icon and colour.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	public static String getProductName()
	{
		return BackupOptions.getAppName();
	}

	/** The installation's edition name; "" before the project is loaded. */
	public static String getEdition()
	{
		return ProjectInfo.getProductType() == null ? "" : ProjectInfo.getProductType().getEditionName();
	}

	public static String getTitle()
	{
		String edition = getEdition();
		// Example: name "Backup" with edition "Pro" gives "Backup Pro"; with an empty edition it
		// gives "Backup".
		return edition.isEmpty() ? getProductName() : getProductName() + " " + edition;
	}

	/** The window icon (blank: the product art is not shipped). */
	public static Image getIcon()
	{
		return new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
	}

	public static Color getDefaultColor()
	{
		return new Color(0, 122, 204);
	}

	/** Forgets the signed-in session: the password of a profile that is not to keep it. */
	public static void clearSession()
	{
		ProjectInfo info = ProjectContext.getProjectInfo();
		// Only a non-empty token is overwritten, so a profile without one is left as it is.
		if (info != null && info.getProfile() != null && info.getProfile().getLoginToken().length() > 0)
		{
			info.getProfile().updateValue("login-token", "");
		}
	}
}
