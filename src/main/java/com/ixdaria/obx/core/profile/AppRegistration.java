/*
 * getOrCreateApplication runs three Graph calls in order: it looks up applications by name,
 * creates one only when none is found, then adds a new secret named after the app and the
 * account's user name. Every call adds another secret to the registration.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.CloudRuntimeException;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;
import com.ixdaria.afc.cloud.microsoft.graph.resource.PasswordCredential;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;

import java.util.ArrayList;
import java.util.List;

/**
 * The application a Microsoft 365 backup set registers in its tenant (for what the account's own
 * sign-in cannot read, such as Teams chats): the registration of the given name is found or
 * created, and a new client secret is added to it; the application comes back with that secret
 * as its first password credential.
 */
public final class AppRegistration
{
	public static final String APP_NAME = "Backup for Microsoft 365";

	private AppRegistration()
	{
	}

	public static Application getOrCreateApplication(GraphService service, CloudAccount account, String appName, String tenant) throws Office365Exception
	{
		try {
			List<Application> apps = service.fetchApplications(appName, null);
			// With several matches the first one returned is used; a new registration gets the
			// "AzureADMyOrg" sign-in audience, which limits it to its home tenant.
			Application app = apps.isEmpty() ? service.fetchCreateApplication(appName, "AzureADMyOrg") : apps.get(0);
			PasswordCredential secret = service.fetchCreateSecret(app.getId(), appName + " (" + account.getUserName() + ")");
			List<PasswordCredential> creds = new ArrayList<PasswordCredential>();
			creds.add(secret);
			// The list is replaced rather than added to, so the returned object holds only the new
			// secret.
			app.setPasswordCredentials(creds);
			return app;
		} catch (CloudException | CloudRuntimeException e) {
			// Only CloudException and CloudRuntimeException are wrapped, with the app and tenant
			// in the message; an Office365Exception from Graph passes through unchanged.
			throw new Office365Exception("[AppRegistration] Cannot register " + appName + " in " + tenant + ". " + e.getMessage(), e);
		}
	}
}
