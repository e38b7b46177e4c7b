/*
 * A user profile that also holds the run's mode string, empty until set.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/** The user profile of a log backup run (a database set backing up its logs): it carries the mode of the run. */
public class LogBackupProfile extends UserProfile
{
	private String mode = "";

	public LogBackupProfile(ProjectInfo context, File file) throws IOException, SAXException
	{
		super(context, file);
	}

	public final void setMode(String mode)
	{
		// A null mode is stored as empty, so getMode never returns null.
		this.mode = mode == null ? "" : mode;
	}

	public final String getMode()
	{
		return mode;
	}
}
