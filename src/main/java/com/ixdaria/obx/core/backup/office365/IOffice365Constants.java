/*
 * Every path is built from OFFICE365_ROOT with "/" separators, so "Office 365/Users" and the
 * others change together with the root.
 */
package com.ixdaria.obx.core.backup.office365;

/** The source paths of a Microsoft 365 backup set. */
public interface IOffice365Constants
{
	String OFFICE365_ROOT = "Office 365";
	String USERS_PATH = OFFICE365_ROOT + "/Users";
	String GROUPS_PATH = OFFICE365_ROOT + "/Groups";
	String SITE_COLLECTIONS_PATH = OFFICE365_ROOT + "/Site Collections";
	String PUBLIC_FOLDERS_PATH = OFFICE365_ROOT + "/Public Folders";
}
