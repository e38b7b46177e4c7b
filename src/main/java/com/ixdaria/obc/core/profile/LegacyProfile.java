/*
 * Adds no state or behaviour to UserProfile; its constructor only passes the context and profile
 * file through.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A profile of an edition that signs on to a backup server; its settings file for the
 * continuous backup is the licence logon file of the installation.
 */
public class LegacyProfile extends UserProfile
{
	public LegacyProfile(ProjectInfo context, File file) throws IOException, SAXException
	{
		super(context, file);
	}
}
