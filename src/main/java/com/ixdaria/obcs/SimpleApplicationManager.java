/*
 * Application managers started from a context and a listener, both of open type.
 */
package com.ixdaria.obcs;

import com.ixdaria.obx.core.backup.file.ApplicationManager;

/** An application manager that needs neither the profile nor the backup set to start. */
public interface SimpleApplicationManager extends ApplicationManager
{
	void initialize(Object context, Object listener) throws Exception;
}
