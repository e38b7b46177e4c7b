/*
 * Represents one backup destination as a list entry: it wraps an AbstractDestination, derives the
 * entry's name, a one-line description and a type string from it, and maps that type plus a pixel
 * size to a preloaded icon. All public constructors funnel into the private one, which also sets a
 * 32 px icon for the type. The wrapped destination lives in the inherited object field and the
 * optional BackupSet in backupSet, and both are read again by refresh, which rebuilds name,
 * description and type after the destination has changed. The static getTypeIcon and describe can
 * be used without building an item.
 */
package com.alrero.backup;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.AlreRo.ui.backupsets.JBSetDestinationItemPanel;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AmazonS3Destination;
import com.ixdaria.obx.cxp.cloud.CTYunDestination;
import com.ixdaria.obx.cxp.cloud.DropboxDestination;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination;
import com.ixdaria.obx.cxp.cloud.GoogleDriveDestination;
import com.ixdaria.obx.cxp.cloud.OneDriveDestination;
import com.ixdaria.obx.cxp.cloud.OpenStackDestination;
import com.ixdaria.obx.cxp.cloud.RackspaceDestination;
import com.ixdaria.obx.cxp.cloud.ScpDestination;
import com.ixdaria.obx.cxp.cloud.SftpDestination;
import com.ixdaria.obx.cxp.cloud.WindowsAzureDestination;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DestinationListItem extends ListItem
{
	/**
	 * Type keys are the CloudType enum constant names; getTypeIcon and describe compare them with
	 * equals against the type argument or against AbstractDestination.getTypeName(), so a
	 * destination whose type name matches none of these gets the local icon and, except for local,
	 * a null description.
	 */
	public static final String localType = CloudType.Local.name();
	public static final String s3Type = CloudType.S3.name();
	public static final String awsCompatibleType = CloudType.AWSCompatible.name();
	public static final String gcsType = CloudType.GCS.name();
	public static final String gDriveType = CloudType.GDrive.name();
	public static final String azureType = CloudType.Azure.name();
	public static final String oneDriveType = CloudType.OneDrive.name();
	public static final String rackspaceType = CloudType.Rackspace.name();
	public static final String openStackType = CloudType.OpenStack.name();
	public static final String dropboxType = CloudType.Dropbox.name();
	public static final String ctYunType = CloudType.CTYun.name();
	public static final String ftpType = CloudType.FTP.name();
	public static final String sftpType = CloudType.SFTP.name();
	public static final String scpType = CloudType.SCP.name();
	/**
	 * The pooled type gets the group icon set, and it is the only type whose description needs a
	 * BackupSet.
	 */
	public static final String pooledType = CloudType.Pooled.name();
	/**
	 * Read only by describe, and only for the pooled type; it stays null for items built without a
	 * BackupSet, which makes their pooled description null.
	 */
	private BackupSet backupSet = null;

	/**
	 * Every icon is loaded once, when the class initialises, from the classpath; the 16 px
	 * variants come from /images/system and the 24, 32 and 48 px variants from /images.
	 */
	private static final Icon dstn_Local_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_local.png"));
	private static final Icon dstn_Local_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_24.png"));
	private static final Icon dstn_Local_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_32.png"));
	private static final Icon dstn_Local_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_local_48.png"));

	private static final Icon dstn_AmazonS3_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_AmazonS3.png"));
	private static final Icon dstn_AmazonS3_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_24.png"));
	private static final Icon dstn_AmazonS3_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_32.png"));
	private static final Icon dstn_AmazonS3_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AmazonS3_48.png"));

	private static final Icon dstn_AWS_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_AWS.png"));
	private static final Icon dstn_AWS_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_24.png"));
	private static final Icon dstn_AWS_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_32.png"));
	private static final Icon dstn_AWS_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_AWS_48.png"));

	private static final Icon dstn_GCS_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_GCS.png"));
	private static final Icon dstn_GCS_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_24.png"));
	private static final Icon dstn_GCS_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_32.png"));
	private static final Icon dstn_GCS_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GCS_48.png"));

	private static final Icon dstn_GDrive_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_GDrive.png"));
	private static final Icon dstn_GDrive_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_24.png"));
	private static final Icon dstn_GDrive_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_32.png"));
	private static final Icon dstn_GDrive_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_GDrive_48.png"));

	private static final Icon dstn_MicrosoftAzure_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_WindowsAzure.png"));
	private static final Icon dstn_MicrosoftAzure_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_24.png"));
	private static final Icon dstn_MicrosoftAzure_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_32.png"));
	private static final Icon dstn_MicrosoftAzure_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_WindowsAzure_48.png"));

	private static final Icon dstn_OneDrive_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_OneDrive.png"));
	private static final Icon dstn_OneDrive_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_24.png"));
	private static final Icon dstn_OneDrive_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_32.png"));
	private static final Icon dstn_OneDrive_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OneDrive_48.png"));

	private static final Icon dstn_Rackspace_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_Rackspace.png"));
	private static final Icon dstn_Rackspace_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_24.png"));
	private static final Icon dstn_Rackspace_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_32.png"));
	private static final Icon dstn_Rackspace_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Rackspace_48.png"));

	private static final Icon dstn_OpenStack_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_OpenStack.png"));
	private static final Icon dstn_OpenStack_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_24.png"));
	private static final Icon dstn_OpenStack_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_32.png"));
	private static final Icon dstn_OpenStack_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_OpenStack_48.png"));

	private static final Icon dstn_Dropbox_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_Dropbox.png"));
	private static final Icon dstn_Dropbox_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_24.png"));
	private static final Icon dstn_Dropbox_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_32.png"));
	private static final Icon dstn_Dropbox_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_Dropbox_48.png"));

	private static final Icon dstn_CTYun_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_CTYun.png"));
	private static final Icon dstn_CTYun_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_24.png"));
	private static final Icon dstn_CTYun_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_32.png"));
	private static final Icon dstn_CTYun_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_CTYun_48.png"));

	private static final Icon dstn_FTP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_FTP.png"));
	private static final Icon dstn_FTP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_24.png"));
	private static final Icon dstn_FTP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_32.png"));
	private static final Icon dstn_FTP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_FTP_48.png"));

	private static final Icon dstn_SFTP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_SFTP.png"));
	private static final Icon dstn_SFTP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_24.png"));
	private static final Icon dstn_SFTP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_32.png"));
	private static final Icon dstn_SFTP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SFTP_48.png"));

	private static final Icon dstn_SCP_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_SCP.png"));
	private static final Icon dstn_SCP_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_24.png"));
	private static final Icon dstn_SCP_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_32.png"));
	private static final Icon dstn_SCP_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstn_SCP_48.png"));

	private static final Icon dstnGroup_16Icon = new ImageIcon(DestinationListItem.class.getResource("/images/system/fs16_root_dstnGroup.png"));
	private static final Icon dstnGroup_24Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_24.png"));
	private static final Icon dstnGroup_32Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_32.png"));
	private static final Icon dstnGroup_48Icon = new ImageIcon(DestinationListItem.class.getResource("/images/dstnGroup_48.png"));

	/**
	 * Every public constructor ends here. The icon is chosen for a fixed size of 32, so a null or
	 * unrecognised type still gets the local 32 px icon rather than failing.
	 */
	private DestinationListItem(String path, String name, String type)
	{
		super(path, name, type);
		setIcon(getTypeIcon(type, 32));
	}

	/**
	 * Builds an item with an empty name and no wrapped destination, so getDestination returns null
	 * and refresh leaves the fields untouched.
	 */
	public DestinationListItem(String path, String type)
	{
		this(path, "", type);
	}

	public DestinationListItem(AbstractDestination destination)
	{
		// Passes no BackupSet, so a pooled destination wrapped this way is described as null.
		this(null, destination);
	}
	
	public DestinationListItem(BackupSet backupSet, AbstractDestination destination)
	{
		// A null destination yields null path, name and type, so the icon falls back to local.
		// Otherwise the destination's name fills the path slot and its description fills the name
		// slot.
		this(destination != null ? destination.getName() : null, 
			 destination != null ? describe(backupSet, destination) : null, 
			 destination != null ? destination.getTypeName() : null);
		// These assignments must follow the this(...) call, which Java requires to come first. The
		// description above was therefore built from the backupSet parameter, not the field.
		object = destination;
		this.backupSet = backupSet;
	}

	@Override
	final public void refresh()
	{
		// Reads the live destination through getDestination, so an item without a wrapped
		// AbstractDestination returns early and keeps its old values.
		AbstractDestination destination = getDestination();
		if (destination == null)
		{
			return;
		}
		// The icon set in the constructor is not touched here, but getIcon(int) looks up the icon
		// from the current type on every call, so sized lookups follow a changed type.
		name = destination.getName();
		description = describe(backupSet, destination);
		type = destination.getTypeName();
	}

	final public AbstractDestination getDestination()
	{
		// instanceof is false for null, so this returns null both when no destination was wrapped
		// and when object holds some other kind of value.
		return object instanceof AbstractDestination ? (AbstractDestination)object : null;
	}

	@Override
	final public Icon getIcon(int iconSize)
	{
		// Uses the type as it is now, so after refresh changes the type, the returned icon
		// follows.
		return getTypeIcon(getType(), iconSize);
	}

	/**
	 * Resolves the type with an equals chain and then picks the size with a switch. Only 16, 24,
	 * 32 and 48 are supported, and any other size throws a RuntimeException whatever the type,
	 * even for null. For example, ("FTP", 24) returns the FTP 24 px icon, ("Unknown", 16) falls
	 * through to the local 16 px icon, and ("S3", 20) throws.
	 */
	public static Icon getTypeIcon(String type, int iconSize)
	{
		// A null or local type skips the chain and goes straight to the local icons, and the null
		// check keeps the equals calls below safe because they run on the constants.
		if (type != null && !localType.equals(type))
		{
			if (s3Type.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_AmazonS3_16Icon;
					case 24: return dstn_AmazonS3_24Icon;
					case 32: return dstn_AmazonS3_32Icon;
					case 48: return dstn_AmazonS3_48Icon;
					// Each branch returns or throws, so a matched type never reaches the local
					// fallback below.
					default: throw new RuntimeException("[DestListItem.getAmazonS3Icon] Icon size not supported: " + iconSize);
				}
			}
			else if (awsCompatibleType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_AWS_16Icon;
					case 24: return dstn_AWS_24Icon;
					case 32: return dstn_AWS_32Icon;
					case 48: return dstn_AWS_48Icon;
					default: throw new RuntimeException("[DestListItem.getAWSIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (gcsType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_GCS_16Icon;
					case 24: return dstn_GCS_24Icon;
					case 32: return dstn_GCS_32Icon;
					case 48: return dstn_GCS_48Icon;
					default: throw new RuntimeException("[DestListItem.getGCSIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (gDriveType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_GDrive_16Icon;
					case 24: return dstn_GDrive_24Icon;
					case 32: return dstn_GDrive_32Icon;
					case 48: return dstn_GDrive_48Icon;
					default: throw new RuntimeException("[DestListItem.getGDriveIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (azureType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_MicrosoftAzure_16Icon;
					case 24: return dstn_MicrosoftAzure_24Icon;
					case 32: return dstn_MicrosoftAzure_32Icon;
					case 48: return dstn_MicrosoftAzure_48Icon;
					default: throw new RuntimeException("[DestListItem.getWindowsAzureIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (oneDriveType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_OneDrive_16Icon;
					case 24: return dstn_OneDrive_24Icon;
					case 32: return dstn_OneDrive_32Icon;
					case 48: return dstn_OneDrive_48Icon;
					default: throw new RuntimeException("[DestListItem.getOneDriveIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (rackspaceType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_Rackspace_16Icon;
					case 24: return dstn_Rackspace_24Icon;
					case 32: return dstn_Rackspace_32Icon;
					case 48: return dstn_Rackspace_48Icon;
					default: throw new RuntimeException("[DestListItem.getRackspaceIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (openStackType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_OpenStack_16Icon;
					case 24: return dstn_OpenStack_24Icon;
					case 32: return dstn_OpenStack_32Icon;
					case 48: return dstn_OpenStack_48Icon;
					default: throw new RuntimeException("[DestListItem.getOpenStackIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (dropboxType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_Dropbox_16Icon;
					case 24: return dstn_Dropbox_24Icon;
					case 32: return dstn_Dropbox_32Icon;
					case 48: return dstn_Dropbox_48Icon;
					default: throw new RuntimeException("[DestListItem.getDropboxIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (ctYunType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_CTYun_16Icon;
					case 24: return dstn_CTYun_24Icon;
					case 32: return dstn_CTYun_32Icon;
					case 48: return dstn_CTYun_48Icon;
					default: throw new RuntimeException("[DestListItem.getCTYunIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (ftpType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_FTP_16Icon;
					case 24: return dstn_FTP_24Icon;
					case 32: return dstn_FTP_32Icon;
					case 48: return dstn_FTP_48Icon;
					default: throw new RuntimeException("[DestListItem.getFTPIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (sftpType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_SFTP_16Icon;
					case 24: return dstn_SFTP_24Icon;
					case 32: return dstn_SFTP_32Icon;
					case 48: return dstn_SFTP_48Icon;
					default: throw new RuntimeException("[DestListItem.getSFTPIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (scpType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstn_SCP_16Icon;
					case 24: return dstn_SCP_24Icon;
					case 32: return dstn_SCP_32Icon;
					case 48: return dstn_SCP_48Icon;
					default: throw new RuntimeException("[DestListItem.getSCPIcon] Icon size not supported: " + iconSize);
				}
			}
			else if (pooledType.equals(type))
			{
				switch (iconSize)
				{
					case 16: return dstnGroup_16Icon;
					case 24: return dstnGroup_24Icon;
					case 32: return dstnGroup_32Icon;
					case 48: return dstnGroup_48Icon;
					default: throw new RuntimeException("[DestListItem.getPooledIcon] Icon size not supported: " + iconSize);
				}
			}
		}
		// Reached for a null type, the local type, or any type string no branch above matched, so
		// unknown types show as local.
		switch (iconSize)
		{
			case 16: return dstn_Local_16Icon;
			case 24: return dstn_Local_24Icon;
			case 32: return dstn_Local_32Icon;
			case 48: return dstn_Local_48Icon;
			default: throw new RuntimeException("[DestListItem.getLocalIcon] Icon size not supported: " + iconSize);
		}
	}

	/**
	 * Mask key so it's not shown to user in full
	 */
	private static String maskKey(String key)
	{
		// Keys of five characters or fewer are returned whole, and null is returned unchanged,
		// which string concatenation in describe then prints as "null".
		if (key == null || key.length() <= 5)
		{
			return key;
		}

		// Keeps the first five characters and appends three asterisks whatever the original
		// length, so "ABCDEFGHIJ" becomes "ABCDE***".
		return key.substring(0, 5) + "***";
	}
	
	public static String describe(AbstractDestination destination)
	{
		// Without a BackupSet, a pooled destination is described as null.
		return describe(null, destination);
	}

	/**
	 * Builds the summary from the destination's type name, with labels looked up through
	 * UiMessages. It returns null for a null destination, an unmatched type, a pooled destination
	 * without a set, and a OneDrive destination with no display name. Each cast assumes
	 * getTypeName matches the concrete class, and a mismatch throws ClassCastException.
	 */
	private static String describe(BackupSet backupSet, AbstractDestination destination)
	{
		if (destination == null)
		{
			return null;
		}

		String t = destination.getTypeName();

		// A local destination is described only by its top directory, with no label.
		if (localType.equals(t))
		{
			return destination.getTopDir();
		}

		if (s3Type.equals(t))
		{
			// For this type the bucket shown is the destination's top directory, next to the
			// access key ID cut down by maskKey.
			AmazonS3Destination d = (AmazonS3Destination)destination;
			return UiMessages.messages.getMessage("S3_ACCESS_KEY_ID") + ": " + maskKey(d.getAccessKeyId()) + ", " +
									UiMessages.messages.getMessage("BUCKET") + ": " + destination.getTopDir();
		}

		if (awsCompatibleType.equals(t))
		{
			AWSCompatibleDestination d = (AWSCompatibleDestination)destination;
			// Host and port are joined with a colon, giving for example "host:9000", followed by
			// the masked key and the bucket taken from the top directory.
			return UiMessages.messages.getMessage("HOST") + ": " + d.getHostName() + ":" + d.getPort() + ", " + 
								  UiMessages.messages.getMessage("S3_ACCESS_KEY_ID") + ": " + maskKey(d.getAccessKeyId()) + ", " +
								  UiMessages.messages.getMessage("BUCKET") + ": " + d.getTopDir();
		}

		if (gcsType.equals(t))
		{
			GoogleCloudStorageDestination d = (GoogleCloudStorageDestination)destination;
			// The access key goes through maskKey like the other key-based types, so at most five
			// of its characters appear.
			return UiMessages.messages.getMessage("GCS_ACCESS_KEY") + ": " + maskKey(d.getAccessKeyId()) + ", " +
									UiMessages.messages.getMessage("BUCKET") + ": " + d.getTopDir();
		}

		if (gDriveType.equals(t))
		{
			GoogleDriveDestination d = (GoogleDriveDestination)destination;
			// The "Google " prefix is a fixed literal in front of the localised account label.
			return "Google " + UiMessages.messages.getMessage("ACCOUNT") + ": " + d.getUserDisplayName();
		}

		if (azureType.equals(t))
		{
			WindowsAzureDestination d = (WindowsAzureDestination)destination;
			// The account name is shown in full rather than masked, and the container is the top
			// directory.
			return UiMessages.messages.getMessage("WINDOWSAZURE_STORAGE_ACCOUNT_NAME") + ": " + d.getAccountName() + ", " +
									UiMessages.messages.getMessage("CONTAINER") + ": " + d.getTopDir();
		}

		if (oneDriveType.equals(t))
		{
			OneDriveDestination d = (OneDriveDestination)destination;
			// With a null display name no return happens here. Every later type check fails for
			// the OneDrive type, so control ends at the final return null.
			String account = d.getUserDisplayName();
			if (account != null)
			{
				return "Microsoft " + UiMessages.messages.getMessage("ACCOUNT") + ": " + account;
			}
		}

		if (rackspaceType.equals(t))
		{
			RackspaceDestination d = (RackspaceDestination)destination;
			// The region string is parsed into a RackspaceLocation and turned into a display name
			// by the panel helper, giving storage as topDir@location.
			return UiMessages.messages.getMessage("USERNAME") + ": " + d.getUserName() + ", " +
						 UiMessages.messages.getMessage("STORAGE") + ": " + d.getTopDir() + "@" + JBSetDestinationItemPanel.getLocationName(RackspaceLocation.parse(d.getRegion()));
		}

		if (openStackType.equals(t))
		{
			OpenStackDestination d = (OpenStackDestination)destination;
			// Storage is shown as project/topDir@region, with the raw region string and no
			// location lookup, unlike Rackspace.
			return UiMessages.messages.getMessage("HOST") + ": " + d.getDestinationHost() + ":" + d.getDestinationPort() + ", " +
						 UiMessages.messages.getMessage("STORAGE") + ": " + d.getProject() + "/" + d.getTopDir() + "@" + d.getRegion();
		}

		if (dropboxType.equals(t))
		{
			DropboxDestination d = (DropboxDestination)destination;
			// Shows the account value unmasked after a fixed "Dropbox " prefix.
			return "Dropbox " + UiMessages.messages.getMessage("ACCOUNT") + ": " + d.getAccount();
		}

		if (ctYunType.equals(t))
		{
			CTYunDestination d = (CTYunDestination)destination;
			// Same layout as S3, with a CTYun-specific key label and the bucket taken from the top
			// directory.
			return UiMessages.messages.getMessage("CTYUN_ACCESS_KEY_ID") + ": " + maskKey(d.getAccessKeyId()) + ", " +
									UiMessages.messages.getMessage("BUCKET") + ": " + d.getTopDir();
		}

		if (ftpType.equals(t))
		{
			FtpDestination d = (FtpDestination)destination;
			// FTP reads the host and port through getDestinationHost and getDestinationPort, while
			// SFTP and SCP below use getHostName and getPort.
			return UiMessages.messages.getMessage("HOST") + ": " + d.getDestinationHost() + ":" + d.getDestinationPort() + ", " +
								  UiMessages.messages.getMessage("USER") + ": " + d.getUsername();
		}
		
		if (sftpType.equals(t))
		{
			SftpDestination d = (SftpDestination)destination;
			// No key or password appears here, only host, port and user name.
			return UiMessages.messages.getMessage("HOST") + ": " + d.getHostName() + ":" + d.getPort() + ", " +
								  UiMessages.messages.getMessage("USER") + ": " + d.getUserName();
		}

		if (scpType.equals(t))
		{
			ScpDestination d = (ScpDestination)destination;
			// Identical in form to the SFTP summary, so the two types differ only in their icon.
			return UiMessages.messages.getMessage("HOST") + ": " + d.getHostName() + ":" + d.getPort() + ", " +
								  UiMessages.messages.getMessage("USER") + ": " + d.getUserName();	
		}

		if (pooledType.equals(t))
		{
			// Produces "destinationName (setName)", and only when the item was given a BackupSet.
			// Otherwise the pooled description is null.
			if (backupSet != null)
				return destination.getName() + " (" + backupSet.getName() + ")";
			else
				return null;
		}

		// Any type not listed above has no description.
		return null;
	}
}
