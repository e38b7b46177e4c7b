/*
 * Thin view over ProjectInfo that gives report code the folders and locale it needs; every value
 * is read from the ProjectInfo on each call.
 */
package com.ixdaria.alrero;

import com.alrero.backup.LocaleUtil;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Locale;

/**
 * Where a client keeps what its reports read: the setting home (the user home: settings, system
 * records, statistics), its log home and the language the reports use.
 */
public class ClientEnvironment
{
	private final ProjectInfo projectInfo;

	public ClientEnvironment(ProjectInfo projectInfo)
	{
		this.projectInfo = projectInfo;
	}

	public ProjectInfo getProjectInfo()
	{
		return projectInfo;
	}

	public File getSettingHome()
	{
		return projectInfo.getSettingHome();
	}

	public File getLogHome()
	{
		return projectInfo.getLogDir();
	}

	public Locale getLocale()
	{
		String language = projectInfo.getProfile() != null ? projectInfo.getProfile().getLanguage() : null;
		// Without a profile, or with an empty language, the JVM default locale is used; otherwise
		// LocaleUtil maps the language code.
		return language == null || language.isEmpty() ? Locale.getDefault() : LocaleUtil.getLocale(language);
	}
}
