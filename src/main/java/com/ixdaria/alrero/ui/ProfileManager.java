/*
 * Talks to the backup server through the OBS storage client. fetch makes one call, getUserProfile
 * or getUserPolicy, reads the whole reply as UTF-8 text and turns 401 or 403 replies into
 * AuthenticationException. login and refreshProfile run both calls: applyAccount pulls the account
 * type and alias out of the profile reply with regular expressions, and applyPolicy parses the
 * policy reply as XML and puts it into the profile in place of the previous PolicyList. The
 * profile is always the one ProfileHandler currently holds.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.cloud.obs.ObsRemoteStorage;
import com.ixdaria.afc.cloud.obs.ObsStorageClient;
import com.ixdaria.afc.cloud.restclient.HttpResponseException;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.SoftwareVersion;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.input.SAXBuilder;

/**
 * Signs the profile in at its backup server and refreshes what the server keeps of the account
 * (its type, e.g. TRIAL, and its policies, which hold the GUI privileges) before a section opens,
 * through the server's user service (the OBS client, afc.cloud.obs).
 */
public final class ProfileManager
{
	/**
	 * Matches a tag whose name attribute is account-type and captures its data attribute:
	 * name="account-type" data="TRIAL" gives TRIAL. Both attributes must be in the same tag, with
	 * name first.
	 */
	private static final Pattern ACCOUNT_TYPE = Pattern.compile("name=\"account-type\"[^>]*data=\"([^\"]*)\"");
	/**
	 * The same pattern for the alias element.
	 */
	private static final Pattern ALIAS = Pattern.compile("name=\"alias\"[^>]*data=\"([^\"]*)\"");

	private ProfileManager()
	{
	}

	/** The current profile, of the desktop client or its web UI. */
	public static UserProfile getUserProfile()
	{
		return ProfileHandler.getCurrentProfile();
	}

	/**
	 * Checks the login at the profile's server; on success the profile keeps the login and the
	 * account type the server reports, and is saved.
	 *
	 * @throws AuthenticationException when the server refuses the login
	 * @throws IOException when the server cannot be reached
	 */
	public static void login(String loginName, String password) throws IOException, AuthenticationException
	{
		UserProfile profile = getUserProfile();
		if (profile == null)
		{
			// Checked before any network call, so no request is sent without a profile.
			throw new IOException("No profile is loaded.");
		}
		// The profile call runs first; if it throws, the profile is left unchanged and unsaved.
		String account = fetch(profile.getServerSettings(), "getUserProfile", loginName, password);
		// Login and password are stored only after the server accepted them.
		profile.setName(loginName);
		profile.setPassword(password);
		applyAccount(profile, account);
		// Saved before the policy is fetched, so if the policy call fails, the new login stays
		// saved and the policy held in memory is the previous one.
		profile.save();
		// after the save, which writes the user's own keys only: the policy stays the server's
		applyPolicy(profile, fetch(profile.getServerSettings(), "getUserPolicy", loginName, password));
	}

	/** Reads the account again with the profile's saved login (before a section opens). */
	public static void refreshProfile(MainPanelContext context) throws IOException, AuthenticationException
	{
		UserProfile profile = getUserProfile();
		// Without a profile or server settings there is nothing to refresh, and the method returns
		// without an error.
		if (profile == null || profile.getServerSettings() == null)
		{
			return;
		}
		// Uses the login stored by login(). If the policy call then fails, the account values
		// already applied stay and the policy is unchanged.
		applyAccount(profile, fetch(profile.getServerSettings(), "getUserProfile", profile.getLoginName(), profile.getPassword()));
		applyPolicy(profile, fetch(profile.getServerSettings(), "getUserPolicy", profile.getLoginName(), profile.getPassword()));
	}

	/** The account's policies (GUI privileges among them) replace those the profile held. */
	private static void applyPolicy(UserProfile profile, String policy) throws IOException
	{
		try
		{
			// The reply must be an XML document; its root becomes a Key, and the Key's class
			// decides below whether it counts as a policy list.
			Key list = Key.fromElement(new SAXBuilder().build(new StringReader(policy)).getRootElement());
			// Existing policy lists are removed even when the root is not a PolicyList, which then
			// leaves the profile with none.
			profile.removeSubKeys(PolicyList.class.getName());
			if (list instanceof PolicyList)
			{
				profile.addSubKey(list);
			}
		}
		catch (Exception e)
		{
			// Parse failures of every kind are wrapped in IOException, so callers handle network
			// and content problems as one error type.
			throw new IOException("Unreadable policy from the server: " + e.getMessage(), e);
		}
	}

	private static void applyAccount(UserProfile profile, String account)
	{
		Matcher m = ACCOUNT_TYPE.matcher(account);
		// A reply without the attribute sets the type to the empty string.
		profile.setType(m.find() ? m.group(1) : "");
		// the alias the main screen shows instead of the login ("" when the account has none)
		Matcher alias = ALIAS.matcher(account);
		// The captured alias goes through StringUtil.unescape before it is stored.
		profile.updateValue("alias", alias.find() ? com.ixdaria.afc.util.StringUtil.unescape(alias.group(1)) : "");
	}

	/** One call of the server's user service through the OBS client. */
	private static String fetch(ServerSettings server, String call, String loginName, String password) throws IOException, AuthenticationException
	{
		// Checked before any property is set or client built, so a missing host fails with the
		// SERVER_NOT_SET_MSG text.
		if (server == null || server.getHost() == null || server.getHost().isEmpty())
		{
			throw new IOException(UiMessages.messages.getMessage("SERVER_NOT_SET_MSG"));
		}
		// the OBS client takes its scheme from this setting alone: the profile's server says it
		System.setProperty("com.ixdaria.afc.cloud.obs.https", Boolean.toString(server.isSsl()));
		// ProjectInfo may be null; then the profile call passes false for isCBKGo.
		ProjectInfo info = ProjectContext.getProjectInfo();
		// A new client is built for every call, with the server's host, port and SSL setting and
		// the given login.
		ObsStorageClient client = ObsRemoteStorage.createClient(new ObsAccessInfo(server.getHost(), server.getPort(), loginName, password, "", server.isSsl(), null, null),
				new SoftwareVersion(GlobalConfig.getVersion()), null);
		// The JVM's default time-zone ID, e.g. Europe/London, is sent with both calls.
		String timezone = TimeZone.getDefault().getID();
		// Any call name other than getUserPolicy requests the profile; try-with-resources closes
		// the stream even when reading fails.
		try (InputStream in = "getUserPolicy".equals(call) ? client.getUserPolicy(loginName, password, timezone)
				: client.getUserProfile(loginName, password, timezone, null, null, info != null && info.isCBKGo()))
		{
			// Reads the whole reply into memory and decodes it as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (HttpResponseException e)
		{
			// Only 401 and 403 become AuthenticationException, with INVALID_LOGIN_MSG naming the
			// login; other HTTP errors are rethrown unchanged.
			if (e.getStatusCode() == 401 || e.getStatusCode() == 403)
			{
				throw new AuthenticationException(UiMessages.messages.getMessage("INVALID_LOGIN_MSG", loginName), e);
			}
			throw e;
		}
	}
}
