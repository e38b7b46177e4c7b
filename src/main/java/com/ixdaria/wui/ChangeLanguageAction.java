package com.ixdaria.wui;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.ProfileHandler;

import org.json.JSONObject;

public class ChangeLanguageAction extends ActionBase
{
	/**
	 * Null is stored as "", so the equals() in execute() never sees null.
	 */
	private String language = "";
	
	public void setLanguage(final String language)
	{
		this.language = language != null ? language : "";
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
				if (DebugFlags.debug) System.out.println("Changing language: "+profile.getLanguage()+" -> "+language);
	             
				// Only a changed language is applied and persisted. The same language returns code
				// 0 with no writes.
				if (!language.equals(profile.getLanguage()))
				{
					// Applies the new language
					ActionFactory.setLanguage(language);
					
					// Writes the new language to the profile
					if (profile.write(profile.getFile())) 
					{
						if (DebugFlags.debug) System.out.println("Profile updated");
					}
					
			        // Writes the profile to individual backup set setting files
			        profile.writeSettingFiles();
				}       

				//response
				json.put("code", code);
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
