/*
 * Main application window that wires six clickable menu items to their open actions, and runs
 * backup, backup sets, restore and utilities on new threads so the caller returns at once. Each of
 * those threads reloads the profile and recomputes trial mode before it hands over to the base
 * window, and any Throwable goes to showError. Social media links open a URL from the account's
 * privilege policy when one exists, and otherwise the base window's default. Restore goes through
 * the synchronized relaunch, so two relaunch calls on one window run one after the other.
 */
package com.ixdaria.obcs;

import com.ixdaria.alrero.UIRunDirectUtils;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AbstractMainWindow;
import com.ixdaria.alrero.ui.ActionItem;
import com.ixdaria.alrero.ui.BrowserLauncher;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.alrero.util.license.License;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;

import java.awt.event.MouseEvent;

public class MainWindow
	extends AbstractMainWindow
{
	protected ContentView view = null;
	
	@Override
	protected BannerPanel createBanner()
	{
		return new MainBannerPanel(this, 830, 102);
	}
	
	@Override
	protected void reset()
	{
		super.reset();
		// Drops the content view along with the rest of the window state, so it is not reused
		// after a reset.
		view = null;
	}
	
	@Override
	protected ActionItem createBackupItem()
	{
		// Anonymous ClickableItem whose click goes to this window's openBackup, so the threaded
		// override below runs.
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openBackup();
			}
		};
	}
	
	@Override
	protected ActionItem createBackupSetsItem()
	{
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openBackupSets();
			}
		};
	}
	
	@Override
	protected ActionItem createReportItem()
	{
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openReport();
			}
		};
	}
	
	@Override
	protected ActionItem createRestoreItem()
	{
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openRestore();
			}
		};
	}
	
	@Override
	protected ActionItem createUtilitiesItem()
	{
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openUtilities();
			}
		};
	}
	
	@Override
	protected ActionItem createSettingsItem()
	{
		return new ClickableItem()
		{
			@Override
			protected void onClick(MouseEvent paramMouseEvent)
			{
				MainWindow.this.openSettings();
			}
		};
	}
	
	@Override
	public void openBackup()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					ProfileHandler.reloadProfile(profileData);
					// Trial mode is worked out again from the profile just reloaded;
					// refreshLicense ignores the null argument.
					refreshLicense((License) null);
					// Only backup and restore prepare the run-direct state; backup sets and
					// utilities skip it.
					UIRunDirectUtils.prepareRunDirect(profileData);
					MainWindow.super.openBackup();
				}
				catch (Throwable t)
				{
					// Errors are reported with level 0 and the throwable's message, which may be
					// null.
					showError(uploadResult, 0, t.getMessage());
				}
			}
		}.start();
	}
	
	@Override
	public void openBackupSets()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					ProfileHandler.reloadProfile(profileData);
					refreshLicense((License) null);
					MainWindow.super.openBackupSets();
				}
				catch (Throwable t)
				{
					showError(uploadResult, 0, t.getMessage());
				}
			}
		}.start();
	}
	
	@Override
	public void openRestore()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				relaunch(true);
			}
		}.start();
	}
	
	/**
	 * Method for relaunching this component, optionally reloading the profile first.
	 */
	public synchronized void relaunch(boolean paramReloadConfig)
	{
		try
		{
			// With false, the current profile and trial mode are kept, and only the run-direct
			// preparation and the restore take place.
			if (paramReloadConfig)
			{
				ProfileHandler.reloadProfile(profileData);
				refreshLicense((License) null);
			}
			UIRunDirectUtils.prepareRunDirect(profileData);
			super.openRestore();
		}
		catch (Throwable t)
		{
			showError(uploadResult, 0, t.getMessage());
		}
	}
	
	@Override
	public void refreshLicense(License paramLicense)
	{
		UserProfile lUserProfile = ProfileHandler.getCurrentProfile();
		// Trial mode is on when no profile is loaded or its type is exactly "TRIAL"; any other
		// type, null included, turns it off.
		setTrialMode(lUserProfile == null || "TRIAL".equals(lUserProfile.getType()));
	}
	
	@Override
	public void openUtilities()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					ProfileHandler.reloadProfile(profileData);
					refreshLicense((License) null);
					MainWindow.super.openUtilities();
				}
				catch (Throwable t)
				{
					showError(uploadResult, 0, t.getMessage());
				}
			}
		}.start();
	}
	
	@Override
	public void openFacebook()
	{
		// A policy privilege for the link overrides the default target, and its value goes to the
		// browser unchanged.
		Privilege lPrivilege = PrivilegeUtil.findPrivilege(PrivilegeConstant.Privilege.SocialMediaFacebook.getID());
		if (lPrivilege == null)
		{
			super.openFacebook();
		}
		else
		{
			BrowserLauncher.browse(lPrivilege.getValue());
		}
	}
	
	@Override
	public void openLinkedIn()
	{
		Privilege lPrivilege = PrivilegeUtil.findPrivilege(PrivilegeConstant.Privilege.SocialMediaLinkedIn.getID());
		if (lPrivilege == null)
		{
			super.openLinkedIn();
		}
		else
		{
			BrowserLauncher.browse(lPrivilege.getValue());
		}
	}
	
	@Override
	public void openTwitter()
	{
		Privilege lPrivilege = PrivilegeUtil.findPrivilege(PrivilegeConstant.Privilege.SocialMediaTwitter.getID());
		if (lPrivilege == null)
		{
			super.openTwitter();
		}
		else
		{
			BrowserLauncher.browse(lPrivilege.getValue());
		}
	}
	
	@Override
	public void openYouTube()
	{
		Privilege lPrivilege = PrivilegeUtil.findPrivilege(PrivilegeConstant.Privilege.SocialMediaYouTube.getID());
		if (lPrivilege == null)
		{
			super.openYouTube();
		}
		else
		{
			BrowserLauncher.browse(lPrivilege.getValue());
		}
	}
	

	/** Shows a message of the given level over the frame, in the given colour, behind a mask when asked. */
	public static void showMessage(com.ixdaria.alrero.ui.AppFrame frame, java.awt.Color color, int level, String message, boolean mask)
	{
		// Each call makes a new message panel and sets its colour before display shows it.
		com.ixdaria.alrero.uicomponent.JMessagePanel panel = new com.ixdaria.alrero.uicomponent.JMessagePanel(frame);
		panel.setSectionColor(color);
		panel.display(level, message, mask);
	}
}
