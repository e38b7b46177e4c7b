/*
 * accept decides with the pattern fields only; the set, job, view and SqlFilter are kept for the
 * FilterSet and other readers through the getters. The checks run in order: an off switch or empty
 * pattern accepts, a target of the other kind accepts, then the type picks regex, prefix, suffix
 * or substring.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.db.sqlite.SqlFilter;
import com.ixdaria.afc.util.StringUtil;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Filter of the restore browser made by a FilterSet for one view (backup set, job, view). When
 * showActualValue is set and a pattern is given, only entries whose name matches the pattern
 * (type START_WITH, END_WITH, CONTAIN or CUSTOM = regular expression, as backup filters use;
 * case-insensitive in the locale) are accepted; target FILE or FOLDER limits the pattern to files
 * or folders, the other kind passing unchecked.
 */
public class FileFilter
{
	final boolean showActualValue;
	private final String pattern;
	private final String type;
	private final String target;
	private final Locale locale;
	private final String backupSetId;
	private final String backupSetType;
	private final String backupJob;
	private final String view;
	private final SqlFilter sqlFilter;

	public FileFilter(boolean showActualValue, String pattern, String type, String target, Locale locale, String bSetId, String bSetType, String bJob, String view, SqlFilter sqlFilter)
	{
		this.showActualValue = showActualValue;
		this.pattern = pattern;
		this.type = type;
		this.target = target;
		// A null locale falls back to the JVM's default when the filter is made, not at each
		// accept.
		this.locale = locale != null ? locale : Locale.getDefault();
		this.backupSetId = bSetId;
		this.backupSetType = bSetType;
		this.backupJob = bJob;
		this.view = view;
		this.sqlFilter = sqlFilter;
	}

	public boolean accept(BackupFile bf)
	{
		if (!showActualValue || pattern == null || pattern.length() == 0) {
			return true;
		}
		// Example: with target FILE a folder is accepted before the pattern is read; a null target
		// checks both kinds.
		if ("FILE".equalsIgnoreCase(target) && bf.isDir() || "FOLDER".equalsIgnoreCase(target) && !bf.isDir()) {
			return true;
		}
		// A null name is matched as the empty string.
		String name = bf.getName() != null ? bf.getName() : "";
		if ("CUSTOM".equals(type)) {
			// The pattern is compiled on every call and must match the whole name: "rep.*" matches
			// "Report.doc", "rep" does not. An invalid expression throws PatternSyntaxException
			// from accept.
			return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(name).matches();
		}
		String n = name.toLowerCase(locale);
		String p = pattern.toLowerCase(locale);
		// Example: START_WITH with pattern "Rep" lower-cases both sides, so "Report.docx" passes,
		// since "report.docx" starts with "rep".
		if ("START_WITH".equals(type)) {
			return n.startsWith(StringUtil.trimTrailing(p, "*"));
		} else if ("END_WITH".equals(type)) {
			return n.endsWith(StringUtil.trimLeading(p, "*"));
		}
		// CONTAIN, a null type and any unknown type all end here as a substring test.
		return n.contains(StringUtil.trimLeading(StringUtil.trimTrailing(p, "*"), "*"));
	}

	public final boolean isShowActualValue()
	{
		return showActualValue;
	}

	public final String getPattern()
	{
		return pattern;
	}

	public final String getBackupSetId()
	{
		return backupSetId;
	}

	public final String getBackupSetType()
	{
		return backupSetType;
	}

	public final String getBackupJob()
	{
		return backupJob;
	}

	public final String getView()
	{
		return view;
	}

	public final SqlFilter getSqlFilter()
	{
		return sqlFilter;
	}

	public String toString()
	{
		return "[FileFilter] pattern=" + pattern + ", type=" + type + ", target=" + target + ", bSetID=" + backupSetId + ", bJob=" + backupJob + ", view=" + view
			+ ", showActualValue=" + showActualValue;
	}
}
