/*
 * Adapts the shared login panel: it starts at step 2, where RegistrationStepPanel gathers input,
 * and step 3 follows on submit. setStep switches the popup's Next, Finish, option and link
 * controls for those two steps. configureServer matches the default time zone ID to a city code to
 * pick a region server, then tries the other region servers, and falls back to the inherited
 * setup. A successful login requires a JMainFrame and opens the quick start unless the trial buy
 * panel is active.
 */
package com.ixdaria.cloudbackogo.ui;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backupcmd.ReservedServerSettings;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.util.TimeZone;

public class JLoginPanel extends com.ixdaria.obc.ui.JLoginPanel
{
	public JLoginPanel(AppFrame iAppFrame)
	{
		super(iAppFrame);
		initialize();
		initialStep = 2;
	}

	private void initialize()
	{
		initPanels();
	}
	
	private void initPanels()
	{
		// The popup must exist before the registration panel, because
		// RegistrationStepPanel.onFieldsChanged calls popupPanel.setNextEnabled.
		popupPanel = new JLoginPanel$JPopupPanel(this, mainFrame, this);
		popupPanel.initNavigation();
		jRegistrationPanel = new RegistrationStepPanel(this, mainFrame);
		jRegistrationPanel.setTextColor(SECTION_TEXT_COLOR);
		jRegistrationPanel.setupLayout();
		// Lets field edits reach the inherited userInfoFieldsKeyListener as well as
		// onFieldsChanged.
		jRegistrationPanel.addFieldKeyListener(userInfoFieldsKeyListener);

		optionalPanel.setVisible(false);
	}

	@Override
	protected String getLoginIdKey()
	{
		return "ACCOUNT_ID";
	}
	
	final void returnToLogin() throws Exception
	{
		currentStep = -1;
		goToStep(2, true);
	}

	@Override
	protected void setStep(int step)
	{
		super.setStep(step);
		
		switch (step)
		{
		case 2:
			popupPanel.setNextEnabled(false);
			popupPanel.setOptionsVisible(false);
			popupPanel.setLinksVisible(false);
			popupPanel.setFinishEnabled(false);
			break;
		case 3:
			popupPanel.setNextEnabled(true);
			popupPanel.setFinishEnabled(true);
			break;
		default:
			break;
		}
	}
	
	private void applyServerSettings(ProjectInfo iProjectInfo, ReservedServerSettings iServer)
	{
		UserProfile userProfile = iProjectInfo.getUserProfile();
		// The port is cast to int, and https is chosen only when the protocol equals "https"
		// exactly, so "HTTPS" gives false.
		userProfile.setServerSettings(new ServerSettings(iServer.getHostname(), (int) iServer.getPort(), "https".equals(iServer.getProtocol())));
		// The profile's server settings are set before the inherited configureServer runs, and any
		// failure from either call reaches the caller's catch.
		super.configureServer();
		userProfile.setSavePassword(true);
	}

	@Override
	protected void configureServer()
	{
		try
		{
			// Set the server settings based on the city matching the default time zone
			Throwable tt = null;
			
			// applyServerSettings failures are caught per server below, so this try's catch only
			// sees errors from the time zone, project info, city or server lookups, and then falls
			// back to the inherited configureServer.
			try
			{
				TimeZone tz = TimeZone.getDefault();
				ProjectInfo projectInfo = ProjectContext.getProjectInfo();

				// Find the city matching the default time zone
				String rdrId = null;
				// The first city whose code equals the zone ID wins, and its rdrId keys into
				// regionServers. With no match, rdrId stays null and only the loop below runs.
				for(CityComboItem city : JCityComboBoxPanel.cities)
				{
					if(city.getCode().equals(tz.getID()))
					{
						rdrId = city.getRdrId();
						break;
					}
				}

				// Apply the specified REDIRECTOR server
				ReservedServerSettings selectedServer = rdrId == null ? null : JRegistrationPanel.regionServers.get(rdrId);
				if(selectedServer != null)
				{
					try
					{
						applyServerSettings(projectInfo, selectedServer);
						return;
					}
					catch(Throwable t)
					{
						// Try next server
						tt = t;
					}
				}

				// Apply the next available REDIRECTOR server if the selected server is not available
				for(ReservedServerSettings server : JRegistrationPanel.regionServers.values())
				{
					// Do not repeat on the selected server if any
					// this has already tested above
					if(rdrId != null && rdrId.equals(server.getID()))
					{
						// Skips the server already tried above, so it is not applied twice.
						continue;
					}
					
					try
					{
						applyServerSettings(projectInfo, server);
						return;
					}
					catch(Throwable t)
					{
						// Only the most recent failure is kept, so a later server's error replaces
						// an earlier one.
						tt = t;
					}
				}
			}
			catch(Throwable t)
			{
				// Fall back to the default server settings
				super.configureServer();
				return;
			}

			// Reached only when no server applied. The last failure is rethrown, and with no
			// servers to try, tt is null and the method returns without configuring a server.
			if(tt != null)
			{
				throw tt;
			}
		}
		catch(Throwable t)
		{
			// sneakyThrow throws the throwable itself, so checked exceptions escape although
			// configureServer declares none. The throw keyword only satisfies the compiler.
			throw sneakyThrow(t);
		}
	}
	
	@Override
	protected void onLoginSuccess()
	{
		super.onLoginSuccess();
		if((mainFrame instanceof JMainFrame))
		{
			JMainPanel panel = ((JMainFrame)mainFrame).getCbkGoMainPanel();
			// The quick start is skipped while the main panel reports its trial buy panel as
			// active.
			if(!panel.isTrialBuyActive())
			{
				mainFrame.showQuickStart();
			}
		}
		else
		{
			throw new RuntimeException("[JLoginPanel] CBK Go main frame is expected.");
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
		throw (T) thrown;
	}

	static class RegistrationStepPanel extends JRegistrationPanel {
		final JLoginPanel loginPanel;

		RegistrationStepPanel(JLoginPanel loginPanel, AppFrame frame) {
			super(frame);
			this.loginPanel = loginPanel;
		}

		@Override
		protected void onFieldsChanged() {
			// The loginPanel field refers to this same panel once initPanels has run, so Next
			// follows this panel's validity.
			this.loginPanel.popupPanel.setNextEnabled(this.loginPanel.jRegistrationPanel.isInputValid());
		}

		@Override
		protected void onSubmit() {
			try {
				// Submitting jumps straight to step 3. Failures are only printed, and no message
				// reaches the user.
				this.loginPanel.goToStep(3, true);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
