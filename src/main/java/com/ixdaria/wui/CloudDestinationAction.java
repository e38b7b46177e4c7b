/*
 * Handles a web request that tests a backup destination for a backup set and reports the outcome
 * as JSON. initialize copies the request's string parameters into fields and looks up the backup
 * set and any existing destination. execute then calls createAccessInfo, which picks a branch by
 * cloud type and builds an access-info object, through buildAccessInfo for key-based,
 * OpenStack-style and FTP-style types. It passes that object to verifyAccess, which opens a cloud
 * manager, checks the account against the set's other destinations and round-trips a small test
 * file. The shared response object collects a numeric result code and whatever the page needs
 * next, such as an authorization URL, a certificate or host key to confirm, or region and project
 * lists.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.cloud.AliyunAccessInfo;
import com.ixdaria.afc.cloud.BackblazeAccessInfo;
import com.ixdaria.afc.cloud.BackblazeBucketException;
import com.ixdaria.afc.cloud.BucketNameStartException;
import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CtyunAccessInfo;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.cloud.InvalidLocationException;
import com.ixdaria.afc.cloud.BucketLimitException;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3CompatibleAccessInfo;
import com.ixdaria.afc.cloud.ScpAccessInfo;
import com.ixdaria.afc.cloud.SftpAccessInfo;
import com.ixdaria.afc.cloud.HostKeyChangedException;
import com.ixdaria.afc.cloud.UntrustedCertificateException;
import com.ixdaria.afc.cloud.HostKeyRejectedException;
import com.ixdaria.afc.cloud.WasabiAccessInfo;
import com.ixdaria.afc.cloud.clouddrive.CloudDriveStorage;
import com.ixdaria.afc.cloud.dropbox.DropboxCloudManager;
import com.ixdaria.afc.cloud.gdrive.GDriveCloudManager;
import com.ixdaria.afc.cloud.onedrive.OneDriveCloudManager;
import com.ixdaria.afc.cloud.onedrive4biz.OneDrive4BizAuth;
import com.alrero.backup.OpenStackManager;
import com.ixdaria.afc.util.ByteArrayUtil;
import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.AppSettings;
import com.ixdaria.alrero.DisplaySettings;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AccessError;
import com.ixdaria.alrero.ui.AccessErrorChecker;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AuthAccessInfo;
import com.ixdaria.alrero.ui.CloudDriveAccessInfo;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.afc.cloud.OneDrive4BizAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.alrero.ui.backupsets.BackupSetManager;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.DestinationSettingsFactory;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.GlobalConfig;
import com.alrero.backup.RackspaceManager;
import com.ixdaria.obcs.RegionEntry;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.DropboxDestination;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.OffsiteDestination;
import com.ixdaria.obx.cxp.cloud.OneDrive4BizDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cpf.policy.userSettings.BackupDestinationSettings;
import com.dropbox.core.DbxAuthFinish;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves a single request, and initialize must run before execute because every later
 * step reads the fields it fills. Several fields are also rewritten during execute as retries
 * learn certificates, host keys, regions, projects or a resolved container name.
 */
public class CloudDestinationAction extends ActionBase
{
	/**
	 * Set by execute from the app config only when the configuration is branded, otherwise null.
	 * It is passed to every top-directory and app-name helper in buildAccessInfo and
	 * createAccessInfo.
	 */
	protected BackupDestinationSettings backupDestinationSettings = null;
	
	/**
	 * Certificates the user agreed to trust in this request. The FTP builder uses only the first
	 * entry, so createAccessInfo clears the list before adding a new FTP certificate; OpenStack
	 * receives the whole list.
	 */
	protected ArrayList<X509Certificate> certificates = new ArrayList<>();
	
	protected String backupSetId = "";
	/**
	 * Stays null when initialize gets a null backup set id. Later steps call methods on it, so any
	 * request that reaches verifyAccess needs a non-null id.
	 */
	protected BackupSet backupSet = null;
	protected String destinationId = "";
	/**
	 * The existing destination being edited, or null when the set has no destination with that id.
	 * Its top directory is reused instead of a default, and its id is passed to the conflict
	 * check.
	 */
	protected AbstractDestination destination = null;
	protected String cloudType = "";
	protected String host = "";
	/**
	 * Holds 0 when the port parameter was missing or not a number.
	 */
	protected int port = 0;
	protected String username = "";
	protected String password = "";
	protected String bucketName = "";
	protected String location = "";
	protected String endpoint = "";
	protected String zone = "";
	protected String clientRegion = "";
	protected String authUrl = "";
	protected String tenantId = "";
	protected String tenantName = "";
	protected String topDir = "";
	protected String authCode = "";
	protected String redirectUri = "";
	/**
	 * Stays null until an SFTP host key is accepted after HostKeyRejectedException or
	 * HostKeyChangedException. It is then passed to SftpAccessInfo on the retry and echoed back as
	 * pkey.
	 */
	protected String privateKey = null;
	protected String signatureVersion = "";
	protected String customEndpoint = "";
	/**
	 * When false, an unknown certificate or host key ends the request with a prompt code instead
	 * of a retry.
	 */
	protected boolean autoTrustCertificate = false;
	protected boolean useSsl = false;
	protected boolean useProxy = false;
	
	protected ProxySettings proxySettings = null;
	
	/**
	 * Choices filled by verifyAccess when Rackspace or OpenStack has no region or project selected
	 * yet, then copied into the response by createAccessInfo. region holds the manager's default
	 * region.
	 */
	protected RegionEntry[] regions = null;
	protected String region = null;
	protected RegionEntry[] projects = null;
	protected String defaultRegion = null;
	
	/**
	 * Payload returned under data. Result codes: 0 success, -1 general failure, 1 blank local
	 * path, 2 certificate to confirm, 3 or 4 host key to confirm, and 5 to 9 authorization URL for
	 * Dropbox, GDrive, OneDrive, OneDrive4Biz and CloudDrive.
	 */
	protected JSONObject response = new JSONObject();
	
	/**
	 * Every argument arrives as a request string. The port falls back to 0 when parseInt rejects
	 * it, null included. The three flags are true only for the text true in any letter case, so
	 * null gives false. location, endpoint and topDir become empty strings when null; all other
	 * strings are stored as given, null included.
	 */
	public void initialize(String backupSetId, String destinationId, String cloudType, String host,
		String port, String username, String password, String bucketName, String location,
		String endpoint, String zone, String clientRegion, String authUrl, String tenantId,
		String tenantName, String topDir, String authCode, String redirectUri,
		String signatureVersion, String customEndpoint,	String autoTrustCertificate, String useSsl,
		String useProxy)
	{
		this.backupSetId = backupSetId;
		
		// The current profile supplies both the backup set and the proxy settings, so it must
		// exist on every call.
		UserProfile profile = ProfileHandler.getCurrentProfile();
		if (backupSetId != null)
		{
			backupSet = profile.getBackupSet(backupSetId);
			if (backupSet == null) // new backup set
			{
				// Only the id is set on the new set, so it has no stored destinations for the
				// conflict check to compare against.
				backupSet = new BackupSet();
				backupSet.setID(backupSetId);
			}
		}
		this.destinationId = destinationId;
		destination = null;
		if (backupSet != null)
		{
			DestinationSettings destSet = backupSet.getDestinationSettings();
			// Either a missing DestinationSettings or an unknown id leaves destination null, which
			// later code treats as adding a new destination.
			destination = destSet != null ? destSet.getDestination(this.destinationId) : null;
		}
		this.cloudType = cloudType;
		this.host = host;
		try
		{
			this.port = Integer.parseInt(port);
		}
		catch (NumberFormatException e)
		{
			this.port = 0;
		}
		this.username = username;
		this.password = password;
		this.bucketName = bucketName;
		this.location = location == null ? "" : location;
		this.endpoint = endpoint == null ? "" : endpoint;
		this.zone = zone;
		this.clientRegion = clientRegion;
		this.authUrl = authUrl;
		this.tenantId = tenantId;
		this.tenantName = tenantName;
		this.topDir = topDir == null ? "" : topDir;
		this.authCode = authCode;
		this.redirectUri = redirectUri;
		this.signatureVersion = signatureVersion;
		this.customEndpoint = customEndpoint;
		this.autoTrustCertificate = Boolean.parseBoolean(autoTrustCertificate);
		this.useSsl = Boolean.parseBoolean(useSsl);
		this.useProxy = Boolean.parseBoolean(useProxy);
		
		this.proxySettings = profile.getProxySettings();
	}
	
