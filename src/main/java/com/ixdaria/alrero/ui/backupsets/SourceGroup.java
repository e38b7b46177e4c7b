/*
 * Builds labelled check-box groups over lists of root paths and counts how many of a set's
 * selected sources fall under them. Home groups resolve folder names against the user.home
 * property. Application groups keep their tree roots unchanged and are forced enabled, since those
 * roots are not files. A null path list marks the default group, which counts every selected
 * source. getPaths checks the disk on every call, while the enabled state is fixed at
 * construction.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A group of source paths offered as one item: a folder of the user's home (desktop, documents,
 * downloads, music, pictures, movies, or the home itself), enabled when one of its folders exists;
 * or an application's sources (its root in the set's source tree, e.g. "MS SQL Server"), whose
 * count of selected sources loadSelection reads from a set. The default group is the whole
 * selection of the set.
 */
public class SourceGroup extends SourceItem {
	/**
	 * Null only for the default group.
	 */
	private final ArrayList<String> paths;
	/**
	 * Result of the last loadSelection; stays 0 until it is called.
	 */
	private int selectedCount = 0;

	public SourceGroup(String text, ArrayList<String> paths) {
		super(text);
		this.paths = paths;
		// A home group with no existing folder starts disabled; the default group (null paths)
		// starts enabled.
		setEnabled(paths == null || !getPaths().isEmpty());
	}

	private static SourceGroup home(String key, String... folders) {
		ArrayList<String> list = new ArrayList<String>();
		String home = System.getProperty("user.home");
		for (String f : folders) {
			// A null folder stands for the home directory itself; for example, home "/home/u" and
			// folder "Music" give "/home/u/Music".
			list.add(f == null ? home : new File(home, f).getPath());
		}
		return new SourceGroup(UiMessages.bundle.getMessage(key), list);
	}

	private static SourceGroup application(String key, String... roots) {
		SourceGroup group = new SourceGroup(UiMessages.bundle.getMessage(key), new ArrayList<String>(Arrays.asList(roots)));
		// Application roots such as "MS SQL Server" are not files, so getPaths finds none and the
		// constructor disables the group; this turns it back on.
		group.setEnabled(true);
		return group;
	}

	public static SourceGroup desktop() { return home("DESKTOP", "Desktop"); }

	public static SourceGroup documents() { return home("DOCUMENTS", "Documents"); }

	public static SourceGroup downloads() { return home("DOWNLOADS", "Downloads"); }

	public static SourceGroup music() { return home("MUSIC", "Music"); }

	public static SourceGroup pictures() { return home("PICTURES", "Pictures"); }

	/**
	 * Both "Movies" and "Videos" are tried, so either folder existing enables the group.
	 */
	public static SourceGroup movies() { return home("MOVIES", "Movies", "Videos"); }

	public static SourceGroup homeDirectory() { return home("HOME_DIRECTORY", (String) null); }

	public static SourceGroup createSqlServerGroup() { return application("MS_SQL_SERVER", "MS SQL Server"); }

	public static SourceGroup createOracleGroup() { return application("ORACLE", "Oracle Database Server"); }

	public static SourceGroup createMySqlGroup() { return application("MYSQL", "MySQL"); }

	public static SourceGroup createExchangeGroup() { return application("MS_EXCHANGE_SERVER", "MS Exchange Server"); }

	public static SourceGroup createExchangeMailboxGroup() { return application("MS_EXCHANGE_MAILBOX", "MS Exchange Mail"); }

	public static SourceGroup createLotusDominoGroup() { return application("LOTUS_DOMINO", "Lotus Domino"); }

	/** The whole selection of the set loaded. */
	public static SourceGroup createDefaultGroup() { return new SourceGroup(UiMessages.bundle.getMessage("SELECTED_SOURCES"), null); }

	/** The group's existing paths (the default group has none). */
	public ArrayList<String> getPaths() {
		ArrayList<String> existing = new ArrayList<String>();
		for (int i = 0; paths != null && i < paths.size(); i++) {
			// Only paths present on disk are returned, checked anew on each call.
			if (new File(paths.get(i)).exists()) {
				existing.add(paths.get(i));
			}
		}
		return existing;
	}

	/** Counts the set's selected sources that lie in this group. */
	public void loadSelection(BackupSet set) {
		selectedCount = 0;
		for (String source : set.getSelectedSourceList()) {
			// The default group counts every selected source.
			if (paths == null) {
				selectedCount++;
				continue;
			}
			for (String root : paths) {
				// A source counts when it is the root itself or lies under it with either
				// separator; for example, root "MySQL" matches "MySQL/db1" but not "MySQLX", and
				// the break counts each source once even if several roots match.
				if (source.equals(root) || source.startsWith(root + "/") || source.startsWith(root + File.separator)) {
					selectedCount++;
					break;
				}
			}
		}
	}

	public int getSelectedCount() {
		return selectedCount;
	}
}
