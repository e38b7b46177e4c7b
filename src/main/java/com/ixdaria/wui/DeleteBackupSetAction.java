/*
 * Deletes a backup set, found by ID in the current profile, and saves the profile, answering with
 * data "success" and code 0. An unknown ID gives error -19 with the ID as the message. A save
 * failure gives -16 for an encoding error and -1 otherwise.
 */
package com.ixdaria.wui;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.ProfileHandler;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class DeleteBackupSetAction extends ActionBase
{
	private String backupSetId = "";
	
	public void setBackupSetId(final String backupSetId)
	{
		this.backupSetId = backupSetId;
	}
	
	@Override
	protected JSONObject execute()
	{
		int code = 0;
		JSONObject json = new JSONObject();
		
		UserProfile profile = ProfileHandler.getCurrentProfile();
		BackupSet bSet = profile.getBackupSet(this.backupSetId);
		if (bSet != null)
		{
			// The removal happens before the save, so it is not undone when saveProfile throws.
			profile.removeBackupSet(bSet);
			
	    	try 
	    	{	    		
	    		ProfileHandler.saveProfile();
	    		if (DebugFlags.debug) System.out.println(profile.toString());
	    		
	    		json.put("data", "success");
	    		
				//response
				json.put("code", code);
	    	}
	    	catch(UnsupportedEncodingException u)
	    	{
	    		u.printStackTrace();
	    		json = ActionFactory.errorResponse(-16, u.getMessage());
			}
	    	catch(Throwable t)
	    	{
	    		t.printStackTrace(System.err);
	    		json = ActionFactory.errorResponse(-1, t.getMessage());
	    	}
		}
		else
		{
			json = ActionFactory.errorResponse(-19, this.backupSetId);
		}
		
		return json;
	}
}
