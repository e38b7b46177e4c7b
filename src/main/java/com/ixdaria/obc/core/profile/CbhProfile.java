/*
 * A user profile whose language setting methods only forward to the profile's language, so both
 * names read and write the same value.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The user profile of the Home edition; its language setting is the profile's language.
 */
public class CbhProfile extends UserProfile
{
	public CbhProfile(ProjectInfo context, File file) throws IOException, SAXException
	{
		super(context, file);
	}

	public final String getLanguageSetting()
	{
		return getLanguage();
	}

	public final void setLanguageSetting(String language)
	{
		setLanguage(language);
	}
}