	/**
	 * Checks the new access info against the current backup set's destination list, passing the
	 * edited destination's id and the account id, and returns null when there is no conflict. A
	 * set without DestinationSettings passes a null list. backupSet must be non-null here.
	 */
	protected com.ixdaria.alrero.ui.AccessError checkDestinationConflict(IAccessInfo ai,
		String saveToDestinationId, String accountId)
	{
		DestinationSettings destinationSettings = backupSet.getDestinationSettings();
		return AccessErrorChecker.check(destinationSettings != null
			? destinationSettings.getDestinationList() : null, ai, saveToDestinationId, accountId);
	}
	
	/**
	 * Validates the credential fields and builds the access info for key-based object stores,
	 * Rackspace, OpenStack, FTP, SFTP and SCP; any other cloud type throws RuntimeException.
	 * au_TopDir and au_Location come from createAccessInfo, and a non-empty bucket name usually
	 * replaces au_TopDir as the target folder. Because it reads the certificates and privateKey
	 * fields, a retry after the user trusts a certificate or key rebuilds the object with that new
	 * state. Validation failures throw an Exception carrying a localized message.
	 */
	@SuppressWarnings("unchecked")
	private IAccessInfo buildAccessInfo(String au_TopDir, String au_Location, String au_EndPoint,
		boolean proxyInfoEnabled) throws Exception
	{
		IAccessInfo ai = null;
		
		String host = this.host;
		int port = this.port;
		// Username and password are trimmed and required for every type handled here. For the
		// key-based stores they are used as the access key id and secret.
		String username = this.username != null ? this.username.trim() : "";
		if ("".equals(username))
		{
			throw new Exception(UiMessages.messages.getMessage("CANNOT_BE_LEFT_BLANK_MSG",
				UiMessages.messages.getMessage("USERNAME")));
		}
		String password = this.password != null ? this.password.trim() : "";
		if ("".equals(password))
		{
			throw new Exception(UiMessages.messages.getMessage("CANNOT_BE_LEFT_BLANK_MSG",
				UiMessages.messages.getMessage("PASSWORD")));
		}
		
		String bucketName = this.bucketName != null ? this.bucketName.trim() : "";
		if (IConstant.Cloud.Aliyun.name().equals(cloudType))
		{
			// matches requires the whole string to fit: 3 to 63 lowercase letters, digits or
			// hyphens, starting and ending with a letter or digit. For example my-bucket1 passes,
			// while ab (too short), -abc and MyBucket fail. An empty name skips the check and
			// falls back to au_TopDir below.
			if (!"".equals(bucketName) && !bucketName.matches("[a-z\\d][a-z\\d-]{1,61}?[a-z\\d]"))
			{
				throw new Exception(UiMessages.messages.getMessage("ALIYUN_BUCKET_NAME_FORMAT_ERROR_MSG"));
			}
		}
		else if (IConstant.Cloud.Wasabi.name().equals(cloudType))
		{
			if (!"".equals(bucketName) && !bucketName.matches("[a-z\\d][a-z\\d-]{1,61}?[a-z\\d]"))
			{
				throw new Exception(UiMessages.messages.getMessage("ALIYUN_BUCKET_NAME_FORMAT_ERROR_MSG"));
			}
		}
		else if (IConstant.Cloud.S3.name().equals(cloudType))
		{
			// This pattern is the same as the one above but also allows dots in the middle, so
			// logs.example passes.
			if (!"".equals(bucketName) && !bucketName.matches("[a-z\\d][a-z\\d.-]{1,61}?[a-z\\d]"))
			{
				throw new Exception(UiMessages.messages.getMessage("AMAZON_S3_BUCKET_NAME_FORMAT_ERROR_MSG"));
			}
		}
		else if (IConstant.Cloud.AWSCompatible.name().equals(cloudType))
		{
			// This type has no top-directory fallback, so the bucket name is required.
			if ("".equals(bucketName))
			{
				throw new Exception(UiMessages.messages.getMessage("CANNOT_BE_LEFT_BLANK_MSG",
					UiMessages.messages.getMessage("BUCKET_NAME")));
			}
		}
		else if (IConstant.Cloud.GCS.name().equals(cloudType))
		{
			if (!"".equals(bucketName))
			{
				if (!bucketName.matches("[a-z\\d][a-z\\d-]{1,61}?[a-z\\d]"))
				{
					throw new Exception(UiMessages.messages.getMessage("ALIYUN_BUCKET_NAME_FORMAT_ERROR_MSG"));
				}
				
				// After the pattern check, names starting with goog are refused, and then names
				// containing google. googlebucket trips the first check and mygoogle the second.
				String GCS_BUCKET_NAME_RESERVED_START_STR = "goog";
				if (bucketName.startsWith(GCS_BUCKET_NAME_RESERVED_START_STR))
				{
					throw new Exception(UiMessages.messages.getMessage("CANNOT_START_WITH_MSG",
						UiMessages.messages.getMessage("BUCKET_NAME"),
						GCS_BUCKET_NAME_RESERVED_START_STR));
				}
				
				String GCS_BUCKET_NAME_RESERVED_STR = "google";
				if (bucketName.contains(GCS_BUCKET_NAME_RESERVED_STR))
				{
					throw new Exception(UiMessages.messages.getMessage("CANNOT_CONTAIN_MSG",
						UiMessages.messages.getMessage("BUCKET_NAME"),
						GCS_BUCKET_NAME_RESERVED_STR));
				}
			}
		}
		else if (IConstant.Cloud.SFTP.name().equals(cloudType))
		{
			// SFTP directories must be absolute. An empty value lets the FTP-style branch below
			// derive a default top directory instead.
			if (!"".equals(bucketName) && !bucketName.startsWith("/"))
			{
				if (DebugFlags.enabled)
				{
					System.out.println("Current path: " + bucketName);
				}
				
				throw new Exception(UiMessages.messages.getMessage("PROVIDE_ABSOLUTE_PATH_STARTING_WITH_SLASH_FOR_SFTP_DIRECTORY_MSG"));
			}
		}
		
		// Only the Wasabi, AWSCompatible, OpenStack and FTP builders receive this flag.
		boolean useSsl = this.useSsl;
		if (IConstant.Cloud.Aliyun.name().equals(cloudType)
			|| IConstant.Cloud.CTYun.name().equals(cloudType)
			|| IConstant.Cloud.Backblaze.name().equals(cloudType)
			|| IConstant.Cloud.Wasabi.name().equals(cloudType)
			|| IConstant.Cloud.S3.name().equals(cloudType)
			|| IConstant.Cloud.AWSCompatible.name().equals(cloudType)
			|| IConstant.Cloud.GCS.name().equals(cloudType)
			|| IConstant.Cloud.Azure.name().equals(cloudType))
		{
			String accessKeyId = username;
			String accessKeySecret = password;
			
			ProxyInfo proxyInfo = null;
			// Proxy info stays null unless the request asked for the proxy; the profile's proxy
			// settings are read only in that case.
			if (proxyInfoEnabled)
			{
				proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
			}
			
			if (IConstant.Cloud.Aliyun.name().equals(cloudType))
			{
				ai = new AliyunAccessInfo(accessKeyId, accessKeySecret,
					!"".equals(bucketName) ? bucketName : au_TopDir, "", au_Location, proxyInfo);
			}
			else if (IConstant.Cloud.CTYun.name().equals(cloudType))
			{
				// CTYun and Azure ignore the bucket name and always use au_TopDir.
				ai = new CtyunAccessInfo(accessKeyId, accessKeySecret, au_TopDir, "",
					"", proxyInfo);
			}
			else if (IConstant.Cloud.Backblaze.name().equals(cloudType))
			{
				AppConfig config = AppContextHolder.getAppConfig();
				ai = new BackblazeAccessInfo(accessKeyId, accessKeySecret,
					BackupDestinationSettings.getAppName(config.isBranded(), backupDestinationSettings),
					!"".equals(bucketName) ? bucketName : au_TopDir, "", proxyInfo);
			}
			else if (IConstant.Cloud.Wasabi.name().equals(cloudType))
			{
				ai = new WasabiAccessInfo(accessKeyId, accessKeySecret, useSsl,
					!"".equals(bucketName) ? bucketName : au_TopDir, "", au_Location, proxyInfo);
			}
			else if (IConstant.Cloud.S3.name().equals(cloudType))
			{
				ai = new S3AccessInfo(accessKeyId, accessKeySecret,
					!"".equals(bucketName) ? bucketName : au_TopDir, "", au_Location,
					proxyInfo);
			}
			else if(IConstant.Cloud.AWSCompatible.name().equals(cloudType))
			{
				// Uses the host, port and bucket name exactly as entered, with no top-directory
				// fallback.
				ai = new S3CompatibleAccessInfo(host, port, accessKeyId, accessKeySecret, useSsl,
					bucketName, "", "", proxyInfo);
			}
			else if (IConstant.Cloud.GCS.name().equals(cloudType))
			{
				ai = new GcsAccessInfo(accessKeyId, accessKeySecret,
					!"".equals(bucketName) ? bucketName : au_TopDir, "", au_Location,
					proxyInfo);
			}
			else
			{
				ai = new AzureAccessInfo(accessKeyId, accessKeySecret, au_TopDir, "",
					proxyInfo);
			}
		}
		else if (IConstant.Cloud.Rackspace.name().equals(cloudType) ||
			IConstant.Cloud.OpenStack.name().equals(cloudType))
		{
			ProxyInfo proxyInfo = null;
			if (proxyInfoEnabled)
			{
				proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
			}
			
			if (IConstant.Cloud.Rackspace.name().equals(cloudType))
			{
				// With no container name, the default top directory for this user name is used,
				// lowercased.
				if (bucketName == null || "".equals(bucketName))
				{
					bucketName = BackupDestinationSettings.getTopDir(
						AppContextHolder.getAppConfig().isBranded(), IConstant.Cloud.Rackspace, null,
						null, username, null, backupDestinationSettings).toLowerCase();
				}
				ai = new RackspaceAccessInfo(username, password,
					bucketName, "", au_Location, proxyInfo);
			}
			else
			{
				// An empty tenant id or name becomes null, so an unselected project is passed as
				// null rather than as an empty string.
				String tenantId = null, tenantName = null;
				if (this.tenantId != null && !"".equals(this.tenantId))
				{
					tenantId = this.tenantId;
				}
				if (this.tenantName != null && !"".equals(this.tenantName))
				{
					tenantName = this.tenantName;
				}
				// Receives the full certificate list, so every certificate accepted during this
				// request is presented on a retry.
				ai = new OpenStackAccessInfo(host, port, username, password, tenantId, au_Location,
					useSsl, bucketName, "", proxyInfo, certificates);
				((OpenStackAccessInfo)ai).setTenantName(tenantName);
			}
		}
		else if (IConstant.Cloud.FTP.name().equals(cloudType)
			|| IConstant.Cloud.SFTP.name().equals(cloudType)
			|| IConstant.Cloud.SCP.name().equals(cloudType))
		{
			ProxyInfo proxyInfo = null;
			if (proxyInfoEnabled)
			{
				proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
			}
			
			AppConfig config = AppContextHolder.getAppConfig();
			String topDir = "";
			// SCP always uses the derived default directory and ignores the entered path. FTP and
			// SFTP fall back to it only when the path is empty.
			if (IConstant.Cloud.SCP.name().equals(cloudType) || "".equals(bucketName))
			{
				
				topDir = BackupDestinationSettings.getTopDir(config.isBranded(),
					IConstant.Cloud.valueOf(cloudType), null, null, null, null,
					backupDestinationSettings);
				bucketName = topDir;
			}
			
			if (IConstant.Cloud.FTP.name().equals(cloudType))
			{
				X509Certificate trustedCertificate = null;
				if (!certificates.isEmpty())
				{
					// Only the first certificate is used, which is why createAccessInfo clears the
					// list before adding a newly trusted FTP certificate.
					trustedCertificate = certificates.get(0);
				}
				ai = new FtpAccessInfo(host, port, username, password, useSsl,
					trustedCertificate, bucketName, "", proxyInfo);
			}
			else if (IConstant.Cloud.SFTP.name().equals(cloudType))
			{
				// privateKey is null on the first try and holds the accepted host key on a retry.
				ai = new SftpAccessInfo(host, port, username, password, privateKey,
					bucketName, "", proxyInfo);
			}
			else
			{
				ai = new ScpAccessInfo(host, port, username, password,
				bucketName, "", proxyInfo);
			}
		}
		else
		{
			throw new RuntimeException(
				"[JBSetDestinationItemPanel.getAccessInfo] Invalid Destination Type.");
		}
		
		return ai;
	}
	
