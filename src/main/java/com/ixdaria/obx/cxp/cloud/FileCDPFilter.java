/*
 * Defines a file filter for continuous data protection that is always exclusive: every constructor
 * chain ends by passing false as the include flag to Filter, and isInclude and setInclude keep it
 * that way. Constructors that get no id use the current time in milliseconds, and those that get
 * no matchFullPathOnly flag use false. equals compares all Filter fields, including the pattern
 * list, and copies are made by filling a blank filter through copyTo.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;

import java.util.ArrayList;

public class FileCDPFilter extends Filter
{
    /**
     * Default filter: a START_WITH filter on C:\ with no patterns and all flags false.
     */
    public FileCDPFilter() { this("File CDP Filter", "C:\\", "START_WITH", false, false, false, new ArrayList()); }

    public FileCDPFilter(String filterName, String topDir, String filterType, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns)
    {
      // The id is the current time in milliseconds, so two filters created in the same millisecond
      // get the same id; FileCDPSettings matches and replaces filters by this id.
      this(Long.toString(System.currentTimeMillis()), filterName, topDir, filterType, only, applyToDir, applyToFile, patterns);
    }

    public FileCDPFilter(String filterId, String filterName, String topDir, String filterType, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns) {
      this(filterId, filterName, topDir, filterType, only, applyToDir, applyToFile, patterns, false);
    }

    public FileCDPFilter(String filterId, String filterName, String topDir, String filterType, boolean only, boolean applyToDir, boolean applyToFile, ArrayList patterns, boolean matchFullPathOnly) {
      super("com.ixdaria.obx.cxp.cloud.FileCDPFilter", filterId, filterName, topDir, filterType, false, only, applyToDir, applyToFile, patterns, matchFullPathOnly);
    }

    // CDP filters are never inclusive; the flag is fixed to false
    public final boolean isInclude() {
      return false;
    }

    /**
     * The argument is ignored, so include keeps the false value set in the constructor.
     */
    public final void setInclude(boolean include) {
    }

    public boolean equals(Object obj) { if ((obj == null) || (!(obj instanceof FileCDPFilter))) {
        return false;
      }
      FileCDPFilter other = (FileCDPFilter)obj;
      if (!StringSplitter.isEqual(this.filterId, other.filterId)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.filterName, other.filterName)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.filterType, other.filterType)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.topDir, other.topDir)) {
        return false;
      }
      // include is compared even though the constructor, setInclude and isInclude keep it false.
      if (this.include != other.include) {
        return false;
      }
      if (this.only != other.only) {
        return false;
      }
      if (this.applyToDir != other.applyToDir) {
        return false;
      }
      if (this.applyToFile != other.applyToFile) {
        return false;
      }
      if (!this.patterns.equals(other.patterns)) {
        return false;
      }
      return this.matchFullPathOnly == other.matchFullPathOnly;
    }

    public final FileCDPFilter newDefault()
    {
      return copyTo(new FileCDPFilter());
    }

    protected final FileCDPFilter copyTo(FileCDPFilter filter) {
      FileCDPFilter target;
      if ((target = filter) == null) {
        return newDefault();
      }
      target.setAllowMultiple(isAllowMultiple());
      target.filterId = this.filterId;
      target.filterName = this.filterName;
      target.filterType = this.filterType;
      target.topDir = this.topDir;
      target.include = this.include;
      target.only = this.only;
      target.applyToDir = this.applyToDir;
      target.applyToFile = this.applyToFile;
      // Patterns go through Filter's copyPatterns, which is handed the target's current list along
      // with the source list.
      target.patterns = copyPatterns(this.patterns, target.patterns);
      target.matchFullPathOnly = this.matchFullPathOnly;
      return target;
    }

    /**
     * Exposes the copy as a Filter; it is the same result as newDefault and clone.
     */
    public final Filter copy()
    {
      return newDefault();
    }

    public Object clone()
    {
      return newDefault();
    }
}
