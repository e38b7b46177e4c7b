/*
 * A JFilePathItem whose chooser title and button text come from UiMessages and whose chooser picks
 * files only, not folders.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.alrero.ui.UiMessages;

import javax.swing.JFileChooser;

/**
 * The path of a Notes or Domino notes.ini file; its browse button picks a file.
 */
public class JNotesIniPathItem extends JFilePathItem
{
	public JNotesIniPathItem()
	{
		super(UiMessages.messages.getMessage("PATH_TO_NOTES_INI"));
		setBrowseButtonText(UiMessages.messages.getMessage("BROWSE"));
	}

	protected int getSelectionMode()
	{
		return JFileChooser.FILES_ONLY;
	}
}
