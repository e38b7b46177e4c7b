/*
 * Holds one restore-browser search and turns it into a FileFilter per view. The pattern, type,
 * target and SQL filter are fixed at construction. Each createFilter call overwrites the
 * backup-set id, type, job and view with its own arguments and bumps count, so those getters
 * report only the latest call. A set may point to a parent set that it narrows; the parent is set
 * after construction.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.db.sqlite.SqlFilter;

import java.util.Locale;

/**
 * A search of the restore browser: a name pattern with its match type (START_WITH, END_WITH,
 * CONTAIN, CUSTOM) and target (FILE, FOLDER, or both), and the index's SQL filter. Each view makes
 * its FileFilter through createFilter, which records the view it was last made for.
 */
public class FilterSet
{
	private final String pattern;
	private final String type;
	private final String target;
	private final SqlFilter sqlFilter;
	/**
	 * Null until setParent is called.
	 */
	private FilterSet parent;
	private String backupSetId;
	private String backupSetType;
	private String backupJob;
	private String view;
	/**
	 * Incremented by every createFilter call and never reset.
	 */
	private int count;

	public FilterSet(String pattern, String type, String target, SqlFilter sqlFilter)
	{
		this.pattern = pattern;
		this.type = type;
		this.target = target;
		this.sqlFilter = sqlFilter;
	}

	public FileFilter createFilter(boolean showActualValue, Locale locale, String bSetId, String bSetType, String bJob, String view)
	{
		this.backupSetId = bSetId;
		this.backupSetType = bSetType;
		this.backupJob = bJob;
		this.view = view;
		count++;
		// Actual values are shown only when the caller asks for them and the set has a non-empty
		// pattern. For example, pattern "" with showActualValue true gives false.
		return new FileFilter(showActualValue && isShowActualValue(), pattern, type, target, locale, bSetId, bSetType, bJob, view, sqlFilter);
	}

	/**
	 * A set with a pattern lists the actual matching files rather than the summary.
	 */
	public boolean isShowActualValue()
	{
		// Null and "" both count as having no pattern.
		return pattern != null && pattern.length() > 0;
	}

	public final String getPattern()
	{
		return pattern;
	}

	public final String getType()
	{
		return type;
	}

	public final String getTarget()
	{
		return target;
	}

	public final SqlFilter getSqlFilter()
	{
		return sqlFilter;
	}

	/**
	 * The set this one narrows, if any.
	 */
	public final FilterSet getParent()
	{
		return parent;
	}

	public final void setParent(FilterSet parent)
	{
		this.parent = parent;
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

	/**
	 * Number of filters made from this set.
	 */
	public final int getCount()
	{
		return count;
	}

	public String toString()
	{
		return "[FilterSet] pattern=" + pattern + ", type=" + type + ", target=" + target + ", count=" + count;
	}
}
