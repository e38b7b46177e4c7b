/*
 * Uses the same open flow as the report section. When the project's ReportManager is a
 * ClientLogSet, client logs are mirrored down through the ObsManager while the inherited running
 * indicator is shown, and only then does the parent open run.
 */
package com.ixdaria.cloudbackogo.ui.utilities;

import com.ixdaria.afc.cloud.obs.ObsManager;
import com.ixdaria.alrero.ClientLogSet;
import com.ixdaria.alrero.ReportManager;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;

public class JUtilitiesSectionPanel extends com.ixdaria.alrero.ui.utilities.JUtilitiesSectionPanel
{
	public JUtilitiesSectionPanel(AppFrame appFrame)
	{
		super(appFrame);
	}

	@Override
	protected void open() throws Exception
	{
		ProjectInfo info = ProjectContext.getProjectInfo();
		ReportManager reportManager = info != null ? info.getReportManager() : null;

		if (reportManager instanceof ClientLogSet)
		{
			ObsManager obsManager = info.getObsManager();
			// This test is false only when obsManager is null, and that case throws instead of
			// opening the section.
			if (obsManager instanceof ObsManager)
			{
				runningPanel.showRunning();
				try
				{
					((ClientLogSet)reportManager).mirrorDown(obsManager);
				}
				finally
				{
					runningPanel.hideRunning();
				}
			}
			else
				throw new RuntimeException("[JUtilitiesSectionPanel.setFirstMenuItem] ObsManager is in incorrect type.");
		}

		super.open();
	}
}
