/*
 * Checks a supplied password against the current profile's password without changing anything. The
 * response is code 0 on a match, -11 on a mismatch, and -1 with the message when the lookup
 * throws.
 */
package com.ixdaria.wui;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.ProfileHandler;

import org.json.JSONObject;

public class VerifyPasswordAction extends ActionBase
{
	private String inputPassword = "";
	
	public void setPassword(final String password)
	{
		// Null becomes the empty string, so it compares as a mismatch unless the stored password
		// is empty.
		this.inputPassword = password != null ? password : "";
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
				if (DebugFlags.debug) System.out.println("Verifying password");
				
				// The comparison is exact and case-sensitive.
				if (!inputPassword.equals(profile.getPassword()))
				{
					json = ActionFactory.errorResponse(-11, "Password not match");
				}
				else
				{
					//response
					json.put("code", code);
				}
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
