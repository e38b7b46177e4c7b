/*
 * Collects mail-data folders and store file paths from the registry for the two mail sections of
 * BackupSrcShortCutManager. getOutlookShortCutPaths first adds a base data folder found from the
 * shell folders or user.home. It then walks three registry sources: version subkeys under the
 * Office key, the messaging-subsystem profiles key, and per-version profile keys. Every path from
 * these sources goes through addUniquePath, which trims, expands, strips a trailing separator and
 * skips paths already covered by a listed entry. getOutlookExpressShortCutPaths reads the store
 * root of the first identity subkey, and adds the address-book file only when that store root was
 * found.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.ani.util.BinaryRegistryEntry;
import com.ixdaria.ani.util.RegistryEntry;
import com.ixdaria.ani.util.RegistryItem;
import com.ixdaria.ani.util.WinRegistryList;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backupcmd.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is responsible to detect the short cuts of Outlook and Outlook Express file.
 */
public final class OutlookShortCutManager extends BackupSrcShortCutManager
{

	/**
	 * Return the path of Outlook PST/OST files.
	 */
	public static ArrayList getOutlookShortCutPaths()
	{
		// Returned as-is, so a missing registry reader gives an empty list rather than null.
		ArrayList outlookPathList = new ArrayList();

		RegistryReader registryReader = null;
		if ((registryReader = ProjectInfo.getWindowsUtil()) == null)
		{
			return outlookPathList;
		}
		// -----------------------
		String username = System.getProperty("user.home");
		if (debugEnabled)
		{
			System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] SystemProperty(user.home)=\"" + username + "\"");
		}
		String outlookDataPath = null;
		// On the 9x/ME branch only the first character of user.home is kept as a drive letter: a
		// home of "C:\..." yields "C:\WINDOWS\Application Data\Microsoft\Outlook".
		if (AppConfig.IS_WINDOWS_9X_ME)
		{
			outlookDataPath = username.substring(0, 1) + ":\\WINDOWS\\Application Data\\Microsoft\\Outlook";
			if (debugEnabled)
			{
				System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook 9xME)=\"" + outlookDataPath + "\"");
			}
		}
		else
		{
			String shellFolderRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
			if (debugEnabled)
			{
				System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Registry(Outlook Non-9xME)=\"" + shellFolderRegKey + "\"");
			}
			String shellFolderRegValue = registryReader.getRegistryString(shellFolderRegKey);
			if (debugEnabled)
			{
				System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] RegValue(Outlook Non-9xME)=\"" + shellFolderRegValue + "\"");
			}
			if (!(shellFolderRegValue == null || "".equals(shellFolderRegValue)))
			{
				String shellFolderRegValue_Converted = registryReader.CovertEnvPathToFilePath(shellFolderRegValue);
				if (debugEnabled)
				{
					System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] RegValue(Outlook Non-9xME)-%Converted%=\"" + shellFolderRegValue_Converted + "\"");
				}
				// Removes one trailing separator so the suffix does not produce a doubled
				// backslash: "C:\x\Local\" becomes "C:\x\Local\Microsoft\Outlook".
				if (shellFolderRegValue_Converted.endsWith("\\"))
				{
					shellFolderRegValue_Converted = shellFolderRegValue_Converted.substring(0, shellFolderRegValue_Converted.length() - 1);
				}
				outlookDataPath = shellFolderRegValue_Converted + "\\Microsoft\\Outlook";
				if (debugEnabled)
				{
					System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook Non-9xME)=\"" + outlookDataPath + "\"");
				}
			}
			else
			{ // fall back to the user home directory
				// Used when the Local AppData value is null or empty; the suffix is appended to
				// user.home after one trailing separator is removed.
				if (username.endsWith("\\"))
				{
					username = username.substring(0, username.length() - 1);
				}
				outlookDataPath = username + "\\Local Settings\\Application Data\\Microsoft\\Outlook";
				if (debugEnabled)
				{
					System.out.println(LogHelper.getLogPrefix() + "[BackupSrcShortCutManager.getOutlookShortCutPath] Path(Outlook Non-9xME)=\"" + outlookDataPath + "\"");
				}
			}
		}
		// The base folder is added directly, not through addUniquePath, and only if it exists. It
		// is added first, so later store paths inside it count as covered and are skipped.
		if (!(outlookDataPath == null || "".equals(outlookDataPath.trim())))
		{
			if (new File(outlookDataPath).exists())
			{
				outlookPathList.add(outlookDataPath);
			}
		}
		// The order decides which entry wins when paths overlap, because addUniquePath keeps the
		// first covering path. None of these three sources checks that the file exists.
		addForcePstPaths(registryReader, outlookPathList);
		addProfileKeyPaths(registryReader, "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows Messaging Subsystem\\Profiles", outlookPathList);
		addProfilesPaths(registryReader, outlookPathList);

		return outlookPathList;
	}

	/**
	 * Returns true only when the path was actually appended. Null arguments, a blank path, or a
	 * path equal to or inside a listed one all return false.
	 */
	private static boolean addUniquePath(RegistryReader registryReader, String path, ArrayList outlookPathList)
	{
		// The trim is assigned back to path within the condition, so the later steps see the
		// trimmed value.
		if (registryReader == null || path == null || "".equals(path = path.trim()) || outlookPathList == null)
		{
			return false;
		}
		else
		{
			// Expansion happens before the duplicate test, so "%X%\a" and its expanded form
			// compare as the same path.
			path = registryReader.CovertEnvPathToFilePath(path);
			if (path.endsWith("\\"))
			{
				path = path.substring(0, path.length() - 1);
			}
			boolean isDup = false;
			for (Iterator iterator = outlookPathList.iterator(); iterator.hasNext();)
			{
				String existedPath = (String)iterator.next();
				// This is a case-insensitive test for the same path or a path inside it. With "C:\Mail" already
				// listed, "c:\mail\a.pst" is skipped. A new path that is a parent of a listed one
				// is still added.
				if (path.equalsIgnoreCase(existedPath) || path.toLowerCase().startsWith(existedPath.toLowerCase() + "\\"))
				{
					isDup = true;
					break;
				}
			}
			if (isDup == false)
			{
				outlookPathList.add(path);
			}
			if (isDup)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * For each subkey of officeRegKey whose remaining name looks like a version, reads the
	 * ForcePSTPath string and offers it to addUniquePath. Null values are rejected there. Returns
	 * true if at least one path was added.
	 */
	private static boolean addForcePstPaths(RegistryReader registryReader, ArrayList outlookPathList)
	{
		if (registryReader == null || outlookPathList == null)
		{
			return false;
		}
		String officeRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Office";
		String pstPathRegKey = "\\Outlook\\ForcePSTPath";
		String verNoPattern = "\\d+\\.\\d+"; // e.g '9.0', '11.0', '12.0'
		boolean isAddPath = false;
		WinRegistryList officeKeys = registryReader.listSubKeys(officeRegKey);
		for (Iterator iterator = officeKeys.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			if (obj instanceof RegistryItem)
			{
				String officeKey = ((RegistryItem)obj).getPath();
				// With the parent prefix replaced by an empty string, a subkey "...\Office\12.0"
				// yields "12.0", which matches verNoPattern, while a name such as "Common" is
				// ignored.
				String verNo = StringSplitter.replace(officeKey, officeRegKey + "\\", "", 1);
				if (verNo.matches(verNoPattern))
				{
					if (addUniquePath(registryReader, registryReader.getRegistryString(officeKey + pstPathRegKey), outlookPathList))
					{
						isAddPath = true;
					}
				}
			}
		}
		return isAddPath;
	}

	/**
	 * Uses the same version filter as addForcePstPaths, then treats "<version>\Outlook\Profiles"
	 * as a profiles root for addProfileKeyPaths. Returns true if any version added a path.
	 */
	private static boolean addProfilesPaths(RegistryReader registryReader, ArrayList outlookPathList)
	{
		if (registryReader == null || outlookPathList == null)
		{
			return false;
		}
		String officeVerRegKey = "HKEY_CURRENT_USER\\Software\\Microsoft\\Office";
		String profileRegKey = "\\Outlook\\Profiles";
		String verNoPattern = "\\d+\\.\\d+"; // e.g '9.0', '11.0', '12.0'
		boolean isAddPath = false;
		WinRegistryList officeKeys = registryReader.listSubKeys(officeVerRegKey);
		for (Iterator iterator = officeKeys.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			if (obj instanceof RegistryItem)
			{
				String officeKey = ((RegistryItem)obj).getPath();
				String verNo = StringSplitter.replace(officeKey, officeVerRegKey + "\\", "", 1);
				if (verNo.matches(verNoPattern))
				{
					if (addProfileKeyPaths(registryReader, officeKey + profileRegKey, outlookPathList))
					{
						isAddPath = true;
					}
				}
			}
		}
		return isAddPath;
	}

	/**
	 * Each subkey of the given key is taken as one profile, and its stores are scanned by
	 * addProfileStorePaths. Returns true if any profile added a path.
	 */
	private static boolean addProfileKeyPaths(RegistryReader registryReader, String path, ArrayList outlookPathList)
	{
		if (registryReader == null || path == null || "".equals(path = path.trim()) || outlookPathList == null)
		{
			return false;
		}
		boolean isAddPath = false;
		WinRegistryList profileKeys = registryReader.listSubKeys(path);
		for (Iterator iterator = profileKeys.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			if (obj instanceof RegistryItem)
			{
				// The parameter is reused to hold each profile subkey; the original root key is no
				// longer needed after listSubKeys.
				path = ((RegistryItem)obj).getPath();
				if (addProfileStorePaths(registryReader, path, outlookPathList))
				{
					isAddPath = true;
				}
			}
		}
		return isAddPath;
	}

	/**
	 * For each store subkey of a profile, looks for the first value named one of three fixed names
	 * and takes at most one path from it. Values with other names are passed over, and a value of
	 * the wrong entry type or one that cannot be decoded is skipped so the search continues.
	 */
	private static boolean addProfileStorePaths(RegistryReader registryReader, String path, ArrayList outlookPathList)
	{
		if (registryReader == null || path == null || "".equals(path = path.trim()) || outlookPathList == null)
		{
			return false;
		}
		boolean isAddPath = false;
		WinRegistryList storeKeys = registryReader.listSubKeys(path);
		for (Iterator iterator = storeKeys.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			if (obj instanceof RegistryItem)
			{
				String storeKey = ((RegistryItem)obj).getPath();
				WinRegistryList storeValues = registryReader.listValues(storeKey);
				for (Iterator valueIterator = storeValues.iterator(); valueIterator.hasNext();)
				{
					Object value = valueIterator.next();
					if (value instanceof RegistryItem)
					{
						String storeName = StringSplitter.replace(((RegistryItem)value).getPath(), storeKey + "\\", "", 1);
						String storePath;
						if ("001f6700".equalsIgnoreCase(storeName))
						{
							// binary value holding a null-terminated UTF-16LE string
							byte[] pstPath;
							// Needs at least the two terminator bytes. A 6-byte value decodes its
							// first 4 bytes, giving 2 UTF-16LE characters; a shorter value, or one
							// that is not a BinaryRegistryEntry, is skipped.
							if (!(value instanceof BinaryRegistryEntry) || (pstPath = ((BinaryRegistryEntry)value).getData()).length < 2)
							{
								continue;
							}
							try
							{
								storePath = new String(pstPath, 0, pstPath.length - 2, "UTF-16LE");
							}
							catch (Throwable e)
							{
								continue;
							}
						}
						else if ("001e6700".equalsIgnoreCase(storeName))
						{
							if (!(value instanceof RegistryEntry))
							{
								continue;
							}
							storePath = ((RegistryEntry)value).getValue();
						}
						else if ("001e6600".equalsIgnoreCase(storeName))
						{
							if (!(value instanceof RegistryEntry))
							{
								continue;
							}
							storePath = ((RegistryEntry)value).getValue();
						}
						else
						{
							continue;
						}
						if (addUniquePath(registryReader, storePath, outlookPathList))
						{
							isAddPath = true;
						}
						// Stops after the first recognised value in this store, even when
						// addUniquePath rejected it as blank or covered, so later matching values
						// of the same store are never tried.
						break;
					}
				}
			}
		}
		return isAddPath;
	}

	/**
	 * Return the path of Outlook Express DBX/WAB files.
	 */
	public static ArrayList getOutlookExpressShortCutPaths()
	{
		// Empty when no registry reader exists or no store root is found.
		ArrayList outlookExpressPathList = new ArrayList();

		RegistryReader registryReader = null;
		if ((registryReader = ProjectInfo.getWindowsUtil()) == null)
		{
			return outlookExpressPathList;
		}
		String usersRegKey = "HKEY_CURRENT_USER\\Identities";
		WinRegistryList users;
		// A null or empty subkey list skips the whole lookup, which leaves the list empty and
		// makes the method return early below.
		if (!((users = registryReader.listSubKeys(usersRegKey)) == null || users.size() <= 0))
		{
			for (int i = 0; i < users.size(); i++)
			{
				Object obj;
				if ((obj = users.get(i)) instanceof RegistryItem)
				{
					RegistryItem safeRegSubKey = (RegistryItem)obj;
					// Only the first item of type "SUB_KEY" is used. If none qualifies,
					// usersRegKey keeps the Identities key itself and the store root is looked up
					// directly beneath it.
					if ("SUB_KEY".equals(safeRegSubKey.getType()))
					{
						usersRegKey = safeRegSubKey.getPath();
						break;
					}
				}
			}
			if (usersRegKey.endsWith("\\"))
			{
				usersRegKey = usersRegKey.substring(0, usersRegKey.length() - 1);
			}
			// The store-root value is expanded and added without an existence check.
			String outlookExpressRegKey = usersRegKey + "\\Software\\Microsoft\\Outlook Express\\5.0\\Store Root";
			String outlookExpressRegValue;
			if (!(
					(outlookExpressRegValue = registryReader.getRegistryString(outlookExpressRegKey)) == null || "".equals(outlookExpressRegValue))
					)
			{
				outlookExpressPathList.add(registryReader.CovertEnvPathToFilePath(outlookExpressRegValue));
			}
		}
		// The address-book file is only looked up after a store root was added.
		if (outlookExpressPathList.size() <= 0)
		{
			return outlookExpressPathList;
		}
		Object outlookExpressAddrBook;
		// getRegistryItem returns an untyped object; only a RegistryEntry supplies a value, and
		// any other result is ignored.
		if ((outlookExpressAddrBook = registryReader.getRegistryItem("HKEY_CURRENT_USER\\Software\\Microsoft\\WAB\\WAB4\\Wab File Name")) instanceof RegistryEntry)
		{
			outlookExpressPathList.add(registryReader.CovertEnvPathToFilePath(((RegistryEntry)outlookExpressAddrBook).getValue()));
		}
		return outlookExpressPathList;
	}
} // end OutlookShortCutManager
