package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;

import java.util.ArrayList;

/**
 * Filter used for CDP whose include flag is always off.
 */
public class FileCDPFilter extends Filter
{
    /**
     * Defaults: a fixed name, top directory C:\, type START_WITH, all flags off and an empty
     * pattern list.
     */
    public FileCDPFilter() { this("File CDP Filter", "C:\\", "START_WITH", false, false, false, new ArrayList()); }

    public FileCDPFilter(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, ArrayList paramArrayList)
    {
      // The id is the current time in milliseconds as a decimal string. FileCDPSettings matches
      // filters by id, so filters created in the same millisecond share an id and would replace
      // each other there.
      this(Long.toString(System.currentTimeMillis()), paramString1, paramString2, paramString3, paramBoolean1, paramBoolean2, paramBoolean3, paramArrayList);
    }

    public FileCDPFilter(String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, ArrayList paramArrayList) {
      this(paramString1, paramString2, paramString3, paramString4, paramBoolean1, paramBoolean2, paramBoolean3, paramArrayList, false);
    }

    public FileCDPFilter(String paramString1, String paramString2, String paramString3, String paramString4, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, ArrayList paramArrayList, boolean paramBoolean4) {
      // The include argument to the superclass is always false. The last flag is false unless the
      // nine-argument form is used.
      super("com.ixdaria.obx.cxp.cloud.FileCDPFilter", paramString1, paramString2, paramString3, paramString4, false, paramBoolean1, paramBoolean2, paramBoolean3, paramArrayList, paramBoolean4);
    }

    // CDP filters are never inclusive; the flag is fixed to false
    public final boolean isInclude() {
      return false;
    }

    /**
     * Ignores its argument, so include cannot be switched on through this setter.
     */
    public final void setInclude(boolean paramBoolean) {
    }

    /**
     * Compares every field itself instead of calling the superclass. The patterns are compared
     * with equals.
     */
    public boolean equals(Object paramObject) { if ((paramObject == null) || (!(paramObject instanceof FileCDPFilter))) {
        return false;
      }
      FileCDPFilter localFileCDPFilter = (FileCDPFilter)paramObject;
      if (!StringSplitter.isEqual(this.filterId, localFileCDPFilter.filterId)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.filterName, localFileCDPFilter.filterName)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.filterType, localFileCDPFilter.filterType)) {
        return false;
      }
      if (!StringSplitter.isEqual(this.topDir, localFileCDPFilter.topDir)) {
        return false;
      }
      if (this.include != localFileCDPFilter.include) {
        return false;
      }
      if (this.only != localFileCDPFilter.only) {
        return false;
      }
      if (this.applyToDir != localFileCDPFilter.applyToDir) {
        return false;
      }
      if (this.applyToFile != localFileCDPFilter.applyToFile) {
        return false;
      }
      if (!this.patterns.equals(localFileCDPFilter.patterns)) {
        return false;
      }
      return this.matchFullPathOnly == localFileCDPFilter.matchFullPathOnly;
    }

    public final FileCDPFilter newDefault()
    {
      return copyTo(new FileCDPFilter());
    }

    protected final FileCDPFilter copyTo(FileCDPFilter paramFileCDPFilter) {
      FileCDPFilter localFileCDPFilter;
      // A null target yields a new copy. The patterns go through copyPatterns together with the
      // target's existing list.
      if ((localFileCDPFilter = paramFileCDPFilter) == null) {
        return newDefault();
      }
      localFileCDPFilter.setAllowMultiple(isAllowMultiple());
      localFileCDPFilter.filterId = this.filterId;
      localFileCDPFilter.filterName = this.filterName;
      localFileCDPFilter.filterType = this.filterType;
      localFileCDPFilter.topDir = this.topDir;
      localFileCDPFilter.include = this.include;
      localFileCDPFilter.only = this.only;
      localFileCDPFilter.applyToDir = this.applyToDir;
      localFileCDPFilter.applyToFile = this.applyToFile;
      localFileCDPFilter.patterns = copyPatterns(this.patterns, localFileCDPFilter.patterns);
      localFileCDPFilter.matchFullPathOnly = this.matchFullPathOnly;
      return localFileCDPFilter;
    }

    /**
     * copy and clone both return a new instance holding this filter's values, including its id.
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
