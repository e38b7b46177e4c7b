package com.ixdaria.obc.core.profile;

import com.alrero.backupcmd.ConfigException;

import com.ixdaria.obx.cxp.cloud.ServerSettings;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.onedrive.OneDriveCloudManager;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.OneDriveDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.User;
import com.ixdaria.obx.cxp.cloud.UserXmlParser;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.io.DecryptInputStream;
import com.ixdaria.afc.io.EncryptOutputStream;
import com.alrero.backupcmd.FileRemoveException;
import com.alrero.backupcmd.ForceJavaFlags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.xml.sax.SAXException;

/**
 * UserProfile associates user information and its user profile file. User preferences and backup
 * set list are held in the profile file external to the object.
 */
public class UserProfile extends User
{
	/**
	 * The user profile is encrypted unless the system property
	 * "internal.UserProfile.encryption.enabled" is set to "false". Otherwise, the user profile
	 * will be stored as plain text. 
	 */
	private static boolean encryptionEnabled;

	/**
	 * ProjectInfo pointer
	 */
	protected ProjectInfo context;

	/**
	 * User profile file associated with this object
	 */
	protected File file;

	/**
	 * Loaded flag: true if profile has been loaded from file, else false
	 */
	protected boolean loaded;

	static
	{
		// Encryption stays on unless the property is exactly "false", case-sensitive. A missing
		// property, or "FALSE", leaves it enabled.
		encryptionEnabled = !"false".equals(System.getProperty("internal.UserProfile.encryption.enabled"));
	}

	/**
	 * Constructor to create an empty UserProfile object.
	 */
	protected UserProfile()
	{
		super();

		context = null;
		file = null;
		loaded = false;

		// Starts non-null so addBackupSet works before any load.
		backupSets = new ArrayList();
	}

	/**
	 * Constructor to create a UserProfile object that references storage file and
	 * has user information.
	 */
	public UserProfile(ProjectInfo context, File file) throws IOException, SAXException
	{
		this();

		this.context = context;
		this.file = file;

		load();
	}

	/**
	 * Adds specified backup set to user profile.
	 * 
	 * @param bset	To be added backup set
	 */
	public final void addBackupSet(BackupSet bset)
	{
		if(bset == null)
		{
			return;
		}

		BackupSetType btype = BackupSetType.load(context, bset);
		addOrReplace(backupSets, btype);
	}

	/**
	 * Adds specified backup set to specified list, or replaces the entry with the same ID
	 * at its position.
	 * 
	 * @param list		Target list
	 * @param bset		To be added backup set
	 */
	private static void addOrReplace(ArrayList list, BackupSetType bset)
	{
		if((list == null) || (bset == null))
		{
			return;
		}

		int index = indexOfBackupSet(list, bset.getId());
		if(index != -1)
		{
			// Replacing in place keeps the list order and one entry per ID. Example: [A,B,C] plus
			// a new B gives [A,B',C].
			list.remove(index);
			list.add(index, bset);
		}
		else
		{
			list.add(bset);
		}
	}

	/**
	 * Creates a copy of this UserProfile.
	 * 
	 * @return The newly created UserProfile
	 */
	public UserProfile copy()
	{
		return copyInto(new UserProfile());
	}

	/**
	 * Copies this User into the supplied User object.
	 * If the target is null, a new copy is returned.
	 * 
	 * @param target The User to copy this User content into
	 * @return The target User object
	 */
	public UserProfile copyInto(UserProfile target)
	{
		if(target == null)
		{
			// copy() always passes a new object, so this branch cannot recurse more than once.
			return copy();
		}

		super.copyInto(target);
		// The loaded flag is not copied. A copy made through copy() starts with loaded false.
		target.context = this.context;
		target.file = this.file;

		return target;
	}

