/*
 * Lists the five placeholder folder kinds, whose constant names serve as their identifiers.
 */
package com.ixdaria.afc.cloud.office365;

/**
 * The placeholder folders an Office 365 backup source is grouped under (they hold no data of
 * their own); a backup file's extended type names the one it stands for.
 */
public enum Constant$Office365DummyFolder
{
	MAILBOX, USERS, GROUPS, SITE_COLLECTIONS, PUBLIC_FOLDER
}
