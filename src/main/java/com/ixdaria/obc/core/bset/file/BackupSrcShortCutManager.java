/*
 * Builds the list of folder paths to back up as shortcuts from the boolean switches in a
 * FileSettings object, and only on Windows. getShortCutPaths checks each switch through the
 * matching is...Enabled predicate. For enabled sections it reads shell-folder and mail-store
 * locations from the registry through the RegistryReader given by ProjectInfo.getWindowsUtil(),
 * and expands environment variables in them. Two of the mail sections are delegated to
 * OutlookShortCutManager, which extends this class to reuse debugEnabled. The class keeps no state
 * besides the debug flag, which is read once when the class loads, so its static methods can be
 * called in any order.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.alrero.backupcmd.AppConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is responsible to detect the short cuts of common files (to be) backup.
 * This class does not provide any open and close method, because it does not keep any state.
 */
public class BackupSrcShortCutManager
{
	/**
	 * Read once at class initialisation, so changing the system property later has no effect on
	 * logging.
	 */
	private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager.debug");

	/**
	 * True only for the value "true" in any letter case; an unset property gives null, and
	 * "true".equalsIgnoreCase(null) is false. Public so the subclass can guard its own debug
	 * output with it.
	 */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	/**
	 * Returns a raw list of String paths, grouped by section in a fixed order: desktop (user, then
	 * all users), documents, favourites (user, then all users), the two delegated mail sections,
	 * then the two registry-driven mail stores. Paths are not de-duplicated across sections. On
	 * Windows a null fileSettings throws IllegalArgumentException; elsewhere an empty list is
	 * returned without looking at the argument.
	 */
	public static ArrayList getShortCutPaths(FileSettings fileSettings)
	{
		// The null check sits inside this branch, so a null fileSettings is rejected only on
		// Windows.
		if (AppConfig.IS_WINDOWS)
		{
			//-----------------
			// Safety assertions
			if (fileSettings == null)
			{
				throw new IllegalArgumentException("[Windows.getBackupSrcShortCutPath] fileSettings cannot be null.");
			}
			ArrayList arr = new ArrayList();
			// -----------------------

			// -----------------------
			// shortcuts for desktop
			if (isDesktopEnabled(fileSettings))
			{
				// Each section collects into its own list and appends it to arr at the end. When
				// getWindowsUtil() returns null, the section contributes nothing but the later
				// sections still run.
				ArrayList safeShortCutPathList = new ArrayList();
				RegistryReader registryReader;
				if ((registryReader = ProjectInfo.getWindowsUtil()) != null)
				{
					// user desktop path
					String usrDesktopRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Desktop";
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] Registry(UsrDesktop)=\"" + usrDesktopRegKey + "\"");
					}
					String usrDesktopRegValue = registryReader.getRegistryString(usrDesktopRegKey);
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(UsrDesktop)=\"" + usrDesktopRegValue + "\"");
					}
					// Null or empty registry values are skipped. Non-empty ones are expanded and
					// added without checking that the folder exists, unlike the mail-store
					// sections below.
					if (!(usrDesktopRegValue == null || "".equals(usrDesktopRegValue)))
					{
						String usrDesktopRegValue_Converted = registryReader.CovertEnvPathToFilePath(usrDesktopRegValue);
						if (debugEnabled)
						{
							System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(UsrDesktop)-%Converted%=\"" + usrDesktopRegValue_Converted + "\"");
						}
						safeShortCutPathList.add(usrDesktopRegValue_Converted);
					}
					// all users desktop path
					String allDesktopRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Desktop";
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] Registry(AllDesktop)=\"" + allDesktopRegKey + "\"");
					}
					String allDesktopRegValue = registryReader.getRegistryString(allDesktopRegKey);
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(AllDesktop)=\"" + allDesktopRegValue + "\"");
					}
					
					// Same rule as the user desktop: both the per-user and the all-users value may
					// be added, so an enabled section can yield zero, one or two paths.
					if (!(allDesktopRegValue == null || "".equals(allDesktopRegValue)))
					{
						String allDesktopRegValue_Converted = registryReader.CovertEnvPathToFilePath(allDesktopRegValue);
						if (debugEnabled)
						{
							System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getDesktopShortCutPath] RegValue(AllDesktop)-%Converted%=\"" + allDesktopRegValue_Converted + "\"");
						}
						safeShortCutPathList.add(allDesktopRegValue_Converted);
					}
				}
				arr.addAll(safeShortCutPathList);
			}
			// -----------------------
			// shortcuts for my document and subfolders
			if (isMyDocEnabled(fileSettings))
			{
				ArrayList safeShortCutPathList = new ArrayList();
				RegistryReader registryReader;
				if ((registryReader = ProjectInfo.getWindowsUtil()) != null)
				{
					String usrMyDocRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal";
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] Registry(MyDoc)=\"" + usrMyDocRegKey + "\"");
					}
					String usrMyDocRegValue = registryReader.getRegistryString(usrMyDocRegKey);
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] RegValue(MyDoc)=\"" + usrMyDocRegValue + "\"");
					}
					if (!(usrMyDocRegValue == null || "".equals(usrMyDocRegValue)))
					{
						String usrMyDocRegValue_Converted = registryReader.CovertEnvPathToFilePath(usrMyDocRegValue);
						if (debugEnabled)
						{
							System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getMyDocShortCutPath] RegValue(MyDoc)-%Converted%=\"" + usrMyDocRegValue_Converted + "\"");
						}
						safeShortCutPathList.add(usrMyDocRegValue_Converted);
					}
				}
				arr.addAll(safeShortCutPathList);
			}

			// -----------------------
			// shortcuts for favorites folder and sub folders
			if (isFavoritesEnabled(fileSettings))
			{
				ArrayList safeShortCutPathList = new ArrayList();
				RegistryReader registryReader;
				if ((registryReader = ProjectInfo.getWindowsUtil()) != null)
				{
					String usrFavoritesRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Favorites";
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] Registry(UsrFavorites)=\"" + usrFavoritesRegKey + "\"");
					}
					String usrFavoritesRegValue = registryReader.getRegistryString(usrFavoritesRegKey);
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(UsrFavorites)=\"" + usrFavoritesRegValue + "\"");
					}
					if (!(usrFavoritesRegValue == null || "".equals(usrFavoritesRegValue)))
					{
						String usrFavoritesRegValue_Converted = registryReader.CovertEnvPathToFilePath(usrFavoritesRegValue);
						if (debugEnabled)
						{
							System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(UsrFavorites)-%Converted%=\"" + usrFavoritesRegValue_Converted + "\"");
						}
						safeShortCutPathList.add(usrFavoritesRegValue_Converted);
					}
					String allFavoritesRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Common Favorites";
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] Registry(AllFavorites)=\"" + allFavoritesRegKey + "\"");
					}
					String allFavoritesRegValue = registryReader.getRegistryString(allFavoritesRegKey);
					if (debugEnabled)
					{
						System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(AllFavorites)=\"" + allFavoritesRegValue + "\"");
					}
					// The all-users favourites value is optional in the same way as the all-users
					// desktop value.
					if (!(allFavoritesRegValue == null || "".equals(allFavoritesRegValue)))
					{
						String allFavoritesRegValue_Converted = registryReader.CovertEnvPathToFilePath(allFavoritesRegValue);
						if (debugEnabled)
						{
							System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getFavoritesShortCutPath] RegValue(AllFavorites)-%Converted%=\"" + allFavoritesRegValue_Converted + "\"");
						}
						safeShortCutPathList.add(allFavoritesRegValue_Converted);
					}
				}
				arr.addAll(safeShortCutPathList);
			}
			// ---------------------
			if (isOutlookEnabled(fileSettings))
			{
				// Delegated entirely; the returned list is empty when no registry reader is
				// available.
				arr.addAll(OutlookShortCutManager.getOutlookShortCutPaths());
			}
			// ---------------------
			if (isOutlookExpressEnabled(fileSettings))
			{
				arr.addAll(OutlookShortCutManager.getOutlookExpressShortCutPaths());
			}
			// ---------------------
			if (isWindowsMailEnabled(fileSettings))
			{
				ArrayList safeShortCutPathList = new ArrayList();
				RegistryReader registryReader;
				if ((registryReader = ProjectInfo.getWindowsUtil()) != null)
				{
					String windowsMailPath;
					// mail store path
					String mailStoreRootRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Mail\\Store Root";
					// The assignment inside the condition reads the store root. The value is
					// expanded, then added only if the folder exists on disk.
					if(
							(windowsMailPath = registryReader.getRegistryString(mailStoreRootRegKey))!=null
							&& 
							!"".equals(windowsMailPath))
					{
						windowsMailPath = registryReader.CovertEnvPathToFilePath(windowsMailPath);
						if (new File(windowsMailPath).exists())
						{
							safeShortCutPathList.add(windowsMailPath);
						}
					}
					// contacts path
					if(safeShortCutPathList.size() > 0 )
					{
						// safeShortCutPathList is new for this section, so a size above zero means
						// the store root was found. The contacts folder under the user profile is
						// therefore only considered when the mail store itself exists, and is also
						// added only if present.
						windowsMailPath = registryReader.CovertEnvPathToFilePath("%USERPROFILE%\\Contacts");
						if (new File(windowsMailPath).exists())
						{
							safeShortCutPathList.add(windowsMailPath);
						}
					}
				}
				arr.addAll(safeShortCutPathList);
			}
			// ---------------------
			if (isWindowsLiveMailEnabled(fileSettings))
			{
				ArrayList safeShortCutPathList = new ArrayList();
				RegistryReader registryReader;
				if ((registryReader = ProjectInfo.getWindowsUtil()) != null)
				{
					String windowsLiveMailPath;
					// mail store path
					String mailStoreRootRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows Live Mail\\Store Root";
					if(
							(windowsLiveMailPath = registryReader.getRegistryString(mailStoreRootRegKey))!=null
							&& 
							!"".equals(windowsLiveMailPath))
					{
						windowsLiveMailPath = registryReader.CovertEnvPathToFilePath(windowsLiveMailPath);
						if (new File(windowsLiveMailPath).exists())
						{
							safeShortCutPathList.add(windowsLiveMailPath);
						}
					}
					
					// contacts path
					if(safeShortCutPathList.size() > 0 )
					{
						String windowsContactsRootPath;
						// get mail contacts root path
						String contactsRootRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders\\Local AppData";
						// Reads the unexpanded User Shell Folders value, so
						// CovertEnvPathToFilePath is needed to resolve variables such as
						// %USERPROFILE% before the path is used.
						if((windowsContactsRootPath = registryReader.getRegistryString(contactsRootRegKey)) != null && !"".equals(windowsContactsRootPath))
						{
							windowsContactsRootPath = registryReader.CovertEnvPathToFilePath(windowsContactsRootPath);
							
							// Guarantees exactly one separator before the suffixes are appended:
							// "C:\x\Local" and "C:\x\Local\" both become "C:\x\Local\".
							if(!windowsContactsRootPath.endsWith("\\"))
							{
								windowsContactsRootPath = windowsContactsRootPath + "\\";
							}
							
							// contact folder named "Windows Live Contacts"
							windowsLiveMailPath = windowsContactsRootPath + "Microsoft\\Windows Live Contacts";
							// Both candidate contact folders are probed independently, so zero,
							// one or both can be added.
							if (new File(windowsLiveMailPath).exists())
							{
								safeShortCutPathList.add(windowsLiveMailPath);
							}
							
							// contact folder named "Contacts" under "Windows Live"
							windowsLiveMailPath = windowsContactsRootPath + "Microsoft\\Windows Live\\Contacts";
							if (new File(windowsLiveMailPath).exists())
							{
								safeShortCutPathList.add(windowsLiveMailPath);
							}
						}
					}
				}
				arr.addAll(safeShortCutPathList);
			}
			// -----------------------
			return arr;
		}
		else
		{
			// A fresh empty list with capacity 0, so callers can iterate it without a null check.
			return new ArrayList(0);
		}
	}

	/**
	 * Answers whether any shortcut section is switched on, without touching the registry. True
	 * does not mean getShortCutPaths will return paths, because registry values or folders may be
	 * missing. A null argument or a non-Windows platform gives false.
	 */
	public static boolean hasShortCutPath(FileSettings fileSettings)
	{
		boolean hasShortCutPath = false;
		if (fileSettings == null)
		{
			return hasShortCutPath;
		}
		if (AppConfig.IS_WINDOWS)
		{
			if (isDesktopEnabled(fileSettings) ||
					isMyDocEnabled(fileSettings) ||
					isFavoritesEnabled(fileSettings) ||
					isOutlookEnabled(fileSettings) ||
					isOutlookExpressEnabled(fileSettings) ||
					isWindowsMailEnabled(fileSettings) ||
					isWindowsLiveMailEnabled(fileSettings))
			{
				hasShortCutPath = true;
			}
		}
		return hasShortCutPath;
	}

	/**
	 * Returns the desktop switch only on Windows; null settings or another platform yield false.
	 */
	public static boolean isDesktopEnabled(FileSettings fileSettings)
	{
		if (fileSettings == null)
		{
			return false;
		}
		if (AppConfig.IS_WINDOWS)
		{
			return fileSettings.getWindowsDesktop();
		}
		else
		{
			return false;
		}
	}

	public static boolean isMyDocEnabled(FileSettings fileSettings)
	{
		if (fileSettings == null)
		{
			return false;
		}
		if (AppConfig.IS_WINDOWS)
		{
			return fileSettings.getWindowsMyDocuments();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks platform before null, the reverse of the two methods above, but the result is the
	 * same false in either case.
	 */
	public static boolean isFavoritesEnabled(FileSettings fileSettings)
	{
		if (!AppConfig.IS_WINDOWS)
		{
			return false;
		}
		if (fileSettings == null)
		{
			return false;
		}
		return fileSettings.getWindowsFavourites();
	}

	public static boolean isOutlookEnabled(FileSettings fileSettings)
	{
		if (!AppConfig.IS_WINDOWS)
		{
			return false;
		}
		if (fileSettings == null)
		{
			return false;
		}
		return fileSettings.getWindowsOutlook();
	}

	public static boolean isOutlookExpressEnabled(FileSettings fileSettings)
	{
		if (!AppConfig.IS_WINDOWS)
		{
			return false;
		}
		if (fileSettings == null)
		{
			return false;
		}
		// Even when the switch is on, this section counts as enabled only on the listed older
		// Windows versions; on any other version the switch is ignored.
		if (AppConfig.IS_WINDOWS_9X ||
				AppConfig.IS_WINDOWS_ME ||
				AppConfig.IS_WINDOWS_NT4 ||
				AppConfig.IS_WINDOWS_2000 ||
				AppConfig.IS_WINDOWS_XP
				)
		{
			if (fileSettings.getWindowsOutlookExpress())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public static boolean isWindowsMailEnabled(FileSettings fileSettings)
	{
		if (!AppConfig.IS_WINDOWS)
		{
			return false;
		}
		if (fileSettings == null)
		{
			return false;
		}
		// Restricted to the two version flags here; the setting is ignored on all others.
		if (AppConfig.IS_WINDOWS_VISTA ||
				AppConfig.IS_WINDOWS_7)
		{
			if (fileSettings.getWindowsMail())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	public static boolean isWindowsLiveMailEnabled(FileSettings fileSettings)
	{
		if (!AppConfig.IS_WINDOWS)
		{
			return false;
		}
		if (fileSettings == null)
		{
			return false;
		}
		// A separate version list from isWindowsMailEnabled. A Windows version that appears in
		// both lists would enable both mail sections at once.
		if (AppConfig.IS_WINDOWS_2000 || 
				AppConfig.IS_WINDOWS_VISTA || 
				AppConfig.IS_WINDOWS_2008 || 
				AppConfig.IS_WINDOWS_8 || 
				AppConfig.IS_WINDOWS_2012 || 
				AppConfig.IS_WINDOWS_10 || 
				AppConfig.IS_WINDOWS_8_1  
				)
		{
			if (fileSettings.getWindowsLiveMail())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

} // end BackupSrcShortCutManager
