package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * CDP settings for files. Adds a system-file exclusion flag, a maximum file size and a list of
 * file filters identified by filter id.
 */
public class FileCDPSettings extends AbstractCDPSettings
{
    private boolean excludeSystemFiles;
    private long maxFileSize;
    private ArrayList filters;

    /**
     * Defaults: empty computer name, interval 30, system files excluded, maximum size 0 and no
     * filters.
     */
    public FileCDPSettings() { this("", 30, true, 0L, new ArrayList()); }

    public FileCDPSettings(String paramString, int paramInt, boolean paramBoolean, long paramLong, ArrayList paramArrayList)
    {
        super("com.ixdaria.obx.cxp.cloud.FileCDPSettings", paramString, paramInt);
        this.excludeSystemFiles = paramBoolean;
        this.maxFileSize = paramLong;
        // The list is kept by reference, and getFilters returns that same list.
        this.filters = paramArrayList;
    }

    public final long getMaxFileSize() { return this.maxFileSize; }

    /**
     * Returns the position of the first filter with the given id, or -1 for a null or empty list
     * or a null id. Every element must be a FileCDPFilter or the cast fails.
     */
    private static int indexOfFilter(ArrayList paramArrayList, String paramString)
    {
        if ((paramArrayList == null) || (paramArrayList.isEmpty()) || (paramString == null)) {
            return -1;
        }
        for (int i = 0; i < paramArrayList.size(); i++) {
            if (paramString.equals(((FileCDPFilter)paramArrayList.get(i)).getFilterId())) {
                return i;
            }
        }
        return -1;
    }

    // replaces the filter with the same id in place, or appends it
    private static void putFilter(ArrayList paramArrayList, FileCDPFilter paramFileCDPFilter)
    {
        if ((paramArrayList == null) || (paramFileCDPFilter == null)) {
            return;
        }
        int i;
        // Replacing keeps the position: putting B' into [A, B, C] gives [A, B', C]. An unknown id
        // goes to the end.
        if ((i = indexOfFilter(paramArrayList, paramFileCDPFilter.getFilterId())) != -1) {
            paramArrayList.remove(i);
            paramArrayList.add(i, paramFileCDPFilter);
        } else {
            paramArrayList.add(paramFileCDPFilter);
        }
    }

    public final ArrayList getFilters() { return this.filters; }

    protected void preWrite()
    {
      super.preWrite();
      updateValue("exclude-system-files", this.excludeSystemFiles);
      updateValue("max-file-size", this.maxFileSize);
      // A null list writes no filter subkeys.
      if (this.filters != null)
        for (FileCDPFilter localFileCDPFilter : (ArrayList<FileCDPFilter>) this.filters)
          addSubKey(localFileCDPFilter);
    }

    /**
     * Base values load first, then the two settings. A ConfigException there leaves the filter
     * list untouched.
     */
    protected void postRead() throws ConfigException
    {
        super.postRead();

        this.excludeSystemFiles = getBooleanValue("exclude-system-files");
        this.maxFileSize = getLongValue("max-file-size");
        if (this.filters == null) {
            this.filters = new ArrayList();
        } else {
            // Cleared in place, so a list obtained earlier from getFilters reflects the reloaded
            // filters.
            this.filters.clear();
        }

        Collection localCollection;
        try {
            localCollection = getSubKeys("com.ixdaria.obx.cxp.cloud.FileCDPFilter");
        }
        catch (KeyNotFoundException localKeyNotFoundException) {
            // Having no filter subkeys leaves an empty list rather than failing the read.
            return;
        }
        if (localCollection != null)
            for (Key localKey : (Collection<Key>) localCollection)
                if ((localKey instanceof FileCDPFilter)) {
                    // Each stored filter is a new copy, not the subkey object. A later filter with
                    // a repeated id replaces the earlier one in its slot.
                    FileCDPFilter localFileCDPFilter = ((FileCDPFilter)localKey).newDefault();
                    if (this.filters == null) {
                        this.filters = new ArrayList();
                    }
                    putFilter(this.filters, localFileCDPFilter);
                }
    }