	/**
	 * Proves the access info works and returns it with account details filled in, or returns null
	 * while an OpenStack project or region still has to be chosen. It opens a cloud manager for
	 * the backup set and destination, rejects conflicts, and for the paths named after the set id
	 * and settings writes ten random bytes, waits, reads them back and compares. Quota and
	 * bucket-limit failures become messages naming the cloud. Other exceptions, such as
	 * certificate or host key ones, reach createAccessInfo unchanged. The manager is shut down in
	 * finally unless it was already shut down and nulled.
	 */
	private IAccessInfo verifyAccess(IAccessInfo ai) throws Exception
	{
		CloudSettings cxt = new CloudSettings();
		
		CloudManager cm = AppContextHolder.getAppConfig().createCloudManager(
			backupSet, ai, destination, cxt, false);
		
		try
		{
			// Verify if the cloud destination exists for this IAccessInfo
			String accountId = null;
			String accountName = null;
			String accountAltName = null;
			
			// Only the drive-style managers report an account id and display name, and that id
			// goes to the conflict check. Rackspace supplies a tenant id instead, kept in
			// accountAltName.
			if (cm instanceof CloudDriveStorage)
			{
				accountId = ((CloudDriveStorage)cm).getUserId();
				accountName = ((CloudDriveStorage)cm).getUserDisplayName();
			}
			else if (cm instanceof GDriveCloudManager)
			{
				accountId = ((GDriveCloudManager)cm).getUserId();
				accountName = ((GDriveCloudManager)cm).getUserDisplayName();
			}
			else if (cm instanceof OneDriveCloudManager)
			{
				accountId = ((OneDriveCloudManager)cm).getUserId();
				accountName = ((OneDriveCloudManager)cm).getUserDisplayName();
			}
			else if (cm instanceof DropboxCloudManager)
			{
				accountId = ((DropboxCloudManager)cm).getUserId();
				accountName = ((DropboxCloudManager)cm).getUserDisplayName();
			}
			else if (cm instanceof RackspaceManager)
			{
				accountAltName = ((RackspaceManager)cm).getTenantId();
			}
			
			// When editing, the destination's own id is passed as saveToDestinationId; a new
			// destination passes null.
			AccessError error = checkDestinationConflict(ai,
				destination != null ? destination.getID() : null, accountId);
			
			if (error != null)
				throw new Exception(AccessErrorChecker.getMessage(error));
			
			if (DebugFlags.enabled)
			{
				System.out.println("cldmgr: " + cm.toString());
			}
			
			if (cm instanceof RackspaceManager)
			{
				if (DebugFlags.enabled)
				{
					System.out.println("location=" + this.location);
				}
				
				// Unlike OpenStack, Rackspace does not return early here. The region list is
				// prepared for the response and the test write still runs.
				if (this.location == null || "".equals(this.location))
				{ // user hasn't selected a region yet
					Set<String> regionCodeSet = ((RackspaceManager)cm).getRegionCodes();
					if (regionCodeSet == null || regionCodeSet.isEmpty())
					{
						throw new Exception(UiMessages.messages.getMessage("ITEM_NOT_FOUND_MSG",
							UiMessages.messages.getMessage("REGION")));
					}
					
					ArrayList<RegionEntry> regionList = new ArrayList<RegionEntry>();
					RegionEntry[] rackspaceRegions = BackupSetManager.getRackspaceRegions();
					// Only entries of the known Rackspace list whose codes the account reports are
					// offered, in that list's order. Codes missing from the known list are
					// dropped.
					for (RegionEntry entry : rackspaceRegions)
					{
						if (regionCodeSet.contains(entry.getCode()))
						{
							regionList.add(entry);
						}
					}
					this.regions = regionList.toArray(new RegionEntry[regionList.size()]);
					this.region = ((RackspaceManager)cm).getDefaultRegion();
					
					if (DebugFlags.enabled)
					{
						System.out.println("Rackspace regions = " + regions.toString());
						System.out.println("Rackspace region = " + region);
					}
				}
			}
			else if (cm instanceof OpenStackManager)
			{
				if (DebugFlags.enabled)
				{
					System.out.println("tenantid=" + this.tenantId);
					System.out.println("tenantname=" + this.tenantName);
					System.out.println("location=" + this.location);
					
				}
				
				// OpenStack setup can take three requests. With no project, the project list is
				// returned; with a project but no region, the region list is returned; with both
				// set, the test write runs.
				if ((this.tenantId == null || "".equals(this.tenantId)) &&
					(this.tenantName == null || "".equals(this.tenantName)))
				{ // user hasn't selected an Open Stack Project yet
					Map<String, String> tenantMap = ((OpenStackManager)cm).getTenants();
					if (tenantMap == null || tenantMap.isEmpty())
					{
						throw new Exception(UiMessages.messages.getMessage("ITEM_NOT_FOUND_MSG",
							UiMessages.messages.getMessage("PROJECT")));
					}
					
					if (DebugFlags.enabled)
					{
						System.out.println("tenants=" + tenantMap);
					}
					
					// Projects are put into RegionEntry values so createAccessInfo can send them
					// in the same string/displayString layout as regions.
					ArrayList<RegionEntry> tenantList = new ArrayList<RegionEntry>();
					for (Map.Entry<String, String> entry : tenantMap.entrySet())
					{
						tenantList.add(new RegionEntry(entry.getValue(), entry.getKey()));
						if (DebugFlags.enabled)
						{
							System.out.println("tenantval=" + entry.getValue() + "tenantkey=" + entry.getKey());
						}
					}
					
					this.projects = tenantList.toArray(new RegionEntry[tenantList.size()]);
					
					if (DebugFlags.enabled)
					{
						System.out.println("ashTestedProjects=" + this.projects.toString());
						for (RegionEntry project : this.projects)
						{
							System.out.println("ashTestedProject=" + project.getCode() + " | " + project.getDisplayName());
						}
					}
					
					// With exactly one project, the manager is shut down and nulled here so
					// finally does not shut it down again. Otherwise finally does it. Either way
					// null is returned and the caller sends the list.
					if (this.projects.length == 1)
					{
						cm.shutdown();
						cm = null;
					}
					return null;
				}
				else if (this.location == null || "".equals(this.location))
				{ // user hasn't selected a region yet
					Set<String> regionCodeSet = ((OpenStackManager)cm).getRegionCodes();
					if (regionCodeSet == null || regionCodeSet.isEmpty())
					{
						throw new Exception(UiMessages.messages.getMessage("ITEM_NOT_FOUND_MSG",
							UiMessages.messages.getMessage("REGION")));
					}
					
					ArrayList<RegionEntry> regionList = new ArrayList<RegionEntry>();
					for (String regionCode : regionCodeSet)
					{
						// OpenStack region codes come without display names, so each code is used
						// for both.
						regionList.add(new RegionEntry(regionCode, regionCode));
					}
					
					this.regions = regionList.toArray(new RegionEntry[regionList.size()]);
					this.region = ((OpenStackManager)cm).getDefaultRegion();
					
					if (DebugFlags.enabled)
					{
						System.out.println("OpenStack regions = " + regions.toString());
						System.out.println("OpenStack region = " + region);
					}
					
					// Stores the container name resolved by the access info so createAccessInfo
					// can return it as topdir.
					this.bucketName = ((OpenStackAccessInfo)ai).getBucketName();
					if (this.regions.length == 1)
					{
						cm.shutdown();
						cm = null;
					}
					return null;
				}
			}
			
			// Write, read back and delete a small test file in each path
			String testFile = backupSet.getID() + ".dummy";
			String[] testPaths = new String[] { backupSet.getID(), "settings" };
			
			for (String testPath : testPaths)
			{
				// For a Local destination, an already existing test folder's absolute path is
				// registered with the app config when GlobalConfig.trackLocalPaths is on.
				if (cm.exists(testPath))
				{
					if (IConstant.Cloud.Local.name().equals(ai.getCloudName()))
					{
						if (GlobalConfig.trackLocalPaths)
						{
							File dir = new File(ai.getTopDir(), testPath);
							AppContextHolder.getAppConfig().addLocalDestinationPath(dir.getAbsolutePath());
						}
					}
				}
				
				// A fresh random value on every run means a leftover test file from an earlier run
				// cannot match by chance.
				byte[] sentBytes = new byte[10];
				Random random = new Random();
				random.nextBytes(sentBytes);
				
				byte[] receivedBytes = null;
				try
				{
					OutputStream out = cm.openOutputStream(testPath, testFile);
					try
					{
						out.write(sentBytes);
					}
					finally
					{
						out.close();
					}
					
					// Each test path adds a one-second pause, so a successful check takes at least
					// two seconds.
					new Sleeper().sleep(1000L);
					
					InputStream in = cm.openInputStream(testPath, testFile);
					try
					{
						byte[] buf = new byte[10];
						int r = 0;
						// Reads in chunks of up to ten bytes and appends them. If nothing comes
						// back, receivedBytes stays null and the comparison below fails.
						while ((r = in.read(buf)) != -1)
						{
							receivedBytes = ByteArrayUtil.append(receivedBytes,
								receivedBytes != null ? receivedBytes.length : 0, buf, r);
						}
					}
					finally
					{
						in.close();
					}
					
					if (!Arrays.equals(sentBytes, receivedBytes))
						throw new Exception(UiMessages.messages.getMessage("CANNOT_ACCESS_DESTINATION_MSG"));
				}
				finally
				{
					// Deletion runs even when the write, read or compare failed. Its own errors
					// are swallowed so they never replace the original exception.
					try
					{
						cm.delete(testPath, testFile);
					}
					catch(Throwable t)
					{/* Ignore */}
				}
			}
			
			// Account details gathered before the test are copied onto the access info only after
			// the round trip succeeded. For Rackspace this tenant id becomes the response's
			// tenantid.
			if (ai instanceof AuthAccessInfo)
			{
				((AuthAccessInfo)ai).setUserId(accountId);
				((AuthAccessInfo)ai).setUserDisplayName(accountName);
			}
			else if (ai instanceof RackspaceAccessInfo)
			{
				((RackspaceAccessInfo)ai).setTenantId(accountAltName);
			}
			
			return ai;
		}
		catch (QuotaExceededException qee)
		{
			String name = ai.getCloudName();
			String msg = ErrorMessages.messages.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED", name);
			throw new Exception(msg);
		}
		catch (BucketLimitException e)
		{
			int max = e.getMaxBuckets();
			String name = ai.getCloudName();
			String msg = ObcRes.messages.getMessage("MAX_BUCKETS_EXCEEDED",
				max, name);
			
			throw new Exception(msg);
		}
		finally
		{
			if (cm != null)
			{
				cm.shutdown();
			}
		}
	}
	
