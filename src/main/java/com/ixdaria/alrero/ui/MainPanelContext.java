/*
 * An immutable pair of the window and the ProjectInfo a main screen is built with;
 * ProfileManager.refreshProfile takes one as its argument.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obc.core.ProjectInfo;

/**
 * What a main screen is built for: its window and the project (client home, profile) it shows.
 */
public class MainPanelContext
{
	private final AppFrame frame;
	private final ProjectInfo projectInfo;

	public MainPanelContext(AppFrame frame, ProjectInfo projectInfo)
	{
		this.frame = frame;
		this.projectInfo = projectInfo;
	}

	public AppFrame getFrame()
	{
		return frame;
	}

	public ProjectInfo getProjectInfo()
	{
		return projectInfo;
	}
}
