/*
 * An exception with a code string, which falls back to a fixed text when none is given.
 */
package com.alrero.backupcmd;

public final class FileHeaderException2 extends FileHeaderException {
    public FileHeaderException2() {
        super("Unspecified [FileHeader.Expt]");
    }
    
    public FileHeaderException2(String aCode) {
        super(aCode);
    }
}
