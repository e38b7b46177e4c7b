/*
 * Before the report section opens, client logs are copied down through the project's ObsManager
 * while a running indicator is shown, and then the parent class opens the section. The indicator
 * is created once in the constructor and is hidden in a finally block, so a failed copy never
 * leaves it visible.
 */
package com.ixdaria.cloudbackogo.ui.report;

import com.ixdaria.afc.cloud.obs.ObsManager;
import com.ixdaria.alrero.ClientLogSet;
import com.ixdaria.alrero.ReportManager;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.uicomponent.JRunningPanel;
import com.ixdaria.obc.core.ProjectInfo;

public class JReportSectionPanel extends com.ixdaria.alrero.ui.report.JReportSectionPanel
{
	protected JRunningPanel runningPanel = null;

	public JReportSectionPanel(AppFrame appFrame)
	{
		super(appFrame);
		initRunningPanel();
	}

	private void initRunningPanel()
	{
		runningPanel = new JRunningPanel(owner);
	}

	@Override
	protected void open() throws Exception
	{
		// Mirror down the client logs before opening the section
		ProjectInfo info = ProjectContext.getProjectInfo();
		ReportManager reportManager = info != null ? info.getReportManager() : null;
		// Logs are mirrored only when the ReportManager is a ClientLogSet. With no project info
		// the manager is null, this test fails, and the section opens without copying.
		if (reportManager instanceof ClientLogSet)
		{
			ObsManager obsManager = info.getObsManager();
			// The declared type is already ObsManager, so this test is false only for null, and a
			// null manager throws.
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
				throw new RuntimeException("[JReportSectionPanel.open] ObsManager is in incorrect type.");
		}
		super.open();
	}

}
