/*
 * Application managers whose initialize needs the user profile and the backup set, plus a listener
 * of open type.
 */
package com.ixdaria.obcs;

import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.core.backup.file.ApplicationManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

/** An application manager that starts from the user's profile and the backup set. */
public interface ProfileAwareApplicationManager extends ApplicationManager
{
	void initialize(UserProfile profile, BackupSet backupSet, Object listener) throws Exception;
}
