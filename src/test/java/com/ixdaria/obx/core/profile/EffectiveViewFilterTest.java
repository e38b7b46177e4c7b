/*
 * Builds a small backup as a list of RestoreFile entries, and an anonymous RestoreManager that
 * lists the children of a folder from it. filter() registers the same site and entity index on an
 * EffectiveViewFilter and then creates the FileFilter from the Office365FilterSet that was built
 * with that filter. One test runs a table of entries through an actual-value filter made from a
 * profile set and a summary filter made from the default set. The other covers a name pattern and
 * site-collection mode.
 */
package com.ixdaria.obx.core.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.office365.sharepoint.element.EntityIndexedInfo;
import com.ixdaria.afc.cloud.office365.sharepoint.element.SiteIndexedInfo;
import com.ixdaria.obx.core.restore.RestoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The SharePoint restore-view filter over a small backup index: which entries each view shows
 * (summary view, actual-value view, restore-site-collections mode, a name pattern), by the site
 * and entity index, the meta folders of list items and the Teams site exclusion.
 */
class EffectiveViewFilterTest
{
	/**
	 * Root of every site collection path below.
	 */
	private static final String SC = "Office 365/Site Collections";
	/**
	 * Shared by add() and manager, so entries added in a test are what listFiles sees.
	 */
	private final List<RestoreFile> backup = new ArrayList<RestoreFile>();

	/**
	 * Every entry gets the same job; the entry is returned so a caller can change its job or
	 * target afterwards.
	 */
	private RestoreFile add(String type, String path, String extType, boolean deleted)
	{
		RestoreFile rf = new RestoreFile();
		rf.setType(type);
		rf.setFullPath(path);
		rf.setBackupJob("2024-01-02-10-00-00");
		rf.setExtType(extType);
		rf.setDeleted(deleted);
		backup.add(rf);
		return rf;
	}

	/** Lists the entries directly under a folder of the backup above ("T": folders only). */
	private final RestoreManager manager = new RestoreManager() {
		public List<RestoreFile> listFiles(String job, String path, String canonicalPath, String filter, String type)
		{
			List<RestoreFile> l = new ArrayList<RestoreFile>();
			for (RestoreFile rf : backup) {
				// Matches on getPath, the parent folder of an entry, against the folder asked for;
				// type "T" keeps only folders.
				if (rf.getPath().equals(path) && (!"T".equals(type) || rf.isDir())) l.add(rf);
			}
			return l;
		}
	};

	/**
	 * Not added to the backup; built only to be passed to accept.
	 */
	private static BackupFile entry(String path, String extType, boolean deleted)
	{
		BackupFile bf = new BackupFile();
		bf.setType(BackupFile.TYPE_FILE);
		bf.setFullPath(path);
		bf.setExtType(extType);
		bf.setDeleted(deleted);
		return bf;
	}

	/**
	 * The index is added to the EffectiveViewFilter the set was built with, before createFilter,
	 * so every filter sees the same sites and entities.
	 */
	private FileFilter filter(Office365FilterSet set, EffectiveFilter effective)
	{
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/HR", true, false, "STS"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/HR/Subsites/Pay", true, false, "STS"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/Fin", true, false, "STS"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/Team1", true, false, "GROUP"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/Team1-Chan", true, false, "TEAMCHANNEL"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/Proj", true, false, "GROUP"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/HR/Docs", true, false, "FALSE"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/HR/Old", true, true, "FALSE"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/HR/Skipped", false, false, "FALSE"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/HR/Tasks", true, false, "TRUE"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/Fin/Tasks", true, false, "TRUE"));
		effective.addIndexedInfo(new SiteIndexedInfo(SC + "/Ops", true, false, "STS"));
		effective.addIndexedInfo(new EntityIndexedInfo(SC + "/Ops/Tasks", true, false, "ALL"));
		return set.createFilter(true, Locale.ENGLISH, "1", "Office 365 SharePoint", "", "ALL");
	}