	/**
	 * Copies backup sets in this UserInfo to specified User.
	 * 
	 * @param target The UserInfo to copy backup sets to
	 */
	protected final void copyBackupSetsTo(User target)
	{
		if(!(target instanceof UserProfile))
		{
			return;
		}

		UserProfile profile = (UserProfile) target;
		if(backupSets == null)
		{
			// A null source list makes the target's list null as well.
			profile.backupSets = null;
			return;
		}
		else if(profile.backupSets == null)
		{
			profile.backupSets = new ArrayList(backupSets.size());
		}

		ArrayList nlist = new ArrayList(backupSets.size());
		BackupSetType bset = null;

		int index = 0;
		for(Iterator i = backupSets.iterator(); i.hasNext();)
		{
			bset = (BackupSetType) i.next();
			index = indexOfBackupSet(profile.backupSets, bset.getId());

			if(index == -1)
			{
				bset = bset.loadSources();
			}
			else
			{
				// Sets whose ID already exists in the target are copied into the target's own
				// object, which is reused. Unmatched ones are built from loadSources.
				bset = bset.copyInto((BackupSetType) profile.backupSets.remove(index));
			}

			addOrReplace(nlist, bset);
		}

		// The target list is cleared and refilled in this profile's order. Target entries whose ID
		// is absent here are dropped. Example: this [A,C], target [A,B] gives [A,C].
		profile.backupSets.clear();
		profile.backupSets.addAll(nlist);
	}

