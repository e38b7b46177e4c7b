/*
 * Builds list rows for backup sets, with one row per set holding its name, a status line and a
 * type-specific icon. The static icon table is keyed by the set's type text and a size index. The
 * public constructor taking a `BackupSet` asks the project's report manager for the set's
 * last-backup statistic and turns it into a localized description. `getIcon` is shared with
 * callers that hold only a type string. Every constructor selects the 100px icon, so the type must
 * have an icon at that size.
 */
package com.alrero.backup;

import com.alrero.backupcmd.TimeUtil;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BackupSetItem extends ListItem
{
	// bset_File
	private static final Icon bset_File_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_file_24.png"));
	/**
	 * Every icon here is loaded once, when the class is initialized, and the same instance is
	 * shared by all items of that type and size.
	 */
	private static final Icon bset_File_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_file_48.png"));
	private static final Icon bset_File_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_file_100.png"));
	// bset_IBM
	private static final Icon bset_IBMNotes_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_IBM_24.png"));
	private static final Icon bset_IBMNotes_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_IBMNotes_48.png"));
	private static final Icon bset_IBMNotes_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_IBMNotes_100.png"));
	// bset_IBMDomino
	private static final Icon bset_IBMDomino_24Icon = bset_IBMNotes_24Icon;
	private static final Icon bset_IBMDomino_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_IBMDomino_48.png"));
	private static final Icon bset_IBMDomino_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_IBMDomino_100.png"));
	// bset_MSExchangeMailbox
	private static final Icon bset_MSExchangeMailbox_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeMailbox_24.png"));
	private static final Icon bset_MSExchangeMailbox_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeMailbox_48.png"));
	private static final Icon bset_MSExchangeMailbox_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeMailbox_100.png"));
	// bset_MSExchangeServer
	private static final Icon bset_MSExchangeServer_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeServer_24.png"));
	private static final Icon bset_MSExchangeServer_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeServer_48.png"));
	private static final Icon bset_MSExchangeServer_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSExchangeServer_100.png"));
	// bset_MSVM
	private static final Icon bset_MSHyperV_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSHyper-V_24.png"));
	private static final Icon bset_MSHyperV_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSHyper-V_48.png"));
	private static final Icon bset_MSHyperV_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSHyper-V_100.png"));
	// bset_MSSQL
	private static final Icon bset_MSSQLServer_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSQLServer_24.png"));
	private static final Icon bset_MSSQLServer_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSQLServer_48.png"));
	private static final Icon bset_MSSQLServer_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSQLServer_100.png"));
	// bset_MSSystemState
	private static final Icon bset_MSSystemState_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSystemState_24.png"));
	private static final Icon bset_MSSystemState_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSystemState_48.png"));
	private static final Icon bset_MSSystemState_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSSystemState_100.png"));
	// bset_MSSystem
	private static final Icon bset_MSWindowsSystem_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSWindowsSystem_24.png"));
	private static final Icon bset_MSWindowsSystem_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSWindowsSystem_48.png"));
	private static final Icon bset_MSWindowsSystem_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MSWindowsSystem_100.png"));
	// bset_MySQL
	private static final Icon bset_MySQL_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MySQL_24.png"));
	private static final Icon bset_MySQL_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MySQL_48.png"));
	private static final Icon bset_MySQL_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_MySQL_100.png"));
	// bset_OracleDatabase
	private static final Icon bset_OracleDatabase_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_OracleDatabase_24.png"));
	private static final Icon bset_OracleDatabase_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_OracleDatabase_48.png"));
	private static final Icon bset_OracleDatabase_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_OracleDatabase_100.png"));
	// bset_VMware
	private static final Icon bset_VMware_24Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_VMware_24.png"));
	private static final Icon bset_VMware_48Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_VMware_48.png"));
	private static final Icon bset_VMware_100Icon = new ImageIcon(BackupSetItem.class.getResource("/images/bset_VMware_100.png"));
	
	public BackupSetItem(BackupSet bset)
	{
		// The status text is computed before the object is attached, because the delegated
		// constructor chain has no parameter for the object.
		this(bset.getName(), getBackupStatus(bset), bset.getType());
		this.object = bset;
	}
	
	public BackupSetItem(String name, String type)
	{
		// Rows made this way have an empty description and no backup set attached, so
		// `getBackupSet` returns null for them.
		this(name, "", type);
	}
	
	private BackupSetItem(String name, String description, String type)
	{
		super(name, description, type);
		// Index 2 selects the 100px icon. A row of type "ShadowProtect Bare Metal" therefore
		// throws here, because `getIcon` has no icon for that type.
		this.setIcon(getIconForSize(2));
	}
	
	public final BackupSet getBackupSet()
	{
		// The `instanceof` test is also false when no object is attached, so null covers both a
		// missing object and a foreign one.
		if (this.object instanceof BackupSet)
		{
			return (BackupSet)this.object;
		}
		else
		{
			return null;
		}
	}
	
	public final Icon getIconForSize(int size)
	{
		// Passes this row's own type, so the size index means the same as in `getIcon`: 0, 1 or 2,
		// and any other value throws.
		return getIcon(getType(), size);
	}
	
	// size: 0 = 24px, 1 = 48px, 2 = 100px; unknown types fall back to the file icon
	public static Icon getIcon(String type, int size)
	{
		// Types are matched by exact, case-sensitive equality, and the type string is always on
		// the right of `equals`. A null type therefore matches nothing and reaches the final
		// fallback branch.
		if ("FILE".equals(type))
		{
			switch(size)
			{
				case 0: return bset_File_24Icon;
				case 1: return bset_File_48Icon;
				case 2: return bset_File_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getFileIcon] Icon size not supported: " + size);
			}
		}
		else if ("Lotus Notes".equals(type))
		{
			switch(size)
			{
				case 0: return bset_IBMNotes_24Icon;
				case 1: return bset_IBMNotes_48Icon;
				case 2: return bset_IBMNotes_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getLotusNotesIcon] Icon size not supported: " + size);
			}
		}
		else if ("Lotus Domino".equals(type))
		{
			switch(size)
			{
				case 0: return bset_IBMDomino_24Icon;
				case 1: return bset_IBMDomino_48Icon;
				case 2: return bset_IBMDomino_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getLotusDominoIcon] Icon size not supported: " + size);
			}
		}
		else if ("Microsoft Exchange Server".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSExchangeServer_24Icon;
				case 1: return bset_MSExchangeServer_48Icon;
				case 2: return bset_MSExchangeServer_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSExchangeServerIcon] Icon size not supported: " + size);
			}
		}
		else if ("Microsoft Exchange Mail".equals(type) || "Microsoft Exchange Mail (MAPI)".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSExchangeMailbox_24Icon;
				case 1: return bset_MSExchangeMailbox_48Icon;
				case 2: return bset_MSExchangeMailbox_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSExchangeMailboxIcon] Icon size not supported: " + size);
			}
		}
		else if ("Microsoft SQL Server".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSSQLServer_24Icon;
				case 1: return bset_MSSQLServer_48Icon;
				case 2: return bset_MSSQLServer_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSSQLIcon] Icon size not supported: " + size);
			}
		}
		else if ("Microsoft Windows Virtualization".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSHyperV_24Icon;
				case 1: return bset_MSHyperV_48Icon;
				case 2: return bset_MSHyperV_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSVMIcon] Icon size not supported: " + size);
			}
		}
		else if ("Microsoft Windows System Backup".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSWindowsSystem_24Icon;
				case 1: return bset_MSWindowsSystem_48Icon;
				case 2: return bset_MSWindowsSystem_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSWindowsSystemIcon] Icon size not supported: " + size);
			}
		}
		else if ("MySQL".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MySQL_24Icon;
				case 1: return bset_MySQL_48Icon;
				case 2: return bset_MySQL_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMySQLIcon] Icon size not supported: " + size);
			}
		}
		else if ("Oracle Database Server".equals(type))
		{
			switch(size)
			{
				case 0: return bset_OracleDatabase_24Icon;
				case 1: return bset_OracleDatabase_48Icon;
				case 2: return bset_OracleDatabase_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getOracleDBIcon] Icon size not supported: " + size);
			}
		}
		else if ("ShadowProtect Bare Metal".equals(type))
		{
			// This type throws for every size, including the valid indexes 0 to 2.
			throw new RuntimeException("[BackupSetListItem.getIcon] No icon is difined for backup set type \"ShadowProtect Bare Metal\".");
		}
		else if ("System State".equals(type))
		{
			switch(size)
			{
				case 0: return bset_MSSystemState_24Icon;
				case 1: return bset_MSSystemState_48Icon;
				case 2: return bset_MSSystemState_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getMSSystemStateIcon] Icon size not supported: " + size);
			}
		}
		else if ("VMware Virtualization".equals(type))
		{
			switch(size)
			{
				case 0: return bset_VMware_24Icon;
				case 1: return bset_VMware_48Icon;
				case 2: return bset_VMware_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getVMwareIcon] Icon size not supported: " + size);
			}
		}
		else
		{
			// For example, ("Unknown", 1) returns the 48px file icon, but ("Unknown", 3) still
			// throws, so the size check applies to every branch.
			switch(size)
			{
				case 0: return bset_File_24Icon;
				case 1: return bset_File_48Icon;
				case 2: return bset_File_100Icon;
				default:
					throw new RuntimeException("[BackupSetListItem.getFileIcon] Icon size not supported: " + size);
			}
		}
	}
	
	/**
	 * Returns "-" if the statistic lookup fails. Otherwise it returns a localized "created on" or
	 * "last backup" line, built with the date pattern for two-digit day, full month name,
	 * four-digit year, full weekday and 24-hour time.
	 */
	private static String getBackupStatus(BackupSet bset)
	{
		ProjectInfo pi = ProjectContext.getProjectInfo();
		// Without project info the locale defaults to "en". In that case `pi.getReportManager()`
		// below throws, the catch returns "-", and no locale is ever used.
		String language = pi != null ? pi.getLanguage() : "en";
		Locale locale = LocaleUtil.getLocale(language);
		
		String bkpStatus;
		try
		{
			// Throwable is caught, so any failure in the lookup, whether an exception or an error,
			// yields "-" instead of propagating out of the constructor.
			bkpStatus = pi.getReportManager().getStatistics("BACKUP_STATISTICS", bset.getID());
		}
		catch (Throwable t)
		{
			bkpStatus = "-";
			return bkpStatus;
		}
		
		if("".equals(bkpStatus))
		{
			// no backup yet: the backup set ID is its creation timestamp
			long timeStamp = Long.parseLong(bset.getID());
			Date date = new Date(timeStamp);
			// The result has the form "<NEWLY_CREATED_ON message> <formatted date>", joined by a
			// single space.
			return new StringBuffer().append(UiMessages.bundle.getMessage("NEWLY_CREATED_ON")).append(" ").append(DateTimeUtil.format(date, "dd-MMMM-yyyy, EEEE, HH:mm", locale)).toString();
		}
		else
		{
			// A non-empty statistic is parsed as a time; unlike the newly-created line, the
			// message and the date are joined with ": ".
			Date date = TimeUtil.parseTime(bkpStatus);
			return new StringBuffer().append(UiMessages.bundle.getMessage("LAST_BACKUP")).append(": ").append(DateTimeUtil.format(date, "dd-MMMM-yyyy, EEEE, HH:mm", locale)).toString();
		}
	}
}
