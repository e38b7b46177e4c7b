package com.ixdaria.obx.core.backup.file;

/**
 * The manager of a backup set's host application for a job of the screens: initialised before the
 * backup, cleaned up after it whether or not it succeeded.
 */
public interface ApplicationManager
{
	void cleanup();
}
