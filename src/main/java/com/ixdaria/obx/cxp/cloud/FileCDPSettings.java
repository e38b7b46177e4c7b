/*
 * Adds file-specific settings to the CDP settings in AbstractCDPSettings: a system-file exclusion
 * flag, a maximum file size and a list of FileCDPFilter. preWrite lets the base class write first,
 * then writes its own values and attaches each filter as a subkey. postRead reverses this and
 * rebuilds the list from the stored filter subkeys, keeping one filter per id. Copies go through
 * copyToSettings, which refreshes filters the target already holds by id instead of replacing them
 * all.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;

public class FileCDPSettings extends AbstractCDPSettings
{
    private boolean excludeSystemFiles;
    private long maxFileSize;
    private ArrayList filters;

    /**
     * Defaults: empty computer name, backup interval 30, system files excluded, max file size 0
     * and an empty filter list.
     */
    public FileCDPSettings() { this("", 30, true, 0L, new ArrayList()); }

    public FileCDPSettings(String computerName, int backupInterval, boolean excludeSystemFiles, long maxFileSize, ArrayList filters)
    {
        super("com.ixdaria.obx.cxp.cloud.FileCDPSettings", computerName, backupInterval);
        this.excludeSystemFiles = excludeSystemFiles;
        this.maxFileSize = maxFileSize;
        this.filters = filters;
    }

    public final long getMaxFileSize() { return this.maxFileSize; }

    /**
     * Linear search by id, returning -1 for a null or empty list or a null id; every element is
     * cast to FileCDPFilter, so the list must hold only that type.
     */
    private static int indexOfFilter(ArrayList filters, String filterId)
    {
        if ((filters == null) || (filters.isEmpty()) || (filterId == null)) {
            return -1;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (filterId.equals(((FileCDPFilter)filters.get(i)).getFilterId())) {
                return i;
            }
        }
        return -1;
    }

    // replaces the filter with the same id in place, or appends it
    private static void putFilter(ArrayList filters, FileCDPFilter filter)
    {
        if ((filters == null) || (filter == null)) {
            return;
        }
        int i;
        // Removing and re-adding at the same index keeps the order: putting a new b into [a, b, c]
        // gives [a, new b, c], while an unknown id goes to the end.
        if ((i = indexOfFilter(filters, filter.getFilterId())) != -1) {
            filters.remove(i);
            filters.add(i, filter);
        } else {
            filters.add(filter);
        }
    }

    public final ArrayList getFilters() { return this.filters; }

    protected void preWrite()
    {
      super.preWrite();
      updateValue("exclude-system-files", this.excludeSystemFiles);
      updateValue("max-file-size", this.maxFileSize);
      // With a null list no filter subkeys are written.
      if (this.filters != null)
        for (FileCDPFilter filter : (ArrayList<FileCDPFilter>) this.filters)
          addSubKey(filter);
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();

        this.excludeSystemFiles = getBooleanValue("exclude-system-files");
        this.maxFileSize = getLongValue("max-file-size");
        // The existing list object is cleared and reused rather than replaced, so a reference
        // taken earlier from getFilters sees the rebuilt contents.
        if (this.filters == null) {
            this.filters = new ArrayList();
        } else {
            this.filters.clear();
        }

        Collection subKeys;
        try {
            subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.FileCDPFilter");
        }
        catch (KeyNotFoundException e) {
            // No stored filter subkeys means the list simply stays empty, and this is not treated
            // as an error.
            return;
        }
        if (subKeys != null)
            for (Key key : (Collection<Key>) subKeys)
                if ((key instanceof FileCDPFilter)) {
                    // A copy of each subkey goes into the list, not the key object read from the
                    // config.
                    FileCDPFilter filter = ((FileCDPFilter)key).newDefault();
                    if (this.filters == null) {
                        this.filters = new ArrayList();
                    }
                    // Adding by id collapses duplicates: if two stored filters share an id, the
                    // later one replaces the earlier one at its position.
                    putFilter(this.filters, filter);
                }
    }

    public boolean equals(Object obj)
    {
        if ((obj == null) || (!(obj instanceof FileCDPSettings))) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        FileCDPSettings other = (FileCDPSettings)obj;
        if (this.excludeSystemFiles != other.excludeSystemFiles) {
            return false;
        }
        if (this.maxFileSize != other.maxFileSize) {
            return false;
        }
        // The filter lists are compared with BackupUtil.equalLists after the base fields and the
        // two scalar fields match.
        return BackupUtil.equalLists(this.filters, other.filters);
    }

    public String toString()
    {
        return new StringBuffer().append("File CDP Settings: ").append("Computer Name = ").append(getComputerName()).append(", ").append("Backup Interval = ").append(getBackupInterval()).append(", ").append("Exclude System Files = ").append(this.excludeSystemFiles).append(", ").append("Max File Size = ").append(this.maxFileSize).append(", ").append("Filter List = [").append(BackupUtil.listToString(this.filters)).append("]").toString();
    }

    /**
     * Returns a copy of this object built on a blank FileCDPSettings, not default values.
     */
    private FileCDPSettings newDefault()
    {
        return copyToSettings(new FileCDPSettings());
    }

    /**
     * Copies into any AbstractCDPSettings that is actually a FileCDPSettings and throws
     * RuntimeException for any other subclass. The base fields are copied by super.copyTo, then
     * the fields declared here.
     */
    private FileCDPSettings copyToSettings(AbstractCDPSettings settings)
    {
        if (settings == null) {
            return newDefault();
        }
        if (!(settings instanceof FileCDPSettings)) {
            throw new RuntimeException("Incompatible type for cloning, FileCDPSettings object is required.");
        }
        FileCDPSettings target = (FileCDPSettings)settings;
        super.copyTo(target);
        target.excludeSystemFiles = this.excludeSystemFiles;
        target.maxFileSize = this.maxFileSize;
        target.filters = copyFilters(this.filters, target.filters);
        return target;
    }

    // copies the source filters into the target list, reusing target filters with matching ids
    private static ArrayList copyFilters(ArrayList source, ArrayList target)
    {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new ArrayList(source.size());
        }
        ArrayList copies = new ArrayList(source.size());
        for (FileCDPFilter filter : (ArrayList<FileCDPFilter>) source)
        {
            int i;
            FileCDPFilter copy;
            if ((i = indexOfFilter(target, filter.getFilterId())) == -1) {
                copy = filter.newDefault();
            } else {
                copy = filter.copyTo((FileCDPFilter)target.remove(i));
            }
            copies.add(copy);
        }
        // Matched filters were already taken out of the target above; clearing here drops the
        // unmatched ones before the copies go back in.
        target.clear();
        target.addAll(copies);
        return target;
    }

    /**
     * Public entry point that widens the result to the base type; it throws if handed a different
     * AbstractCDPSettings subclass.
     */
    public final AbstractCDPSettings copyTo(AbstractCDPSettings settings)
    {
        return copyToSettings(settings);
    }

    public final AbstractCDPSettings copy()
    {
        return newDefault();
    }

    public Object clone()
    {
        return newDefault();
    }
}