	/**
	 * Chooses how to build and verify the access info from cloudType and records the outcome in
	 * response. Local and OBS are handled directly, and CloudDrive, Dropbox, GDrive, OneDrive and
	 * OneDrive4Biz follow a two-request authorization flow. Every other type goes through
	 * buildAccessInfo and verifyAccess, with retries for trusted certificates, host keys, a hinted
	 * Aliyun location or a default top directory. Any failure sets result to -1 unless a specific
	 * code was already set, stores the message and rethrows, so execute can still return response.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IAccessInfo createAccessInfo() throws Exception
	{
		IAccessInfo ai = null;
		try
		{
			AppConfig config = AppContextHolder.getAppConfig();
			
			boolean proxyInfoEnabled = useProxy;
			if (IConstant.Cloud.Local.name().equals(cloudType))
			{
				String directory = null;
				// The assignment inside the condition trims the path once. A null or blank path
				// sets result 1 before throwing, so the outer handler keeps that code.
				if (bucketName == null || "".equals(directory = bucketName.trim()))
				{
					String message = UiMessages.messages.getMessage(
						"CANNOT_BE_LEFT_BLANK_MSG", UiMessages.messages.getMessage("LOCAL_PATH"));
					response.put("result", 1);
					response.put("msg", StringUtil.escape(message));
					throw new Exception(message);
				}
				ai = verifyAccess(new LocalAccessInfo("", directory));
			}
			// OBS Start
			else if (IConstant.Cloud.OBS.name().equals(cloudType))
			{
				// OBS gets an access info built from null and -1 arguments and skips verifyAccess
				// and every check.
				ai = new ObsAccessInfo(null, -1, null, null, null, false, null, null);
			}
			// OBS End
			else if (IConstant.Cloud.CloudDrive.name().equals(cloudType))
			{

				// Client credentials are picked by isBranded, and the same pattern repeats for
				// each authorization-based service below.
				String clientId = config.isBranded() ?
					IConstant.Customizable.CLOUDDRIVE_IXDARIA_CLIENT_ID.getValue(0) :
					IConstant.Customizable.CLOUDDRIVE_ALRERO_CLIENT_ID.getValue(0);
				String clientSecret = config.isBranded() ?
					IConstant.Customizable.CLOUDDRIVE_IXDARIA_CLIENT_SECRET.getValue(0) :
					IConstant.Customizable.CLOUDDRIVE_ALRERO_CLIENT_SECRET.getValue(0);
				// An existing destination keeps its own top directory; a new one uses the default
				// derived from the client id.
				String topDir = destination != null ?
					destination.getTopDir() :
					CloudDriveStorage.getDefaultTopDir(clientId);
				
				ProxyInfo proxyInfo = null;
				if (proxyInfoEnabled)
				{
					proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
				}

				String refreshToken = null;
				// On the first request there is no authCode, so the else branch returns an
				// authorization URL with result 9 and throws to stop. On the second request, the
				// code from that page is exchanged for a refresh token and verified, and the
				// credentials and account names are returned for the page to save.
				if (authCode != null && !"".equals(authCode))
				{
					refreshToken = CloudDriveStorage.getRefreshToken(redirectUri, authCode);
					ai = verifyAccess(new CloudDriveAccessInfo(clientId, clientSecret,
						refreshToken, topDir, null, proxyInfo));
					
					CloudDriveAccessInfo caai = (CloudDriveAccessInfo)ai;
					response.put("clientid", caai.getClientId());
					response.put("clientsecret", caai.getClientSecret());
					response.put("refreshtoken", caai.getRefreshToken());
					response.put("topdir", caai.getTopDir());
					response.put("userid", caai.getUserId());
					response.put("userdisplayname", caai.getUserDisplayName());
				}
				else
				{
					String authUrl = CloudDriveStorage.getAuthUrl(clientId, clientSecret,
						new CloudDriveAccessInfo(clientId, clientSecret, null,
							topDir, null, proxyInfo));
					
					response.put("result", 9);
					response.put("authurl", authUrl);
					throw new Exception(UiMessages.messages.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
				}
			}
			else if (IConstant.Cloud.Dropbox.name().equals(cloudType))
			{
				String appKey = AppContextHolder.getAppConfig().isBranded() ?
					IConstant.Customizable.DROPBOX_IXDARIA_APP_KEY.getValue(0) :
					IConstant.Customizable.DROPBOX_ALRERO_APP_KEY.getValue(0);
				String appSecret = AppContextHolder.getAppConfig().isBranded() ?
					IConstant.Customizable.DROPBOX_IXDARIA_APP_SECRET.getValue(0) :
					IConstant.Customizable.DROPBOX_ALRERO_APP_SECRET.getValue(0);
				// The destination's folder is used only when it is a DropboxDestination; otherwise
				// the default folder for the app key is used.
				String appFolderName = destination != null && destination instanceof DropboxDestination ?
						((DropboxDestination)destination).getTopDir() :
						DropboxCloudManager.getDefaultAppFolderName(appKey);
				
				ProxyInfo proxyInfo = null;
				if (proxyInfoEnabled)
				{
					proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
				}
				
				String accessToken = null;
				String refreshToken = null;

				if (authCode != null && !"".equals(authCode))
				{
					// Only the access token from the finished authorization is passed on and
					// returned.
					DbxAuthFinish authFinish = DropboxCloudManager.finishAuth(redirectUri, authCode);
					accessToken = authFinish.accessToken;

					ai = verifyAccess(new DropboxAccessInfo(accessToken, appFolderName, null,
						proxyInfo));
					
					DropboxAccessInfo daai = (DropboxAccessInfo)ai;
					response.put("appfoldername", daai.getTopDir());
					response.put("accesstoken", daai.getAccessToken());
					response.put("userid", daai.getUserId());
					response.put("userdisplayname", daai.getUserDisplayName());
				}
				else
				{
					String authUrl = DropboxCloudManager.getAuthUrl(appKey, appSecret, proxyInfo);
					
					// Result 5 tells the page to open authurl and come back with the code; the
					// thrown message ends up in msg. GDrive, OneDrive and OneDrive4Biz below do
					// the same with codes 6, 7 and 8.
					response.put("result", 5);
					response.put("authurl", authUrl);
					throw new Exception(UiMessages.messages.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
				}
			}
			else if (IConstant.Cloud.GDrive.name().equals(cloudType))
			{
				String clientId = AppContextHolder.getAppConfig().isBranded() ?
					IConstant.Customizable.GDRIVE_IXDARIA_CLIENT_ID.getValue(0) :
					IConstant.Customizable.GDRIVE_ALRERO_CLIENT_ID.getValue(0);
				String clientSecret = AppContextHolder.getAppConfig().isBranded() ?
					IConstant.Customizable.GDRIVE_IXDARIA_CLIENT_SECRET.getValue(0) :
					IConstant.Customizable.GDRIVE_ALRERO_CLIENT_SECRET.getValue(0);
				String topDir = destination != null ?
					destination.getTopDir() :
					GDriveCloudManager.getDefaultTopDir(clientId);
				
				ProxyInfo proxyInfo = null;
				if (proxyInfoEnabled)
				{
					proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
				}
				
				String refreshToken = null;
				if (authCode != null && !"".equals(authCode))
				{
					refreshToken = GDriveCloudManager.getRefreshToken(redirectUri, authCode);
					ai = verifyAccess(new GDriveAccessInfo(clientId, clientSecret,
						refreshToken, topDir, null, proxyInfo));
					
					GDriveAccessInfo gdai = (GDriveAccessInfo)ai;
					response.put("clientid", gdai.getClientId());
					response.put("clientsecret", gdai.getClientSecret());
					response.put("refreshtoken", gdai.getRefreshToken());
					response.put("topdir", gdai.getTopDir());
					response.put("userid", gdai.getUserId());
					response.put("userdisplayname", gdai.getUserDisplayName());
				}
				else
				{
					String authUrl = GDriveCloudManager.getAuthUrl(clientId,
						clientSecret, proxyInfo);
					
					response.put("result", 6);
					response.put("authurl", authUrl);
					throw new Exception(UiMessages.messages.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
				}
			}
			else if (IConstant.Cloud.OneDrive.name().equals(cloudType))
			{
				String clientId = config.isBranded() ?
						IConstant.Customizable.ONEDRIVE_IXDARIA_CLIENT_ID.getValue(0) :
						IConstant.Customizable.ONEDRIVE_ALRERO_CLIENT_ID.getValue(0);
				String clientSecret = config.isBranded() ?
						IConstant.Customizable.ONEDRIVE_IXDARIA_CLIENT_SECRET.getValue(0) :
						IConstant.Customizable.ONEDRIVE_ALRERO_CLIENT_SECRET.getValue(0);
				// A new OneDrive destination uses the literal top directory $AppRoot rather than a
				// derived one.
				String topDir = (destination != null)
						? destination.getTopDir() : "$AppRoot";
				
				ProxyInfo proxyInfo = null;
				if (proxyInfoEnabled)
				{
					proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
				}
				
				String refreshToken = null;
				if (authCode != null && !"".equals(authCode))
				{
					refreshToken = OneDriveCloudManager.getRefreshToken(redirectUri, authCode);
					ai = verifyAccess(new OneDriveAccessInfo(clientId, clientSecret,
						refreshToken, topDir, null, proxyInfo));
					
					OneDriveAccessInfo oneDriveAccessInfo = (OneDriveAccessInfo)ai;
					response.put("clientid", oneDriveAccessInfo.getClientId());
					response.put("clientsecret", oneDriveAccessInfo.getClientSecret());
					response.put("refreshtoken", oneDriveAccessInfo.getRefreshToken());
					response.put("topdir", oneDriveAccessInfo.getTopDir());
					response.put("userid", oneDriveAccessInfo.getUserId());
					response.put("userdisplayname", oneDriveAccessInfo.getUserDisplayName());
				}
				else
				{
					OneDriveAccessInfo oneDriveAi = new OneDriveAccessInfo(clientId, clientSecret,
						null, topDir, null, proxyInfo);
					String authUrl = OneDriveCloudManager.getAuthUrl(clientId, clientSecret, oneDriveAi);
					
					response.put("result", 7);
					response.put("authurl", authUrl);
					throw new Exception(UiMessages.messages.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
				}
			}
			// Cloud Destination for Office 365 Business Plan Start
			else if (IConstant.Cloud.OneDrive4Biz.name().equals(cloudType))
			{
				// Expects an existing destination to be a OneDrive4BizDestination. Without a
				// stored region, the location field is used; initialize makes it an empty string
				// when absent, so a new destination with no location gets an empty region.
				String region1 = destination != null ?
					((OneDrive4BizDestination)destination).getRegion() :
					null;
					
				region1 = region1 == null && location != null ? location : region1;
				
				String clientId = OneDrive4BizAuth.getClientId(region1, 
					config.isBranded(), 0);
				// No client secret is set for this service, and the client id depends on region1
				// as well as isBranded.
				String clientSecret = null;
				String topDir = destination != null ?
					destination.getTopDir() :
					OneDrive4BizAuth.getDefaultTopDir(clientId);
				
				ProxyInfo proxyInfo = null;
				if (proxyInfoEnabled)
				{
					proxyInfo = OffsiteDestination.getProxyInfo(proxySettings);
				}
				
				String refreshToken = null;
				if (authCode != null && !"".equals(authCode))
				{
					refreshToken = OneDrive4BizAuth.getRefreshToken(redirectUri, authCode);
					ai = verifyAccess(new OneDrive4BizAccessInfo(clientId, clientSecret,
						refreshToken, region1, topDir, null, proxyInfo));
					
					OneDrive4BizAccessInfo oneDrive4BizAccessInfo = (OneDrive4BizAccessInfo)ai;
					response.put("clientid", oneDrive4BizAccessInfo.getClientId());
					response.put("clientsecret", oneDrive4BizAccessInfo.getClientSecret());
					response.put("refreshtoken", oneDrive4BizAccessInfo.getRefreshToken());
					// The region is returned along with the tokens so the page can save it with
					// the credentials.
					response.put("region", oneDrive4BizAccessInfo.getRegion());
					response.put("topdir", oneDrive4BizAccessInfo.getTopDir());
					response.put("userid", oneDrive4BizAccessInfo.getUserId());
					response.put("userdisplayname", oneDrive4BizAccessInfo.getUserDisplayName());
				}
				else
				{
					OneDrive4BizAccessInfo onedrive4bizAi = new OneDrive4BizAccessInfo(clientId, clientSecret,
						null, region1, topDir, null, proxyInfo);
					String authUrl = OneDrive4BizAuth.getAuthUrl(clientId, clientSecret, onedrive4bizAi);
					
					response.put("result", 8);
					response.put("authurl", authUrl);
					throw new Exception(UiMessages.messages.getMessage("DROPBOX_REQ_AUTH_CODE_MSG"));
				}
			}
			// Cloud Destination for Office 365 Business Plan End
			else
			{
				// Empty location and endpoint become null in the fields themselves, so the retries
				// below see null too.
				location = location == null || "".equals(location) ? null : location;
				endpoint = endpoint == null || "".equals(endpoint) ? null : endpoint;
				String ownerId = ProfileHandler.getCurrentProfile().getID();
				
				// When the split yields exactly two parts, only the second is used as the owner id
				// for the default top directory.
				String[] ids = StringUtil.split(ownerId, "-");
				if (ids.length == 2)
				{
					ownerId = ids[1];
				}
				
				String topDir = null;
				// Only these types get a top directory here, from the existing destination or from
				// a default built from location and owner. For AWSCompatible, Rackspace,
				// OpenStack, FTP, SFTP and SCP, topDir stays null, which also disables the
				// fallback retry in the last catch.
				if (IConstant.Cloud.Aliyun.name().equals(cloudType)
					|| IConstant.Cloud.CTYun.name().equals(cloudType)
					|| IConstant.Cloud.Backblaze.name().equals(cloudType)
					|| IConstant.Cloud.Wasabi.name().equals(cloudType)
					|| IConstant.Cloud.S3.name().equals(cloudType)
					|| IConstant.Cloud.GCS.name().equals(cloudType)
					|| IConstant.Cloud.Azure.name().equals(cloudType))
				{
					topDir = destination != null ? destination.getTopDir() :
						BackupDestinationSettings.getTopDir(config.isBranded(), IConstant.Cloud.valueOf(cloudType),
							location, ownerId, null, null, backupDestinationSettings);
				}
				
				IAccessInfo ai1 = buildAccessInfo(topDir, location, endpoint,
					proxyInfoEnabled);
				
				try
				{
					// Each handler below may retry verifyAccess once with new input. An exception
					// thrown inside a handler is not caught by its sibling handlers and goes to
					// the outer catch.
					ai = verifyAccess(ai1);
					if (IConstant.Cloud.Aliyun.name().equals(cloudType))
					{
						response.put("location", ai.getLocation());
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.CTYun.name().equals(cloudType))
					{
						response.put("location", ai.getLocation());
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.Backblaze.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
						response.put("uagent", ((BackblazeAccessInfo)ai).getUserAgent());
					}
					else if (IConstant.Cloud.Wasabi.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.S3.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if(IConstant.Cloud.AWSCompatible.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.GCS.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.Azure.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.Rackspace.name().equals(cloudType))
					{
						// Rackspace returns the default region and, when verifyAccess found no
						// location selected, the offered regions as string/displayString pairs.
						response.put("region", region);
						if (regions != null && regions.length > 0)
						{
							JSONArray regionsJSON = new JSONArray();
							for (RegionEntry region : regions)
							{
								if (DebugFlags.enabled)
								{
									System.out.println("shTestedRegion=" + region.getCode() + " | " + region.getDisplayName());
								}
								JSONObject regionJSON = new JSONObject();
								regionJSON.put("string", region.getCode());
								regionJSON.put("displayString", region.getDisplayName());
								regionsJSON.put(regionJSON);
							}
							
							response.put("regions", regionsJSON);
						}
						
						response.put("tenantid", ((RackspaceAccessInfo)ai).getTenantId());
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.OpenStack.name().equals(cloudType))
					{
						// OpenStack can reach this point with ai null after a project or region
						// list was prepared. The lists let the page ask the user, and topdir comes
						// from the bucketName field that verifyAccess may have updated.
						response.put("region", region);
						if (regions != null && regions.length > 0)
						{
							JSONArray regionsJSON = new JSONArray();
							for (RegionEntry region : regions)
							{
								if (DebugFlags.enabled)
								{
									System.out.println("shTestedRegion="+ region.getCode() + " | " + region.getDisplayName());
								}
								JSONObject regionJSON = new JSONObject();
								regionJSON.put("string", region.getCode());
								regionJSON.put("displayString", region.getDisplayName());
								regionsJSON.put(regionJSON);
							}
							
							response.put("regions", regionsJSON);
						}
						
						if (projects != null && projects.length > 0)
						{
							JSONArray projectsJSON = new JSONArray();
							for (RegionEntry project : projects)
							{
								if (DebugFlags.enabled)
								{
									System.out.println("shTestedRegion=" + project.getCode() + " | " + project.getDisplayName());
								}
								JSONObject projectJSON = new JSONObject();
								projectJSON.put("string", project.getCode());
								projectJSON.put("displayString", project.getDisplayName());
								projectsJSON.put(projectJSON);
							}
							
							response.put("projects", projectsJSON);
						}
						response.put("topdir", bucketName);
					}
				}
				catch (UntrustedCertificateException ucex)
				{
					// Without autoTrustCertificate, the certificate's issuer, subject, validity
					// dates and fingerprint are returned with result 2 for the user to judge. A
					// later request with the flag set accepts it.
					X509Certificate cert = ucex.getCertificate();
					
					if (!autoTrustCertificate)
					{
						response.put("result", 2);
						response.put("msg", StringUtil.escape(UiMessages.messages.getMessage(
							"QUESTION_FTPS_TRUSTED_CERTIFICATE")));
						response.put("issuerdn", cert.getIssuerDN().getName());
						response.put("subjectdn", cert.getSubjectDN().getName());
						
						DisplaySettings displaySettings = AppSettings.getDisplaySettings();
						response.put("notbefore", StringUtil.escape(
							DateUtil.format(cert.getNotBefore(), displaySettings.getDateFormat(), displaySettings.getTimeFormat())));
						response.put("notafter", StringUtil.escape(
							DateUtil.format(cert.getNotAfter(), displaySettings.getDateFormat(), displaySettings.getTimeFormat())));
						
						response.put("fingerprint", CloudManager.getFingerprint(cert));
						
						throw new Exception(UiMessages.messages.getMessage("FTPS_NOT_TRUST_CERTIFICATE"));
					}
					
					// The list is cleared first for FTP because only its first entry is used. For
					// OpenStack, certificates accumulate across retries.
					if (ai1 instanceof FtpAccessInfo)
					{
						certificates.clear();
					}
					
					certificates.add(cert);
					IAccessInfo ai2 = buildAccessInfo(topDir, location, endpoint,
						proxyInfoEnabled);
					ai = verifyAccess(ai2);
					// The accepted certificate is read back through a temporary FtpDestination
					// holding the verified access info and returned as sslcert. It stays empty
					// when verifyAccess returned null.
					String sslCertificate = "";
					if (ai != null)
					{
						FtpDestination destination1 = new FtpDestination();
						destination1.setAccessInfo(ai);
						sslCertificate = destination1.getSSLCertificate();
					}
					response.put("sslcert", sslCertificate);
				}
				catch (HostKeyRejectedException usfex)
				{
					// Result 3 for an unknown host key and result 4 below for a changed key both
					// send the fingerprint for confirmation. Once accepted, the key is stored in
					// privateKey, which buildAccessInfo passes to SftpAccessInfo on the retry.
					if (!autoTrustCertificate)
					{
						response.put("result", 3);
						response.put("msg", StringUtil.escape(UiMessages.messages.getMessage(
							"QUESTION_SFTP_TRUSTED_NEWKEY")));
						response.put("fingerprint", usfex.getFingerprint());
						
						throw new Exception(UiMessages.messages.getMessage("SFTP_NOT_TRUST_KEY"));
					}
					
					this.privateKey = usfex.getHostKey();
					IAccessInfo ai2 = buildAccessInfo(topDir, location, endpoint,
						proxyInfoEnabled);
					ai = verifyAccess(ai2);
					if (ai != null)
					{
						response.put("pkey", this.privateKey);
					}
				}
				catch (HostKeyChangedException skmex)
				{
					if (!autoTrustCertificate)
					{
						response.put("result", 4);
						response.put("msg", StringUtil.escape(UiMessages.messages.getMessage(
							"QUESTION_SFTP_TRUSTED_NEWKEY")));
						response.put("fingerprint", skmex.getFingerprint());
						
						throw new Exception(UiMessages.messages.getMessage("SFTP_NOT_TRUST_KEY"));
					}
					
					this.privateKey = skmex.getHostKey();
					IAccessInfo ai2 = buildAccessInfo(topDir, location, endpoint,
						proxyInfoEnabled);
					ai = verifyAccess(ai2);
					if (ai != null)
					{
						response.put("pkey", this.privateKey);
					}
				}
				catch (InvalidLocationException lnfex)
				{
					// Only Aliyun retries, using the location the service suggested. With no hint,
					// or for any other type, the exception goes to the outer handler.
					String hintLocation = lnfex.getLocation();
					if (hintLocation == null || "".equals(hintLocation))
					{
						throw lnfex;
					}
					if (!IConstant.Cloud.Aliyun.name().equals(cloudType))
					{
						throw lnfex;
					}
					
					IAccessInfo ai2 = buildAccessInfo(topDir, hintLocation, endpoint,
						proxyInfoEnabled);
					ai = verifyAccess(ai2);
					if (ai != null)
					{
						// Aliyun locations are sent as an object keyed by index strings 0, 1, 2
						// and so on, each with code and display-name. A null code is sent as the
						// text null.
						JSONObject locationsJSON = new JSONObject();
						
						RegionEntry[] regionEntries = BackupSetManager.getAliyunLocations();
						if (regionEntries != null)
						{
							for (int i = 0; i < regionEntries.length; i++)
							{
								RegionEntry regionEntry = regionEntries[i];
								
								String location1 = regionEntry.getCode();
								if (location1 == null)
								{
									location1 = "null";
								}
								
								JSONObject locationJSON = new JSONObject();
								locationJSON.put("code", location1);
								locationJSON.put("display-name", StringUtil.escape(regionEntry.getDisplayName()));
								locationsJSON.put(Integer.toString(i),
									locationJSON);
							}
						}
						
						response.put("locations", locationsJSON);
						response.put("location", hintLocation);
						response.put("topdir", ai.getTopDir());
					}
				}
				catch (BackblazeBucketException bbex)
				{
					String backblazeBucketName = bbex.getBucketName();
					// A bucket name on the exception is turned into a formatted message; without
					// one, the original exception is rethrown.
					if (backblazeBucketName != null && !"".equals(backblazeBucketName))
					{
						throw new Exception(
							ErrorMessages.messages.getMessage("BACKBLAZE_BUCKET_NAME_FORMAT_ERROR_MSG",
								backblazeBucketName));
					}
					
					throw bbex;
				}
				catch (BucketNameStartException bnsex)
				{
					String gcsBucketName = bnsex.getPrefix();
					if (gcsBucketName != null && !"".equals(gcsBucketName))
					{
						throw new Exception(ErrorMessages.messages.getMessage("CANNOT_START_WITH_MSG",
							ErrorMessages.messages.getMessage("BUCKET_NAME"),
							gcsBucketName));
					}
					
					throw bnsex;
				}
				catch (Throwable t)
				{
					// Last retry, only for types that got a topDir. The access info is rebuilt
					// with a default top directory computed with no owner id and verified again.
					// Types with a null topDir fail at once with result -1.
					if (topDir == null)
					{
						response.put("result", -1);
						response.put("msg", StringUtil.escape(t.getMessage()));
						throw t;
					}
					
					ai1 = buildAccessInfo(
						BackupDestinationSettings.getTopDir(config.isBranded(),
							IConstant.Cloud.valueOf(cloudType), location, null, null, null,
							backupDestinationSettings),
						location, endpoint, proxyInfoEnabled);
					
					ai = verifyAccess(ai1);
					if (IConstant.Cloud.Aliyun.name().equals(cloudType))
					{
						response.put("location", ai.getLocation());
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.CTYun.name().equals(cloudType))
					{
						response.put("location", ai.getLocation());
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.Backblaze.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
						response.put("uagent", ((BackblazeAccessInfo)ai).getUserAgent());
					}
					else if (IConstant.Cloud.Wasabi.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.S3.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.GCS.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
					else if (IConstant.Cloud.Azure.name().equals(cloudType))
					{
						response.put("topdir", ai.getTopDir());
					}
				}
			}
			
			// No successful path sets result earlier, so success always ends with 0.
			if (!response.has("result"))
			{
				response.put("result", 0);
			}
		}
		catch (Throwable t)
		{
			// Codes 1 to 9, set just before a deliberate throw, are kept; anything else becomes
			// -1. msg is always replaced with the escaped exception message, and the throwable is
			// rethrown for execute.
			if (!response.has("result"))
			{
				response.put("result", -1);
			}
			response.put("msg", StringUtil.escape(t.getMessage()));
			throw t;
		}
		return ai;
	}
	
	/**
	 * Runs the whole check and wraps response under data, with code 0 on success and 1 on any
	 * throwable. Prompts for authorization, certificates or host keys also arrive as code 1, with
	 * the specific result inside data.
	 */
	@Override
	protected JSONObject execute()
	{
		int result = 0;
		
		AppConfig config = AppContextHolder.getAppConfig();
		// Must be set before createAccessInfo, because its top-directory and app-name helpers read
		// it.
		backupDestinationSettings = config.isBranded()
			? DestinationSettingsFactory.getBackupDestinationSettings(config) : null;
		
		JSONObject json = new JSONObject();
		try
		{
			IAccessInfo ai = createAccessInfo();
			json.put("data", response);
			if (DebugFlags.enabled)
			{
				// The access info text is included only while DebugFlags.enabled is on, and is
				// empty when verifyAccess returned null.
				json.put("accessinfo", ai == null ? "" : ai.toString());
			}
			json.put("code", result);	
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			json.put("data", response);
			json.put("code", 1);	
		}
		
		ActionFactory.renameDataToMsg(json);
		return json;
	}
}
