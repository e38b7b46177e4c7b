/*
 * Builds and strips the "[TYPE]" name prefixes that keep typed folders and files apart from plain
 * entries in the index.
 */
package com.ixdaria.afc.cloud.office365.sharepoint;

/**
 * Names of the SharePoint Online backup index: the extended types of backup folders and files.
 * A typed entry is stored under its name with the type's prefix, "[TYPE]name".
 */
public interface Constant
{
	enum FolderType
	{
		LIST_ITEM, META_FOLDER;

		public String getNameWithPrefix(String name)
		{
			return "[" + name() + "]" + name;
		}

		/**
		 * The name without a leading "[TYPE]" prefix of any folder type; other names unchanged.
		 */
		public static String removePrefix(String name)
		{
			if (name != null) {
				for (FolderType t : values()) {
					String p = "[" + t.name() + "]";
					// For example, "[LIST_ITEM]Docs" gives "Docs". The match is case-sensitive, so
					// "[list_item]Docs" stays as it is.
					if (name.startsWith(p)) {
						return name.substring(p.length());
					}
				}
			}
			return name;
		}
	}

	enum FileType
	{
		RAW_FILE, HISTORY_FILE, METADATA;

		public String getNameWithPrefix(String name)
		{
			return "[" + name() + "]" + name;
		}
	}
}
