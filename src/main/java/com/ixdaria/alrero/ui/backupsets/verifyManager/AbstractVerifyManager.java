/*
 * Only the Exchange Online settings type gets a manager: an anonymous subclass whose
 * verifySettings rejects a missing or empty username or password with a localized message. Both
 * verify overloads ignore the frame, owner, action and original and only run verifySettings, so a
 * check passes when it returns without throwing.
 */
package com.ixdaria.alrero.ui.backupsets.verifyManager;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;

import java.awt.Component;

/**
 * Checks a backup set before a screen creates or saves it; verify throws with the reason when the
 * set cannot be used. create gives the manager of the set's type, null for a type without one.
 */
public abstract class AbstractVerifyManager {
	public enum Type {
		Create_BackupSet, Save_BackupSet
	}

	public static AbstractVerifyManager create(BackupSet set) {
		// A null set, or one without application settings, falls through to null, since instanceof
		// is false for null.
		AbstractApplicationSettings settings = set == null ? null : set.getApplicationSettings();
		if (settings instanceof Office365ExchangeOnlineSettings) {
			return new AbstractVerifyManager() {
				@Override
				protected void verifySettings(BackupSet bset) throws Exception {
					Office365ExchangeOnlineSettings s = (Office365ExchangeOnlineSettings) bset.getApplicationSettings();
					// Null and empty values both fail; a value of only spaces passes, since only
					// isEmpty is tested.
					if (s.getUsername() == null || s.getUsername().isEmpty() || s.getPassword() == null || s.getPassword().isEmpty()) {
						throw new Exception(UiMessages.bundle.getMessage("INVALID_USERNAME_OR_PASSWORD"));
					}
				}
			};
		}
		return null;
	}

	protected abstract void verifySettings(BackupSet set) throws Exception;

	public void verify(AppFrame frame, Component owner, Type action, BackupSet set) throws Exception {
		verifySettings(set);
	}

	/** As verify; the original set (null for a new one) is the one the checked set replaces. */
	public void verify(AppFrame frame, Component owner, Type action, BackupSet set, BackupSet original) throws Exception {
		verifySettings(set);
	}
}
