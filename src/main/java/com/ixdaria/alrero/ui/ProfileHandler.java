/*
 * Static helpers that load, reload and save the user profile held by the application config from
 * AppContextHolder. Loading fetches a profile by name (null when reached through loadProfile) and
 * writes it back at once if any of its backup sets needs saving; saving writes the current
 * profile. The load, reload and save methods are static synchronized, so they lock the class and
 * never overlap. A given progress listener gets onFinish even when the work throws.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.backupsets.BackupSetManager;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.alrero.backupcmd.AppConfig;

import java.io.IOException;
import java.util.List;

public class ProfileHandler
{
	public static ProfileInfo fromProfile(UserProfile profile)
	{
		// A null profile yields an empty ProfileInfo instead of null.
		if (profile == null) {
			return new ProfileInfo();
		}
		
		return new ProfileInfo(profile.getName());
	}
	
	public static UserProfile getCurrentProfile()
	{
		AppConfig appConfig = AppContextHolder.getAppConfig();
		// Null when no config is set, so callers must check the result.
		UserProfile profile = appConfig != null? appConfig.getUserProfile() : null;
		
		return profile;
	}
	
	public static boolean hasUnsavedBackupSets(UserProfile profile)
	{
		boolean hasUnsaved = false;
		
		List<BackupSet> backupSets = BackupSetUtil.getBackupSets(profile);
		// A null list counts as nothing unsaved.
		if(backupSets == null) {
			return hasUnsaved;
		}
		
		// The loop does not stop early; it returns true if any set needs saving.
		for(int i=0; i<backupSets.size(); i++) {
			BackupSet backupSet = (BackupSet) backupSets.get(i);
			if (BackupSetUtil.needsSave(backupSet)) {
				hasUnsaved = true;
			}
		}
		
		return hasUnsaved;
	}
	
	public static synchronized void loadProfile() throws Exception {
		loadProfileFromServer(null);
	}
	
	public static synchronized void loadProfileFromServer(String name)
		throws Exception
	{
		AppConfig appConfig = AppContextHolder.getAppConfig();
		if (appConfig == null) {
			throw new NullPointerException("[ProfileHandler.loadProfileFromServer] pjInfo = null");
		}
		
		UserProfile userProfile = appConfig.loadUserProfile(name, false, true);
		if (userProfile == null) {
			throw new NullPointerException("[ProfileHandler.loadProfileFromServer] userProfile = null");
		}
		
		if (hasUnsavedBackupSets(userProfile)) {
			userProfile.write();
		}
	}
	
	public static synchronized void reloadProfile(ProgressListener progressListener) throws Exception
	{
		UserProfile userProfile = getCurrentProfile();
		// With no current profile, reload returns quietly and never touches the listener.
		if (userProfile == null) {
			return;
		}
		
		if (progressListener != null) {
			// Reload sets the listener's context here instead of calling onStart.
			progressListener.setContext(BackupSetManager.getInstance());
		}
		
		try {
			loadProfile();
		}
		finally {
			if (progressListener != null) {
				progressListener.onFinish();
			}
		}
	}
	
	public static synchronized void saveProfile() throws IOException {
		saveProfile((ProgressListener) null);
	}
	
	public static synchronized void saveProfile(ProgressListener progressListener) throws IOException
	{
		UserProfile userProfile = getCurrentProfile();
		if (userProfile == null) {
			// Unlike reload, save fails when there is no profile, before the listener is started.
			throw new IllegalArgumentException("[ProfileHandler.saveProfile] userProfile = null");
		}
		
		if (progressListener != null) {
			progressListener.onStart();
		}
		
		try {
			userProfile.write();
		}
		finally {
			if (progressListener != null) {
				progressListener.onFinish();
			}
		}
	}
}
