/*
 * Decides which Office 365 backup entries the restore browser shows. In debug view, or with no
 * effective filter, accept falls back to acceptBase, where every custom filter must agree.
 * Otherwise the effective filter judges the entry, given this filter and the custom filters. In
 * restore-site-collections mode, an entry the effective filter rejects can still pass if any
 * single custom filter accepts it.
 */
package com.ixdaria.obx.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.db.sqlite.SqlFilter;

import java.util.List;
import java.util.Locale;

/**
 * Restore-browser filter of Office 365 backup files: the base rules (the pattern of this filter
 * and the custom filters of its set) and then the effective filter of the set, which judges the
 * entry against the backup index. The debug view shows every entry the base rules pass. In
 * restore-site-collections mode the custom (nested) filters decide.
 */
public class Office365FileFilter extends FileFilter
{
	final boolean restoreSiteCollections;
	private final boolean debugView;
	private final List<FileFilter> customFilters;
	private final EffectiveFilter effectiveFilter;

	public Office365FileFilter(boolean showActualValue, String pattern, String type, String target, Locale locale, String bSetId, String bSetType, String bJob, String view,
		SqlFilter sqlFilter, boolean restoreSiteCollections, boolean debugView, List<FileFilter> customFilters, EffectiveFilter effectiveFilter)
	{
		super(showActualValue, pattern, type, target, locale, bSetId, bSetType, bJob, view, sqlFilter);
		this.restoreSiteCollections = restoreSiteCollections;
		this.debugView = debugView;
		this.customFilters = customFilters;
		this.effectiveFilter = effectiveFilter;
	}

	public boolean isRestoreSiteCollections()
	{
		return restoreSiteCollections;
	}

	/**
	 * This filter's own pattern, then the given filters: all of them must accept (matchAll) or,
	 * when there are any, at least one.
	 */
	public boolean acceptBase(BackupFile bf, List<FileFilter> filters, boolean matchAll)
	{
		if (!super.accept(bf)) {
			return false;
		}
		// With no filters, only this filter's own pattern counts, whatever matchAll is.
		if (filters == null || filters.isEmpty()) {
			return true;
		}
		for (FileFilter f : filters) {
			// Stops at the first filter whose answer differs from matchAll: with matchAll true, a
			// rejection returns false; with it false, an acceptance returns true. For example,
			// answers [false, true] with matchAll false return true at the second filter.
			if (f.accept(bf) != matchAll) {
				return !matchAll;
			}
		}
		// Reached only when every filter answered matchAll: all accepted gives true, none accepted
		// gives false.
		return matchAll;
	}

	public boolean accept(BackupFile bf)
	{
		if (debugView || effectiveFilter == null) {
			return acceptBase(bf, customFilters, true);
		}
		if (effectiveFilter.accept(this, bf, customFilters)) {
			return true;
		}
		// The fallback needs at least one custom filter; with none, an entry the effective filter
		// rejected stays rejected.
		return restoreSiteCollections && customFilters != null && !customFilters.isEmpty() && acceptBase(bf, customFilters, false);
	}

	public String toString()
	{
		return "[Office365FileFilter] " + super.toString() + ", restoreSiteCollections=" + restoreSiteCollections + ", debugView=" + debugView + ", effectiveFilter=" + effectiveFilter;
	}
}
