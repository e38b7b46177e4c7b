/*
 * A browser calls it with the folder object it opened and an integer selection state for the whole
 * backup.
 */
package com.ixdaria.alrero.uicomponent.explorer;

/**
 * Hears what the restore browser does: the folder it opens, and the selection state of the whole
 * backup (0 none, 1 selected, 2 partial, 3 selected and partial) after each change.
 */
public interface RestoreCallback
{
	void onFolderChanged(Object folder);

	void onSelectionStateChanged(int selectionState);
}