    public boolean equals(Object paramObject)
    {
        if ((paramObject == null) || (!(paramObject instanceof FileCDPSettings))) {
            return false;
        }
        if (!super.equals(paramObject)) {
            return false;
        }
        FileCDPSettings localFileCDPSettings = (FileCDPSettings)paramObject;
        if (this.excludeSystemFiles != localFileCDPSettings.excludeSystemFiles) {
            return false;
        }
        if (this.maxFileSize != localFileCDPSettings.maxFileSize) {
            return false;
        }
        return BackupUtil.equalLists(this.filters, localFileCDPSettings.filters);
    }

    public String toString()
    {
        return new StringBuffer().append("File CDP Settings: ").append("Computer Name = ").append(getComputerName()).append(", ").append("Backup Interval = ").append(getBackupInterval()).append(", ").append("Exclude System Files = ").append(this.excludeSystemFiles).append(", ").append("Max File Size = ").append(this.maxFileSize).append(", ").append("Filter List = [").append(BackupUtil.listToString(this.filters)).append("]").toString();
    }

    private FileCDPSettings newDefault()
    {
        return copyToSettings(new FileCDPSettings());
    }

    private FileCDPSettings copyToSettings(AbstractCDPSettings paramAbstractCDPSettings)
    {
        if (paramAbstractCDPSettings == null) {
            return newDefault();
        }
        // Only a FileCDPSettings target is accepted; any other type throws.
        if (!(paramAbstractCDPSettings instanceof FileCDPSettings)) {
            throw new RuntimeException("Incompatible type for cloning, FileCDPSettings object is required.");
        }
        FileCDPSettings localFileCDPSettings = (FileCDPSettings)paramAbstractCDPSettings;
        super.copyTo(localFileCDPSettings);
        localFileCDPSettings.excludeSystemFiles = this.excludeSystemFiles;
        localFileCDPSettings.maxFileSize = this.maxFileSize;
        // The target's list becomes null when this object has no list.
        localFileCDPSettings.filters = copyFilters(this.filters, localFileCDPSettings.filters);
        return localFileCDPSettings;
    }

    // copies the source filters into the target list, reusing target filters with matching ids
    private static ArrayList copyFilters(ArrayList paramArrayList1, ArrayList paramArrayList2)
    {
        // A null source returns null, whatever the target held.
        if (paramArrayList1 == null) {
            return null;
        }
        if (paramArrayList2 == null) {
            paramArrayList2 = new ArrayList(paramArrayList1.size());
        }
        ArrayList localArrayList = new ArrayList(paramArrayList1.size());
        for (FileCDPFilter localFileCDPFilter : (ArrayList<FileCDPFilter>) paramArrayList1)
        {
            int i;
            FileCDPFilter localFileCDPFilter2;
            // Removing the matched entry means a repeated id in the source cannot reuse the same
            // target filter twice.
            if ((i = indexOfFilter(paramArrayList2, localFileCDPFilter.getFilterId())) == -1) {
                localFileCDPFilter2 = localFileCDPFilter.newDefault();
            } else {
                localFileCDPFilter2 = localFileCDPFilter.copyTo((FileCDPFilter)paramArrayList2.remove(i));
            }
            localArrayList.add(localFileCDPFilter2);
        }
        // The same list object is refilled in source order, and target filters whose ids are
        // absent from the source are dropped. Example: source [A, B] and target [B0, C0] leave the
        // target holding a new copy of A, then B0 overwritten with B's values.
        paramArrayList2.clear();
        paramArrayList2.addAll(localArrayList);
        return paramArrayList2;
    }

    public final AbstractCDPSettings copyTo(AbstractCDPSettings paramAbstractCDPSettings)
    {
        return copyToSettings(paramAbstractCDPSettings);
    }

    /**
     * copy and clone return a new instance with this object's values and its own filter list.
     */
    public final AbstractCDPSettings copy()
    {
        return newDefault();
    }

    public Object clone()
    {
        return newDefault();
    }
}
