/*
 * Wraps a datastore path string; equality, hashing and sort order all use that exact string, so
 * two spellings of the same file are different VmFile objects.
 */
package com.alrero.backupcmd;

/**
 * One file of a virtual machine on its datastore. Ordered by datastore path.
 */
public final class VmFile implements Comparable<VmFile> {
    private final String dsPath;

    public VmFile(String dsPath) {
        this.dsPath = dsPath;
    }

    /** The datastore path, "[datastore] folder/file". */
    public String getPath() {
        return dsPath;
    }

    public String getRemotePath() {
        return dsPath;
    }

    /** The file name with its extension. */
    public String getFileName() {
        // Cuts after whichever comes later, the last slash or the first bracket: "[ds1] vm/a.vmx"
        // gives "a.vmx", and "[ds1] a.vmx" gives " a.vmx", trimmed to "a.vmx".
        int slash = Math.max(dsPath.lastIndexOf('/'), dsPath.indexOf(']'));
        return dsPath.substring(slash + 1).trim();
    }

    public String getName() {
        return getFileName();
    }

    public int compareTo(VmFile other) {
        return dsPath.compareTo(other.dsPath);
    }

    public boolean equals(Object o) {
        return (o instanceof VmFile) && dsPath.equals(((VmFile) o).dsPath);
    }

    public int hashCode() {
        return dsPath.hashCode();
    }

    public String toString() {
        return dsPath;
    }
}
