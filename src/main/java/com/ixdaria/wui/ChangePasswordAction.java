/*
 * Changes the current profile's password and returns a JSON response with code 0 on success. The
 * current password must match exactly and the new one must not be empty. When policy is enabled
 * and password settings exist, the new password must also meet the complexity rules. If history is
 * enforced, it must differ from the current password and from every hashed entry in the history.
 * Only when every check leaves code at 0 is the profile updated and written.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.DestinationSettingsFactory;
import com.ixdaria.obx.cxp.cloud.PasswordHistory;
import com.ixdaria.obx.cxp.cpf.policy.userSettings.PasswordSettings;

import org.json.JSONObject;

public class ChangePasswordAction extends ActionBase
{
	private String currentPassword = "";
	private String newPassword = "";
	                             
	/**
	 * Null arguments become empty strings, so a null new password fails the empty check instead of
	 * throwing.
	 */
	public void setPasswords(final String current, final String newpass)
	{
		this.currentPassword = current != null ? current : "";
		this.newPassword = newpass != null ? newpass : "";
	}
	
	@Override
	protected JSONObject execute()
	{
		int code = 0;
		JSONObject json = new JSONObject();		        
		
		try
		{
			try
			{
				UserProfile profile = ProfileHandler.getCurrentProfile();
				if (DebugFlags.debug) System.out.println("Changing password");
	             
				// Every validation failure in this method uses code -11, and only the message
				// differs.
				if (!this.currentPassword.equals(profile.getPassword())) //check if the current password is correct
				{
					code = -11;
					json = ActionFactory.errorResponse(code, "Password not match");
				}
				else if ("".equals(this.newPassword)) //new password must not be empty
				{
					code = -11;
					json = ActionFactory.errorResponse(code, UiMessages.messages.getMessage("NEW_PASSWORD_CANNOT_BE_EMPTY_MSG")); 
				}	            
				else
				{
					AppConfig appConfig = AppContextHolder.getConfig();
					// Settings are fetched only when policy is enabled; a null result skips both
					// the complexity and the history checks.
					PasswordSettings passwordSettings = appConfig.isPolicyEnabled() ? DestinationSettingsFactory.getPasswordSettings(appConfig) : null;
					if (passwordSettings != null)
					{
						if (!PasswordSettings.isPasswordMatch(passwordSettings, this.newPassword))
						{
							code = -11;
							json = ActionFactory.errorResponse(code, ObcRes.messages.getMessage("PASSWORD_NEEDS_TO_MEET_COMPLEXITY_REQUIREMENTS"));
						}
						else if (passwordSettings.isEnforcePasswordHistory() && profile != null)
						{	           
							// The history stores hashes. The current password's hash is added only
							// when the new password is accepted, so a rejected attempt leaves the
							// history unchanged. For example, reusing the current password
							// produces equal hashes and is rejected.
							String hashedNewPassword = StringUtil.hash(this.newPassword);
							PasswordHistory passwordHistory = profile.getPasswordHistory();
							String hashedCurrentPassword = StringUtil.hash(profile.getPassword());
							
							if (!hashedNewPassword.equals(hashedCurrentPassword) && !passwordHistory.isHistory(hashedNewPassword))
							{
								passwordHistory.addHistory(hashedCurrentPassword);
							}
							else
							{
								code = -11;
								json = ActionFactory.errorResponse(code, UiMessages.messages.getMessage("CANNOT_REUSE_THE_LAST_PASSWORDS", 30));
							}
						}
					}
				}
				
				// A nonzero code means json already holds the error response, and the profile is
				// left as it was.
				if (code == 0)
				{
					// Sets the new password on the profile
					profile.setPassword(this.newPassword);
					
					// Writes the profile with the new password, passing the current password
					if (profile.write(this.currentPassword, true, true)) 
					{
						if (DebugFlags.debug) System.out.println("Profile updated");
					}
					
					if (DebugFlags.debug)
					{
						UserProfile updatedProfile = ProfileHandler.getCurrentProfile();
						System.out.println("New password set: " + this.newPassword.equals(updatedProfile.getPassword()));
					}
					
					//response
					json.put("code", code);
				}
			}
			catch(RestClientException cle)
			{
				System.err.println(cle.getMessage());
				json = ActionFactory.errorResponse(-20, cle.getMessage());
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				System.err.println(t.getMessage());
				json = ActionFactory.errorResponse(-1, t.getMessage());   			
			}
		}
		catch(Throwable ignored)
		{
			// Keeps the response built so far if error reporting fails
		}
		
		return json;
	}
}