	@Test
	void viewsShowWhatTheIndexAndRulesAllow()
	{
		// HR's list items have a complete meta folder; Fin's metadata is older than a folder of its
		// meta folder, and Ops has no meta folder
		add("T", SC + "/HR/[META_FOLDER]Tasks", "META_FOLDER", false);
		add("F", SC + "/HR/[META_FOLDER]Tasks/[METADATA]Tasks", "METADATA", false);
		add("T", SC + "/HR/[META_FOLDER]Tasks/Attachments", null, false);
		add("T", SC + "/HR/[META_FOLDER]Tasks/Attachments/2024", null, false);
		add("T", SC + "/Fin/[META_FOLDER]Tasks", "META_FOLDER", false);
		add("F", SC + "/Fin/[META_FOLDER]Tasks/[METADATA]Tasks", "METADATA", false);
		add("T", SC + "/Fin/[META_FOLDER]Tasks/Attachments", null, false);
		// This folder's job sorts after its metadata's job, which makes Fin's meta folder newer
		// than its metadata.
		add("T", SC + "/Fin/[META_FOLDER]Tasks/Attachments/2024", null, false).setBackupJob("2024-01-03-10-00-00");
		// group g1 is a Team: its group site and its private channel site are Team sites
		add("T", "Office 365/Groups/g1", null, false);
		// Target canonical paths tie each group's site entry to a site collection path registered
		// in filter().
		add("F", "Office 365/Groups/g1/Site", "TEAMS_GROUP_SITE", false).setFileSystemObjectTargetCanonicalPath(SC + "/Team1");
		add("F", "Office 365/Groups/g1/Private Channel Sites/Chan", null, false).setFileSystemObjectTargetCanonicalPath(SC + "/Team1-Chan");
		add("T", "Office 365/Groups/g2", null, false);
		add("F", "Office 365/Groups/g2/Site", "GROUP_SITE", false).setFileSystemObjectTargetCanonicalPath(SC + "/Proj");
		RestoreSet rSet = new RestoreSet(manager, "");

		// actual values: a set extending the profile's (empty) search
		EffectiveViewFilter actualFilter = new EffectiveViewFilter(rSet);
		// Actual view: a profile set with an empty CONTAIN search, extended through fromProfile.
		FileFilter actual = filter(Office365FilterSet.fromProfile(new Office365FilterSet("", "CONTAIN", "", null, false, false, rSet), false, false, actualFilter), actualFilter);
		// summary: the default set
		EffectiveViewFilter summaryFilter = new EffectiveViewFilter(rSet);
		FileFilter summary = filter(new Office365FilterSet(null, false, false, summaryFilter), summaryFilter);

		String[][] cases = {
			// path, ext type, deleted, shown in actual view, shown in summary view
			{ SC, null, "", "false", "false" },
			{ "Office 365/Users/u1/mail.eml", null, "", "false", "true" },
			{ SC + "/HR/Docs/a.docx", null, "", "true", "true" },
			{ SC + "/HR/Old/x.txt", null, "", "true", "false" },
			{ SC + "/HR/Skipped/y.txt", null, "", "false", "false" },
			{ SC + "/HR/Private/z.txt", null, "", "true", "true" },
			{ SC + "/Gone/z.txt", null, "", "false", "false" },
			{ SC + "/HR/Subsites/Pay/Docs/p.pdf", null, "", "true", "true" },
			{ SC + "/HR/Tasks/item1", "LIST_ITEM", "", "true", "true" },
			{ SC + "/Fin/Tasks/item1", "LIST_ITEM", "", "false", "false" },
			{ SC + "/Ops/Tasks/item1", "LIST_ITEM", "", "false", "false" },
			{ SC + "/Team1", null, "", "false", "true" },
			{ SC + "/Team1-Chan", null, "", "false", "true" },
			{ SC + "/Proj", null, "", "true", "true" },
		};
		for (String[] c : cases) {
			// A non-empty third column would mean deleted; every case uses "", so none is deleted.
			BackupFile bf = entry(c[0], c[1], !c[2].isEmpty());
			assertEquals(Boolean.parseBoolean(c[3]), actual.accept(bf), "actual view: " + c[0]);
			assertEquals(Boolean.parseBoolean(c[4]), summary.accept(bf), "summary view: " + c[0]);
		}
	}

	@Test
	void patternAndSiteCollectionMode()
	{
		RestoreSet rSet = new RestoreSet(manager, "");
		EffectiveViewFilter effective = new EffectiveViewFilter(rSet);
		// END_WITH on FILE with "*.DOCX" accepts a.docx, so this match ignores case.
		FileFilter docx = filter(Office365FilterSet.fromProfile(new Office365FilterSet("*.DOCX", "END_WITH", "FILE", null, false, false, rSet), false, false, effective), effective);
		assertEquals(true, docx.accept(entry(SC + "/HR/Docs/a.docx", null, false)));
		assertEquals(false, docx.accept(entry(SC + "/HR/Docs/b.txt", null, false)));

		// restoring whole site collections: the view filter itself shows nothing
		EffectiveViewFilter siteMode = new EffectiveViewFilter(rSet);
		// The second argument true turns on site-collection mode; every entry is then rejected,
		// the root included.
		FileFilter sites = filter(new Office365FilterSet(null, true, false, siteMode), siteMode);
		assertEquals(false, sites.accept(entry(SC + "/HR/Docs/a.docx", null, false)));
		assertEquals(false, sites.accept(entry(SC, null, false)));
	}
}
