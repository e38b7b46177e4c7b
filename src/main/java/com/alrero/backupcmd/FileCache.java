/*
 * Holds three listings by reference: the constructor stores what it is given, and each getter
 * returns that same object. A change made through one holder therefore shows to every other holder
 * sharing the cache.
 */
package com.alrero.backupcmd;

import java.util.Map;
import java.util.SortedSet;

/**
 * The file and disk listings of a VM and its device map, handed from one VmEntity to the next so
 * the datastore is not queried again.
 */
public final class FileCache {
    private final SortedSet fileSet;
    private final SortedSet diskSet;
    private final Map deviceMap;

    public FileCache(SortedSet fileSet, SortedSet diskSet, Map deviceMap) {
        this.fileSet = fileSet;
        this.diskSet = diskSet;
        this.deviceMap = deviceMap;
    }

    public SortedSet getFileSet() {
        return fileSet;
    }

    public SortedSet getDiskSet() {
        return diskSet;
    }

    public Map getDeviceMap() {
        return deviceMap;
    }
}