	/**
	 * Fills in missing account information of OneDrive destinations.
	 * 
	 * @param bset The backup set
	 * @param ds   Cloud storage destinations
	 */
	private void refreshTokens(BackupSetType bset, ArrayList ds)
	{
		if((bset == null) || (ds == null) || ds.isEmpty())
		{
			return;
		}

		for(Iterator i = ds.iterator(); i.hasNext();)
		{
			Object _d = i.next();

			if(_d instanceof PooledDestination)
			{
				// Pooled destinations are searched recursively for OneDrive entries.
				refreshTokens(bset, ((PooledDestination) _d).getDestinations());
				continue;
			}
			else if(_d instanceof OneDriveDestination)
			{
				OneDriveDestination d = (OneDriveDestination) _d;

				if((context == null) || (bset == null) || (d == null))
				{
					continue;
				}

				String id = d.getUserId();
				String name = d.getUserDisplayName();
				// Lookup is skipped only when both the user ID and the display name are non-empty.
				if((id != null) && !"".equals(id) && (name != null) && !"".equals(name))
				{
					continue;
				}

				IAccessInfo cc = bset.openDestination(d.getId());
				if(cc == null)
				{
					continue;
				}

				try
				{
					// Any failure, including a cast failure, leaves the destination's fields as
					// they were and does not stop the surrounding load.
					OneDriveCloudManager cm = (OneDriveCloudManager) context.getCloudManager(bset, cc, d, new CloudSettings());

					d.setUserId(cm.getUserId());
					d.setUserDisplayName(cm.getUserDisplayName());
				}
				catch(Throwable t)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Returns BackupSetType object (convenience), a type-completed presentation of BackupSet, 
	 * of specified unique ID.
	 * 
	 * @param bsetId	Unique application ID
	 * @return BackupSetType object
	 */
	public final BackupSetType getBackupSet(String bsetId)
	{
		BackupSet bset = super.getBackupSet(bsetId);
		if(bset == null)
		{
			return null;
		}

		// Convert raw BackupSet into its type-completed presentation (BackupSetType) 
		if(bset instanceof BackupSetType)
		{
			return (BackupSetType) bset;
		}
		else
		{
			// The converted object is returned without being put into backupSets.
			return BackupSetType.load(context, bset);
		}
	}

	/**
	 * Returns backup sets as list.
	 *
	 * @return list of backup sets
	 */
	/**
	 * Writes the profile XML to the stream (as save() writes the file).
	 */
	public final void save(java.io.OutputStream os) throws IOException
	{
		writeTo(os);
	}

	/** The backup server the user signs on to (null when none was chosen). */
	private ServerSettings serverSettings = null;

	/** Whether the password is kept in the profile file. */
	private boolean savePassword = true;

	/** The account type the server reported (e.g. "TRIAL"), "" when unknown. */
	private String accountType = "";

	public final ServerSettings getServerSettings()
	{
		return serverSettings;
	}

	public final void setServerSettings(ServerSettings serverSettings)
	{
		this.serverSettings = serverSettings;
	}

	public final void setSavePassword(boolean savePassword)
	{
		this.savePassword = savePassword;
	}

	public final String getType()
	{
		return accountType;
	}

	/** The account type as the server reports it at sign-in. */
	public final void setType(String type)
	{
		accountType = type == null ? "" : type;
	}

	/** The account's alias shown instead of its login name; "" when none. */
	public final String getAlias()
	{
		return getStringValue("alias", "");
	}

	/** The backup server as a URL (http[s]://host:port); null when no server is set. */
	public java.net.URL getServerUrl()
	{
		try
		{
			return serverSettings == null ? null
					: new java.net.URL(serverSettings.isSsl() ? "https" : "http", serverSettings.getHost(), serverSettings.getPort(), "/");
		}
		catch (java.net.MalformedURLException e)
		{
			return null;
		}
	}

	/** A sign-in still to be completed; the client then asks for the login first. */
	public final String getLoginToken()
	{
		return getStringValue("login-token", "");
	}

	public final long getLastLicenseCheckTime()
	{
		return getLongValue("last-license-check", 0L);
	}

	public final void setLastLicenseCheckTime(long time)
	{
		updateValue("last-license-check", time);
	}

	/** The installation's licence as its licence manager confirms it. */
	public final com.ixdaria.alrero.util.license.License getLicense()
	{
		return com.ixdaria.alrero.util.license.License.load(context, false);
	}

	/**
	 * The user's values, plus the server settings, the account type, the alias, the sign-in still to be
	 * completed, the last licence check and - unless the password is not to be kept - the password.
	 */
	protected void preWrite()
	{
		String alias = getAlias(), loginToken = getLoginToken();
		long lastLicenseCheck = getLastLicenseCheckTime();
		super.preWrite();
		updateValue("alias", alias);
		updateValue("login-token", loginToken);
		updateValue("last-license-check", lastLicenseCheck);
		if (!savePassword)
		{
			updateValue("password", "");
		}
		updateValue("account-type", accountType);
		if (serverSettings != null)
		{
			addSubKey(serverSettings);
		}
		for (com.ixdaria.afc.cxp.Key k : accountKeys.values())
		{
			addSubKey(k);
		}
	}

	/** The account's module, LDAP, password-history and policy keys, kept across reads and writes. */
	private final java.util.Map<Class, com.ixdaria.afc.cxp.Key> accountKeys = new java.util.LinkedHashMap<Class, com.ixdaria.afc.cxp.Key>();

	private void readAccountKeys(User from)
	{
		for (Class type : new Class[] { com.ixdaria.obx.cxp.cloud.ModuleSettings.class, com.ixdaria.obx.cxp.cloud.LdapSettings.class, com.ixdaria.obx.cxp.cloud.PasswordHistory.class, com.ixdaria.obx.cxp.cpf.PolicyList.class })
		{
			java.util.List keys = from.getSubKeys(type);
			if (!keys.isEmpty())
			{
				accountKeys.put(type, (com.ixdaria.afc.cxp.Key) keys.get(0));
				setSubKey((com.ixdaria.afc.cxp.Key) keys.get(0));
			}
		}
	}

	/** The modules the account may use, or null when the profile names none. */
	public final com.ixdaria.obx.cxp.cloud.ModuleSettings getModuleSettings()
	{
		return (com.ixdaria.obx.cxp.cloud.ModuleSettings) accountKeys.get(com.ixdaria.obx.cxp.cloud.ModuleSettings.class);
	}

	public final com.ixdaria.obx.cxp.cloud.LdapSettings getLdapSettings()
	{
		return (com.ixdaria.obx.cxp.cloud.LdapSettings) accountKeys.computeIfAbsent(com.ixdaria.obx.cxp.cloud.LdapSettings.class, c -> new com.ixdaria.obx.cxp.cloud.LdapSettings());
	}

	public final com.ixdaria.obx.cxp.cloud.PasswordHistory getPasswordHistory()
	{
		return (com.ixdaria.obx.cxp.cloud.PasswordHistory) accountKeys.computeIfAbsent(com.ixdaria.obx.cxp.cloud.PasswordHistory.class, c -> new com.ixdaria.obx.cxp.cloud.PasswordHistory());
	}

	/** A copy of this profile (as copy()). */
	public UserProfile clone()
	{
		return copy();
	}

	public final java.util.List<BackupSet> getBackupSetList()
	{
		return backupSets;
	}

	/** The type of the profile's backup sets when they are all of one type (null: none, or several types). */
	public final String getApplicationType()
	{
		String type = null;
		for (Object bset : backupSets)
		{
			String t = ((BackupSet) bset).getType();
			if (type != null && !type.equals(t)) return null;
			type = t;
		}
		return type;
	}

	/** How the profile's Exchange mail sets reach the mailboxes (their mail mode); null when its sets are not mail sets. */
	public final String getExchangeMode()
	{
		if (!"Microsoft Exchange Mail (MAPI)".equals(getApplicationType())) return null;
		return getBackupSet(((BackupSet) backupSets.get(0)).getId()).getExchangeServerMailMode();
	}

	public final java.util.List<String> getBackupSetIdList()
	{
		java.util.List<String> ids = new ArrayList<String>();
		for (Object bset : backupSets)
		{
			ids.add(((BackupSet) bset).getId());
		}
		return ids;
	}

	public final void removeBackupSet(BackupSet bset)
	{
		int index = indexOfBackupSet(backupSets, bset.getId());
		if (index != -1)
		{
			backupSets.remove(index);
		}
	}

	/** Writes the profile XML (its settings tree) to the stream. */
	public final void write(OutputStream os) throws com.ixdaria.afc.cxp.CxpException
	{
		writeTo(os);
	}

	/** Writes the profile to the given file (its own file: as save(false) does). */
	public final boolean write(File f) throws IOException
	{
		writeFile(f);
		return true;
	}

	/**
	 * Writes the profile to its file and the files beside it (after a password change, as the
	 * current password has confirmed it).
	 */
	public final boolean write(String currentPassword, boolean toFile, boolean all) throws IOException
	{
		saveProfile(all);
		return true;
	}

	/**
	 * Writes the settings files of a backup set that a managed account keeps beside its profile
	 * (set list, schedules, reminders; writeAll writes them all, whichever parts the flags name).
	 * A set the profile does not hold writes nothing.
	 */
	public final void writeBackupSetSettings(com.alrero.backupcmd.AppConfig config, String bsetId, boolean... parts)
	{
		if (getBackupSet(bsetId) != null)
		{
			writeAll();
		}
	}

	/** Writes the files beside the profile: the set list, schedules, reminder list, language. */
	public final void writeSettingFiles()
	{
		writeAll();
	}

	/** The key of each backup set's encryption, by set ID, as JSON. */
	public final org.json.JSONObject getJSONEncryptionKeys()
	{
		org.json.JSONObject keys = new org.json.JSONObject();
		for (Object bset : backupSets)
		{
			keys.put(((BackupSet) bset).getId(), String.valueOf(((BackupSet) bset).getEncryptionKey()));
		}
		return keys;
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		accountType = getStringValue("account-type", "");
		java.util.List keys = getSubKeys(ServerSettings.class);
		serverSettings = keys.isEmpty() ? null : (ServerSettings) keys.get(0);
		readAccountKeys(this);
	}

	/** The user's name, as the index and request code calls it. */
	public final String getUserName()
	{
		return getName();
	}

	/** The login domain of the user; the profiles of this client keep none, so "". */
	public final String getUserDomain()
	{
		return "";
	}

	/** The backup set of the given name (null when the profile has none of that name). */
	public final BackupSetType getBackupSet2(String name)
	{
		for (java.util.Iterator it = getBackupSets().iterator(); it.hasNext(); )
		{
			BackupSet bset = (BackupSet) it.next();
			if (name != null && name.equals(bset.getName())) return getBackupSet(bset.getId());
		}
		return null;
	}

	/** The user's account ID, as the index and request code calls it. */
	public final String getUserId()
	{
		return getId();
	}

	/** The account's unique ID, as the shop calls it. */
	public final String getUUID()
	{
		return getId();
	}

	/** The client a usage report speaks for: the user's account. */
	public final String getClientId()
	{
		return getId();
	}

	/**
	 * The version of the client software, from the installation's config.ini
	 * ("app.system.conf.version"), "" when it is not given.
	 */
	public final String getClientVersion()
	{
		String v = context != null && context.getProfileConfig() != null ? context.getProfileConfig().getProperty("app.system.conf.version") : null;
		return v == null ? "" : v;
	}

	/** The login name of the user (the user's name in the profile). */
	public String getLoginName()
	{
		return getName();
	}

	public final ArrayList getBackupSets()
	{
		return backupSets;
	}

	/**
	 * Returns time zone.
	 *
	 * @return time zone
	 */
	public static TimeZone getTimeZone()
	{
		String s = "";

		return LogHelper.parseTimeZone(s);
	}

	/**
	 * Returns profile file.
	 *
	 * @return user profile file
	 */
	public final File getFile()
	{
		return file;
	}

	/**
	 * Returns TRUE if Destination profile is supported.
	 * 
	 * @return TRUE is supported, otherwise FALSE
	 */
	public static boolean isDestinationSupported()
	{
		return true;
	}

	/**
	 * Returns TRUE if Mail is supported.
	 * 
	 * @return TRUE is supported, otherwise FALSE
	 */
	public static boolean isMailSupported()
	{
		return true;
	}

	/**
	 * Returns TRUE if Restore is supported.
	 * 
	 * @return TRUE if Restore is supported, otherwise FALSE
	 */
	public static boolean isRestoreSupported()
	{
		return true;
	}

	/**
	 * Returns TRUE if Sync is supported.
	 * 
	 * @return TRUE is supported, otherwise FALSE
	 */
	/** Reads the static profile settings again (the profile encryption switch). */
	public static void reload()
	{
		encryptionEnabled = !"false".equals(System.getProperty("internal.UserProfile.encryption.enabled"));
	}

	/** Whether jobs of this profile can read from a shadow copy of their volumes. */
	public static boolean checkShadowCopy()
	{
		return com.ixdaria.obc.core.bset.file.ShadowCopy.isSupported;
	}

	public static boolean isSyncSupported()
	{
		return true;
	}

	/**
	 * Loads data from associated user profile file.
	 * If loading fails, it is retried with the other encryption type; if the retry fails too,
	 * the original exception is thrown.
	 */
	public synchronized void load() throws IOException, SAXException
	{
		try
		{
			// The configured mode is tried first, then the other, so a profile written with
			// encryption on or off loads either way. Only IOException and SAXException trigger the
			// retry. If the retry fails, its error is dropped and the first one is rethrown.
			loadFile(encryptionEnabled);
		}
		catch(SAXException e1)
		{
			try
			{
				loadFile(!encryptionEnabled);
			}
			catch(Throwable t)
			{
				throw e1;
			}
		}
		catch(IOException e2)
		{
			try
			{
				loadFile(!encryptionEnabled);
			}
			catch(Throwable t)
			{
				throw e2;
			}
		}
	}

	/**
	 * Creates a copy of this User.
	 * 
	 * @return The newly created User object
	 */
	public User newCopy()
	{
		return copy();
	}

	/**
	 * Reads data from specified input stream and loads data to user object.
	 * NOTE: Input stream is not closed by this method.
	 *
	 * @param is	Input stream for reading user data
	 * @throws IOException
	 */
	public final synchronized void readFrom(InputStream is) throws IOException
	{
		User userInfo = null;
		if(is != null)
		{
			userInfo = UserXmlParser.a(is);
		}

		ArrayList list = null;
		if(userInfo != null)
		{
			ArrayList bsets = userInfo.getBackupSets();
			list = loadBackupSets(bsets);

			// The parsed list is emptied once its entries have been converted into list.
			bsets.clear();

			userInfo.copyInto(this);
			// copyInto takes the user's own values only; the server settings are a sub-key of it,
			// and the account type the server reported is read like postRead does, as are the
			// values preWrite keeps.
			java.util.List keys = userInfo.getSubKeys(ServerSettings.class);
			if (!keys.isEmpty()) serverSettings = (ServerSettings) keys.get(0);
			accountType = userInfo.getStringValue("account-type", "");
			updateValue("alias", userInfo.getStringValue("alias", ""));
			updateValue("login-token", userInfo.getStringValue("login-token", ""));
			updateValue("last-license-check", userInfo.getLongValue("last-license-check", 0L));
			readAccountKeys(userInfo);
		}

		// This is assigned after userInfo.copyInto(this), so the converted list replaces whatever
		// the copy left in backupSets. A null stream still empties the list and marks the profile
		// loaded.
		backupSets = (list != null) ? list : new ArrayList();
		loaded = true;
	}

	/**
	 * Saves data to associated user profile file.
	 */
	public final synchronized void save() throws IOException
	{
		saveProfile(true);
	}

	/** Writes the profile to its settings file (as save). */
	public final void write() throws IOException
	{
		save();
	}

	/**
	 * Save all information.
	 */
	public void writeAll()
	{
		// The flag skips every write here, including the home text update.
		if(ForceJavaFlags.skipWrite)
		{
			return;
		}

		// context must be set; this and the file getters below dereference it.
		context.updateHomeTxt();

		// Write backup set ID and name list
		File file = context.getBsListFile();
		ArrayList list = backupSets;
		if((list != null) && !list.isEmpty())
		{
			try
			{
				if(!file.exists())
				{
					NameDecoder.prepareFile(file);
					file.createNewFile();
				}

				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				try
				{
					for(Iterator i = list.iterator(); i.hasNext();)
					{
						BackupSetType bset = (BackupSetType) i.next();
						String vaultId = bset.getId();
						String name = bset.getName();

						// One line per set, "id=name", for example "123=Daily". An empty list
						// deletes the file instead.
						bw.write(vaultId);
						bw.write("=");
						bw.write(name);

						bw.newLine();
					}
				}
				finally
				{
					bw.close();
				}
			}
			catch(Exception e)
			{
				// Write failures are only printed and never thrown, so saveProfile still succeeds
				// after the profile itself is written.
				System.out.println("Cannot update \"" + file.getAbsolutePath());
			}
		}
		else
		{
			NameDecoder.deleteFile(file);
		}

		writeBackupSetList();
		writeScheduleList();

		// Write language file
		file = context.getLanguageFile();
		String s = getLanguage();
		try
		{
			if(!file.exists())
			{
				NameDecoder.prepareFile(file);
				file.createNewFile();
			}

			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try
			{
				bw.write(s);

				bw.newLine();
			}
			finally
			{
				bw.close();
			}
		}
		catch(Exception e)
		{
			System.out.println("Cannot update \"" + file.getAbsolutePath());
		}

		// Handle working directories of backup sets that do not exist
		if(AppConfig.checkWorkingDirs)
		{
			for(Iterator i = backupSets.iterator(); i.hasNext();)
			{
				BackupSetType bset = (BackupSetType) i.next();
				file = new File(bset.getWorkingDir(), bset.getId());
				if(!file.exists())
				{
					try
					{
						NameDecoder.removeFile(file);
						ProjectInfo.isLocationAllowed(file.getAbsolutePath());
					}
					catch(FileRemoveException e)
					{
						// ignored
					}
				}
			}
		}
	}

	/**
	 * Saves data to associated user profile file, and writes all other information
	 * if flag is set to TRUE.
	 * 
	 * @param toFile Flag indicating to write all other information or not
	 */
	public synchronized void saveProfile(boolean toFile) throws IOException
	{
		// Always save to file
		writeFile(file);

		if(toFile)
		{
			writeAll();
		}
	}

	/**
	 * Loads data from associated user profile file.
	 *
	 * @param encrypted Indicates if the source file is encrypted or non-encrypted
	 */
	private synchronized void loadFile(boolean encrypted) throws IOException, SAXException
	{
		// A null or missing file is not an error. The profile stays as built and loaded stays
		// false, because readFrom is never reached.
		if((file == null) || !file.exists())
		{
			return;
		}

		InputStream in = new FileInputStream(file);
		try
		{
			if(encrypted)
			{
				in = new DecryptInputStream(in, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=");
			}

			readFrom(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Loads backup sets.
	 */
	private ArrayList loadBackupSets(ArrayList bsets)
	{
		if((bsets == null) || bsets.isEmpty())
		{
			bsets = new ArrayList();

			return bsets;
		}

		// Skip backup sets whose type is not supported by the product edition
		Edition feature = ProjectInfo.getProductType();

		ArrayList list = new ArrayList(bsets.size());
		for(Iterator i = bsets.iterator(); i.hasNext();)
		{
			BackupSet bset = (BackupSet) i.next();

			// Sets whose type this edition lacks are left out of backupSets. A null edition keeps
			// every set.
			if((feature != null) && !feature.hasProfile(bset.getType()))
			{
				continue;
			}

			bset = BackupSetType.load(context, bset);

			// fill in missing account information of destinations
			BackupSetType b = (BackupSetType) bset;
			if(b != null)
			{
				DestinationSettings ds = b.getDestinationSettings();
				if(ds != null)
				{
					ArrayList destinations = ds.getDestinations();
					refreshTokens(b, destinations);
				}
			}

			list.add(bset);
		}

		return list;
	}

	/**
	 * Writes data to specified user profile file.
	 *
	 * @param f Target user profile file
	 */
	private synchronized void writeFile(File f) throws IOException
	{
		if(f == null)
		{
			throw new RuntimeException("[UserProfile.write] f is NULL.");
		}

		NameDecoder.prepareFile(f);

		OutputStream out = new FileOutputStream(f);
		try
		{
			if(encryptionEnabled)
			{
				// The stream is wrapped only when encryption is on. load() can read the result in
				// either mode.
				out = new EncryptOutputStream(out, "NncIHI+Tuwndc6AkZt0jXsuRj1GZGqvpOdq31EivbWI=");
			}

			writeTo(out);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Writes data to specified output stream.
	 *
	 * @param os	Output stream for writing user data
	 */
	public final synchronized void writeTo(OutputStream os)
	{
		if(os == null)
		{
			throw new RuntimeException("[UserProfile.write] os cannot be NULL.");
		}

		UserXmlParser.a(os, this);
	}

	/**
	 * Writes the list of backup sets with reminder enabled.
	 */
	private void writeBackupSetList()
	{
		ArrayList list = backupSets;
		File file = context.getLogoutBsetFile();

		// Only reminder-enabled sets are written, as "id,logoutType,name". A non-empty list with
		// none enabled leaves an empty file rather than deleting it.
		if((list != null) && !list.isEmpty())
		{
			try
			{
				if(!file.exists())
				{
					NameDecoder.prepareFile(file);
					file.createNewFile();
				}

				BufferedWriter bw = new BufferedWriter(new FileWriter(file));

				try
				{
					for(Iterator i = list.iterator(); i.hasNext();)
					{
						BackupSetType bset = (BackupSetType) i.next();

						if(!bset.isReminderEnabled())
						{
							continue;
						}

						String bsetid = bset.getId();
						String bsetname = bset.getName();
						String logoutType = bset.getLogoutType();

						bw.write(bsetid);
						bw.write(",");
						bw.write(logoutType);
						bw.write(",");
						bw.write(bsetname);

						bw.newLine();
					}
				}
				finally
				{
					bw.close();
				}
			}
			catch(Exception e)
			{
				System.out.println("Cannot update \"" + file.getAbsolutePath());
			}
		}
		else
		{
			NameDecoder.deleteFile(file);
		}
	}

	private void writeScheduleList()
	{
		ArrayList list = backupSets;
		File file = context.getOfflineBsetFile();

		if((list != null) && !list.isEmpty())
		{
			try
			{
				if(!file.exists())
				{
					NameDecoder.prepareFile(file);
					file.createNewFile();
				}

				BufferedWriter bw = new BufferedWriter(new FileWriter(file));

				try
				{
					for(Iterator i = list.iterator(); i.hasNext();)
					{
						BackupSetType bset = (BackupSetType) i.next();

						if(!bset.isReminderSecondaryEnabled())
						{
							continue;
						}

						String bsetId = bset.getId();
						String bsetName = bset.getName();
						String logoutType = bset.getLogoutType();
						long reminderTime = 0;
						// Reminder delay in milliseconds is 3600000 × (days × 24 + hours). For
						// example, 1 day 2 hours gives 26 × 3600000 = 93600000.
						reminderTime += 3600000L * (bset.getReminderSettings().getBackupIntervalDay() * 24 + bset.getReminderSettings().getBackupIntervalHour());

						bw.write(bsetId);
						bw.write(",");
						bw.write(logoutType);
						bw.write(",");
						bw.write(Long.toString(reminderTime));
						bw.write(",");
						// The name is the last field, so a comma inside it leaves the earlier
						// fields in place.
						bw.write(bsetName);

						bw.newLine();
					}
				}
				finally
				{
					bw.close();
				}
			}
			catch(Exception e)
			{
				System.out.println("Cannot update \"" + file.getAbsolutePath());
			}
		}
		else
		{
			NameDecoder.deleteFile(file);
		}
	}
}
